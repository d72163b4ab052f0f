/*
 * Drives BluetoothChat end to end under Robolectric, with RunEcoSync's helpers pairing a device,
 * launching the activity and answering its commands from a vehicle file through Elm327 on the
 * socket. Tests either go through connect(), which picks the paired row and idles the main looper
 * until identification ends, or use launch() alone and then set BluetoothChat's fields directly
 * before calling updateDisplay(). Checks read back the text views, the action bar subtitle, the
 * latest toast, and elm.commands, the ordered list of every line the adapter received.
 */
package com.evritia.ecosync;

import static com.evritia.ecosync.RunEcoSync.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatTest {
    /**
     * Read relative to the working directory; each line is REQUEST=REPLY or MA=FRAME, as Elm327
     * parses it.
     */
    static final String VEHICLE = "stubs/vehicle.txt";

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String subtitle(BluetoothChat chat) {
        // String.valueOf turns a null subtitle into the text null rather than throwing.
        return String.valueOf(chat.getActionBar().getSubtitle());
    }

    @Test
    public void opensOnVehiclePanelNotConnected() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        Spinner spinner = (Spinner) chat.findViewById(R.id.spinner1);
        // Four views in the spinner; position 2 is the streaming view that later tests select.
        assertEquals(4, spinner.getCount());
        assertEquals("OE Streaming", spinner.getItemAtPosition(2));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.veh_view).getVisibility());
        assertFalse(chat.findViewById(R.id.live_view).isShown());
        assertEquals("not connected", subtitle(chat));
    }

    @Test
    public void closesWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Android runs no onStart after a finish() in onCreate
        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void asksToTurnBluetoothOn() {
        // Each round builds a fresh activity. There is no launch() here, so setEnabled(true) is
        // never called and BluetoothChat must ask for Bluetooth with request code 3.
        for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
            ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
            assertEquals(3, asked.requestCode);
            shadowOf(chat).receiveResult(asked.intent, result, null);
            assertEquals(result == Activity.RESULT_CANCELED, chat.isFinishing());
            // yes: the session is set up
            assertEquals(result == Activity.RESULT_OK, ((ListView) chat.findViewById(R.id.in)).getAdapter() != null);
        }
        // The latest toast comes from the RESULT_CANCELED round, which runs last.
        assertEquals("Bluetooth was not enabled. Leaving EcoSync.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectsToPickedAdapter() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        assertEquals("connected to OBDII", subtitle(chat));
        assertEquals("Connected to OBDII", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void identifiesVehicle() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        // Nine lines in all, so indexes 0 to 8 belong to identification, and the polling test
        // looks from index 9 on.
        assertEquals(Arrays.asList("AT E0", "AT SH 7DF", "AT CRA 7E8", "1A 90", "1A C1", "AT SH 7E6", "AT CRA 7EE",
                "01 05", "01 01"), elm.commands);
        assertEquals("KDC45821", text(chat, R.id.vin));
        assertEquals("7", text(chat, R.id.os));
        assertEquals("1511", text(chat, R.id.ecover));
    }

    @Test
    public void pollsLiveData() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        select(chat, 1);
        // The first polled command lands at index 9. Waiting for an 01 0A past it means one full
        // cycle of six polls has run and the next has begun, hence the seven-item slice from 9 to
        // 16.
        idle(() -> elm.commands.lastIndexOf("01 0A") > 9);
        assertEquals(Arrays.asList("01 0A", "01 78", "01 2F", "01 03", "01 23", "01 2E", "01 0A"),
                elm.commands.subList(9, 16));
        assertEquals("CNG", text(chat, R.id.fuel));
        assertEquals("1053 kPa", text(chat, R.id.frp));
        assertEquals("799 F", text(chat, R.id.frt));
        assertEquals("78%", text(chat, R.id.level));
        assertEquals("2820 psi", text(chat, R.id.press));
        assertEquals("On", text(chat, R.id.sola));
    }

    @Test
    public void streamsEngineData() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        elm.frames.add(0, "41 0C 1A"); // cut short
        select(chat, 2);
        // The values below must still come through with the short frame at the head of every
        // burst.
        idle(() -> text(chat, R.id.calcload).equals("49%"));
        // While streaming, Elm327 stays inside AT MA until a byte arrives, so these two are still
        // the last lines recorded.
        assertEquals(Arrays.asList("AT CSM1", "AT MA"), elm.commands.subList(elm.commands.size() - 2, elm.commands.size()));
        assertEquals("1726", text(chat, R.id.rpm));
        assertEquals("122 \u00b0F", text(chat, R.id.ect));
        assertEquals("3% 1% -3% 0%", text(chat, R.id.stft1) + " " + text(chat, R.id.stft2) + " "
                + text(chat, R.id.ltft1) + " " + text(chat, R.id.ltft2));
        assertEquals("450mV 80mV 700mV 100mV", text(chat, R.id.o2f1) + " " + text(chat, R.id.o2r1) + " "
                + text(chat, R.id.o2f2) + " " + text(chat, R.id.o2r2));
        assertEquals("3.00mS 3.15mS", text(chat, R.id.injt1) + " " + text(chat, R.id.injt2));
        // again, by way of the Vehicle view
        select(chat, 0);
        // Leaving the streaming view must bring monitorMode back to 0 before streaming is chosen
        // again; two AT MA lines show that it restarted.
        idle(() -> chat.monitorMode == 0);
        select(chat, 2);
        idle(() -> elm.commands.stream().filter("AT MA"::equals).count() == 2);
        assertEquals(2, elm.commands.stream().filter("AT MA"::equals).count());
    }

    @Test
    public void leavingStreamingRestoresAndResumesPolling() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        select(chat, 2);
        idle(() -> text(chat, R.id.rpm).equals("1726"));
        select(chat, 1);
        idle(() -> elm.commands.contains("01 0A"));
        // Elm327 records the line that interrupted AT MA right after it, here A. The slice
        // starting there gives the order of the teardown before polling resumes at 01 0A.
        int stop = elm.commands.indexOf("A");
        assertEquals(Arrays.asList("A", "AT CRA", "AT CSM0", "AT CRA 7EE", "AT SH 7E6", "01 0A"),
                elm.commands.subList(stop, stop + 6));
    }

    @Test
    public void reportsLostConnection() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        // Closing the feeding pipe makes the app's read hit end of stream, which reaches
        // BluetoothService's connectionEnded with the lost-connection toast.
        elm.close();
        idle(() -> subtitle(chat).equals("not connected"));
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertEquals("not connected", subtitle(chat));
    }

    @Test
    public void commandWhileNotConnected() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        select(chat, 2);
        // Waits until the first selection is handled before making the second one, which must then
        // fail for lack of a connection.
        idle(() -> chat.viewMode == 2);
        select(chat, 0);
        idle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingStopsServiceAndSocket() throws IOException {
        BluetoothChat chat = connect(VEHICLE);
        assertTrue(elm.socket.isConnected());
        // elm.socket is the socket that BluetoothService holds, so tearing down the activity must
        // close it.
        controller.pause().stop().destroy();
        assertFalse(elm.socket.isConnected());
    }

    @Test
    public void railPressureColourFollowsStatusThresholds() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        // Marked connected by hand so that updateDisplay fills in the live fields without going
        // through a connection.
        chat.connected = 1;
        int[][] cases = { // status code, kPa, colour
                { 0, 1101, chat.colorHigh }, { 1521, 999, chat.colorLow }, { 1511, 1050, chat.colorNormal },
                { 1611, 256, chat.colorHigh }, { 2611, 229, chat.colorLow }, { 3611, 240, chat.colorNormal },
                { 1522, 901, chat.colorHigh }, { 2521, 799, chat.colorLow }, { 2522, 850, chat.colorNormal } };
        // Each row pins a status code and a pressure to the colour that updateDisplay must give.
        // The assertion message names the failing row, for example status 1521, 999 kPa.
        for (int[] c : cases) {
            chat.statusCode = c[0];
            chat.fuelPressureKpa = c[1];
            chat.updateDisplay();
            assertEquals("status " + c[0] + ", " + c[1] + " kPa", c[2],
                    ((TextView) chat.findViewById(R.id.frp)).getCurrentTextColor());
        }
    }

    @Test
    public void fuelTypeFollowsStatusCodeAndFuelSystem() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        chat.connected = 1;
        chat.fuelSystemStatus = 32;
        chat.statusCode = 1511;
        chat.updateDisplay();
        assertEquals("CNG", text(chat, R.id.fuel));
        // With the same fuel system status, status code 1611 must read as Propane and show the
        // pressure as N/A.
        chat.statusCode = 1611;
        chat.updateDisplay();
        assertEquals("Propane N/A", text(chat, R.id.fuel) + " " + text(chat, R.id.press));
        chat.fuelSystemStatus = 29;
        chat.updateDisplay();
        assertEquals("Gasoline", text(chat, R.id.fuel));
    }

    @Test
    public void asksAgainForMissingVinAndOs() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        // With no reply in the map, Elm327 answers NO DATA. The app must ask 11 times for each
        // value and then move on, ending with 01 01 as in a normal identification.
        elm.replies.remove("1A 90");
        elm.replies.remove("1A C1");
        pick(chat, openDeviceList(chat), R.id.paired_devices);
        identify(chat);
        assertEquals(11, elm.commands.stream().filter("1A 90"::equals).count());
        assertEquals(11, elm.commands.stream().filter("1A C1"::equals).count());
        assertEquals("01 01", elm.commands.get(elm.commands.size() - 1));
    }

    @Test
    public void givesUpOnShortVinAndUnreadableOs() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        // Replies now arrive but cannot be used, and the retry count and the final command must be
        // the same as when they are missing.
        elm.replies.put("1A 90", "5A 90 31 32 33 AA");
        elm.replies.put("1A C1", "5A C1");
        pick(chat, openDeviceList(chat), R.id.paired_devices);
        identify(chat);
        assertEquals(11, elm.commands.stream().filter("1A 90"::equals).count());
        assertEquals(11, elm.commands.stream().filter("1A C1"::equals).count());
        assertEquals("Error: OS not received", text(chat, R.id.RXView2));
        assertEquals("01 01", elm.commands.get(elm.commands.size() - 1));
    }

    @Test
    public void failedConnectionIsReported() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        // With the socket closed beforehand, the pick's connect must fail and be reported by
        // BluetoothService.
        elm.socket.close();
        pick(chat, openDeviceList(chat), R.id.paired_devices);
        idle(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertEquals("not connected", subtitle(chat));
    }

    @Test
    public void pickingScannedDeviceConnects() throws IOException {
        BluetoothChat chat = launch(VEHICLE);
        DeviceListActivity list = openDeviceList(chat);
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1D:A5:00:00:01");
        shadowOf(found).setName("OBDII-2");
        // The scanned device is sent twice and the paired one once; DeviceListActivity's duplicate
        // check must leave a single new row.
        for (BluetoothDevice device : new BluetoothDevice[] { found, found,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS) }) {
            list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // ACTION_DISCOVERY_FINISHED re-enables the scan button, which marks that every broadcast
        // above has been handled.
        idle(() -> list.findViewById(R.id.button_scan).isEnabled());
        assertEquals(1, ((ListView) list.findViewById(R.id.new_devices)).getCount());
        assertTrue(list.findViewById(R.id.button_scan).isEnabled());
        pick(chat, list, R.id.new_devices);
        identify(chat);
        // The subtitle follows the name of the device picked, OBDII-2, not that of the paired
        // OBDII.
        assertEquals("connected to OBDII-2", subtitle(chat));
    }
}
