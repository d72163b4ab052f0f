/*
 * Keeps one RFCOMM connection to a device over the Serial Port Profile and reports each change to
 * the handler passed in. connect() starts a ConnectThread; once its socket connects, it calls
 * connected(), which replaces it with a ConnectedThread that reads until the stream ends. Either
 * thread reports failure through connectionEnded(). The thread fields and the state are guarded by
 * the service's monitor. The handler gets message 1 with the new state in arg1, 2 and 3 for bytes
 * read and written, 4 with the device name, and 5 with a toast text.
 */
package com.evritia.ecosync;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Sets up and manages the Bluetooth connection to the OBD-II adapter: a thread that
 * connects, and a thread that hands each read of the connection to BluetoothChat's handler.
 */
public class BluetoothService {
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * 0 at construction and after stop(), 1 after start() or an ended connection, 2 while
     * connecting, 3 once connected; these are the values the handler receives in arg1.
     */
    private int state;

    public BluetoothService(Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        state = 0;
    }

    private synchronized void setState(int state) {
        Log.d("BluetoothService", "setState() " + this.state + " -> " + state);
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Closes both sockets and clears both fields before any new thread is made, so the fields only
     * ever name the current threads. A thread cleared here later finds itself no longer current in
     * connected() or connectionEnded().
     */
    private synchronized void cancelThreads() {
        if (connectThread != null) { connectThread.cancel(); connectThread = null; }
        if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
    }

    /** No connection, ready for one. */
    public synchronized void start() {
        Log.d("BluetoothService", "start");
        cancelThreads();
        setState(1);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.d("BluetoothService", "connect to: " + device);
        cancelThreads();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(2);
    }

    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        // A ConnectThread replaced by a later connect() or stop() may still finish connecting;
        // this check keeps it from installing its socket.
        if (connectThread != from) return;
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        sendText(4, "device_name", device.getName());
        setState(3);
    }

    public synchronized void stop() {
        Log.d("BluetoothService", "stop");
        cancelThreads();
        setState(0);
    }

    /**
     * Takes the thread under the lock but writes outside it, so a blocking socket write does not
     * hold up connect(), stop() or the threads' callbacks. When not connected, the bytes are
     * dropped with no report.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            r = connectedThread;
        }
        if (r != null) r.write(out);
    }

    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /** Reports a failed or lost connection, unless the thread was dropped on purpose. */
    private synchronized void connectionEnded(Thread from, String toast) {
        // For example, stop() closes the reader's socket and clears connectedThread while holding
        // this lock. The reader's read then fails, and by the time it gets in here the field is
        // null, so neither a toast nor a state change follows.
        if (from != connectThread && from != connectedThread) return;
        connectThread = null;
        connectedThread = null;
        sendText(5, "toast", toast);
        setState(1);
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                tmp = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e("BluetoothService", "create() failed", e);
            }
            socket = tmp;
        }

        public void run() {
            // An ongoing discovery scan slows a connect down, so it is stopped first.
            adapter.cancelDiscovery();
            try {
                if (socket == null) throw new IOException("no socket was created");
                socket.connect();
            } catch (IOException e) {
                Log.e("BluetoothService", "connect() failed", e);
                cancel();
                connectionEnded(this, "Unable to connect device");
                return;
            }
            connected(this, socket, device);
        }

        void cancel() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e("BluetoothService", "close() of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int bytes;
                // Each read is handed on as one message, as it came
                while ((bytes = in.read(buffer)) > 0) {
                    // The next read reuses the buffer, so the handler gets a copy, with arg1
                    // telling how many bytes are valid. For example, a 7-byte reply arrives as a
                    // 1024-byte array with arg1 = 7. The loop ends when read returns -1 at end of
                    // stream.
                    handler.obtainMessage(2, bytes, -1, buffer.clone()).sendToTarget();
                }
            } catch (IOException e) {
                Log.e("BluetoothService", "disconnected", e);
            }
            connectionEnded(this, "Device connection was lost");
        }

        void write(byte[] buffer) {
            // Posted first, so that BluetoothChat counts the write before the reply comes in
            handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            try {
                socket.getOutputStream().write(buffer);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.e("BluetoothService", "Exception during write", e);
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("BluetoothService", "close() of connected socket failed", e);
            }
        }
    }
}
