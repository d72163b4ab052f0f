/*
 * The start: does Android's part and the user's taps under Robolectric, with the ELM327
 * stand-in on the socket. mvn -q test -Dtest=RunEcoSync [-Dvehicle=FILE] [-Dviews=2,1,...]
 */
package com.evritia.ecosync;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunEcoSync {
    static final String ADDRESS = "00:1D:A5:68:98:8B";
    static Elm327 elm;
    static ActivityController<BluetoothChat> controller;

    /** Pairs a device named OBDII that the stand-in answers from the vehicle file, and launches BluetoothChat. */
    static BluetoothChat launch(String vehicleFile) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        elm = new Elm327(device, vehicleFile);
        elm.start();
        controller = Robolectric.buildActivity(BluetoothChat.class).setup();
        return controller.get();
    }

    /** The menu's "Connect a device", and DeviceListActivity opened with the intent that BluetoothChat started. */
    static DeviceListActivity openDeviceList(BluetoothChat chat) {
        shadowOf(chat).clickMenuItem(R.id.secure_connect_scan);
        return Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Picks the first row of a list and hands the result back to BluetoothChat. */
    static void pick(BluetoothChat chat, DeviceListActivity list, int listId) {
        ListView rows = (ListView) list.findViewById(listId);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(chat).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Runs the looper through the initialization sequence. */
    static void identify(BluetoothChat chat) {
        idle(() -> chat.connected == 1 && chat.initState == 0 && chat.readyToSend == 1);
    }

    static BluetoothChat connect(String vehicleFile) throws IOException {
        BluetoothChat chat = launch(vehicleFile);
        pick(chat, openDeviceList(chat), R.id.paired_devices);
        identify(chat);
        return chat;
    }

    /** Selects a view, once what the threads posted so far has run. */
    static void select(BluetoothChat chat, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) chat.findViewById(R.id.spinner1)).setSelection(position);
    }

    /** Runs what the threads post to the main looper until done, for three seconds at most. */
    static void idle(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    static void print(BluetoothChat chat) {
        System.out.println("subtitle: " + chat.getActionBar().getSubtitle());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        printTexts(chat.findViewById(android.R.id.content));
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID && view.isShown()) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void run() throws IOException {
        BluetoothChat chat = connect(System.getProperty("vehicle", "stubs/vehicle.txt"));
        print(chat);
        for (String view : System.getProperty("views", "").split(",")) {
            if (view.isEmpty()) continue;
            System.out.println("-- view " + view);
            select(chat, Integer.parseInt(view.trim()));
            idle(() -> false);
            print(chat);
        }
    }
}
