/*
 * Shows two lists: the adapter's paired devices, filled once in onCreate, and devices reported by
 * a discovery scan that the scan button starts. Both lists share one click listener, which stops
 * any scan, puts the chosen row's address into the result with RESULT_OK and finishes. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, adds each found device and re-enables
 * the button when the scan ends.
 */
package com.evritia.ecosync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and those found by a scan. A pick returns the device's
 * address to the calling Activity in the extra EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    private Button scanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Leaving without a pick cancels
        setResult(Activity.RESULT_CANCELED);

        scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("DeviceListActivity", "doDiscovery()");
                // Stays disabled until ACTION_DISCOVERY_FINISHED arrives, so a second scan cannot
                // be started over a running one.
                scanButton.setEnabled(false);
                bluetoothAdapter.startDiscovery();
            }
        });

        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the scan button can be pressed, so no ACTION_FOUND broadcast is
        // missed; onDestroy unregisters it.
        registerReceiver(receiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            // Rows have the form name, newline, address; the click listener's address cut and the
            // receiver's duplicate check both rely on this form.
            pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan that is still running when the screen goes away.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    // A pick: stop the scan and hand the address back
    private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            bluetoothAdapter.cancelDiscovery();
            // The address is the last 17 characters of the row
            String info = ((TextView) v).getText().toString();
            Intent intent = new Intent();
            // A Bluetooth address such as 00:1D:A5:68:98:8B is 17 characters long. For the row
            // OBDII, newline, 00:1D:A5:68:98:8B this yields just the address, whatever the length
            // of the name.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds each device that the scan finds, and lets the scan be started again when it ends
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String row = device.getName() + "\n" + device.getAddress();
                // A device is listed only if neither list already has the same row. A scan that
                // reports one device twice, or reports a device that is already paired, adds one
                // row or none.
                if (pairedDevicesAdapter.getPosition(row) < 0 && newDevicesAdapter.getPosition(row) < 0) {
                    newDevicesAdapter.add(row);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                scanButton.setEnabled(true);
            }
        }
    };
}
