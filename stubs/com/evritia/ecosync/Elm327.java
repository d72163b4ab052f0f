/*
 * Stand-in for a device: an ELM327 Bluetooth OBD-II adapter and the vehicle behind it.
 * It attaches to the socket that Robolectric hands BluetoothService and answers on its own
 * thread from a vehicle file (one REQUEST=REPLY a line, MA=FRAME lines for the monitor frames).
 */
package com.evritia.ecosync;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

public class Elm327 extends Thread {
    final Map<String, String> replies = new HashMap<>();
    final List<String> frames = new ArrayList<>();
    // Every line that reached the adapter, in order
    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    // The app's socket: Robolectric gives every device the same one
    final BluetoothSocket socket;
    private final PipedInputStream in;
    private final PipedOutputStream out;

    public Elm327(BluetoothDevice device, String vehicleFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(vehicleFile))) {
            String[] pair = line.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[0].equals("MA")) frames.add(pair[1]);
            else replies.put(pair[0], pair[1]);
        }
        socket = device.createRfcommSocketToServiceRecord(null);
        in = shadowOf(socket).getOutputStreamSink();
        out = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            for (String command; (command = readLine()) != null; ) {
                commands.add(command);
                if (command.equals("AT MA")) {
                    // Monitor all: the frames again and again until any byte comes in
                    while (in.available() == 0) {
                        send(String.join("\r", frames));
                        for (int i = 0; i < 10 && in.available() == 0; i++) Thread.sleep(10);
                    }
                    commands.add(readLine());
                    send("STOPPED");
                } else if (command.startsWith("AT")) {
                    send("OK");
                } else {
                    send(replies.getOrDefault(command, "NO DATA"));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app's end is gone
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\r'; ) {
            if (c < 0) return null;
            line.append((char) c);
        }
        return line.toString();
    }

    private void send(String text) throws IOException {
        out.write((text + "\r").getBytes());
        out.flush();
    }

    /** The adapter goes away: the app's read ends. */
    public void close() throws IOException {
        out.close();
    }
}
