/*
 * Checks the plug-in's answers and the messages it sends to the ScanController object, one
 * behaviour per test. Each test gets a fresh plug-in over an activity with BLE, Bluetooth on and
 * location on. setUp redirects System.out into a buffer. messages() idles the main looper so
 * posted broadcasts, setting observers and sends all run, then keeps only the ScanController lines
 * and clears the buffer, so each call sees only what arrived since the last one. Advertisements
 * come from NearbyDevices, and system screens are answered through answerDialog.
 */
package com.zalnobex.blescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bledevices.NearbyDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleScanAndroidTest {

    /**
     * The full 128-bit form of the 16-bit service 0x180D that SENSOR lists, so a scan filtered on
     * it matches SENSOR and not a record with flags only.
     */
    private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
    // flags, the 16-bit service 0x180D, complete name "Sensor A"
    private static final String SENSOR = "02010603030d18090953656e736f722041";

    /**
     * Collects everything printed during a test; messages() reads it and resets it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so tearDown can give System.out back after each test.
     */
    private PrintStream stdout;
    private Activity unity;
    private BluetoothAdapter adapter;
    private Ble_Scan_Android plugin;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Set before InitScanPluginAndroid, so the plug-in finds this activity.
        UnityPlayer.currentActivity = unity;
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        // as PluginBase.instance() does, but fresh for each test
        plugin = new Ble_Scan_Android();
        plugin.InitScanPluginAndroid(false);
        // Confirms the adapter was found, which the tests below rely on.
        assertTrue(plugin.IsBluetoothAvailable());
    }

    @After
    public void tearDown() {
        // Without this, later output would keep going into a dropped buffer.
        System.setOut(stdout);
    }

    @Test
    public void instanceIsSharedAndReachesUnity() {
        assertSame(PluginBase.instance(), PluginBase.instance());
        assertSame(unity, PluginBase.instance().getActivity());
        // A null message comes out as "ReportScan()", not "ReportScan(null)" as the printing would
        // give for null, so PluginBase passes an empty string in its place.
        PluginBase.instance().UnitySendMessage("ReportScan", null);
        assertEquals(Arrays.asList("ReportScan()"), messages());
    }

    @Test
    public void adapterAndLocationBroadcastsGiveTheirCodes() {
        int[] states = {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON,
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF};
        for (int state : states) {
            unity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        // The codes per state: OFF 4, TURNING_ON 1, ON 5, TURNING_OFF 1, so both transitional
        // states share code 1.
        assertEquals(Arrays.asList("ReportActualBleState(4)", "ReportActualBleState(1)",
                "ReportActualBleState(5)", "ReportActualBleState(1)"), messages());
        // No plug-in call is made here; the message comes from the plug-in watching the setting,
        // so it arrives only once messages() idles the looper. Off gives 6, battery saving gives
        // 7.
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(Arrays.asList("ReportActualBleState(6)"), messages());
        setLocationMode(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertEquals(Arrays.asList("ReportActualBleState(7)"), messages());
    }

    @Test
    public void isBleFeaturedFollowsTheSystemFeature() {
        assertTrue(plugin.IsBleFeatured());
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(plugin.IsBleFeatured());
    }

    @Test
    public void isBluetoothAvailableIsFalseWithoutAnAdapter() {
        // Made after Bluetooth support is withdrawn, so this plug-in gets no adapter, unlike the
        // one from setUp.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(new Ble_Scan_Android().IsBluetoothAvailable());
    }

    @Test
    public void isBluetoothTurnedOnFollowsTheAdapter() {
        assertTrue(plugin.IsBluetoothTurnedOn());
        shadowOf(adapter).setEnabled(false);
        assertFalse(plugin.IsBluetoothTurnedOn());
    }

    @Test
    public void isLocationTurnedOnIsFalseWhenOffOrMissing() {
        assertTrue(plugin.IsLocationTurnedOn());
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(plugin.IsLocationTurnedOn());
        // A missing setting counts as location off, just like an explicit off.
        ShadowSettings.ShadowSecure.remove(Settings.Secure.LOCATION_MODE);
        assertFalse(plugin.IsLocationTurnedOn());
    }

    @Test
    public void enableDialogReportsARefusalOnly() {
        // A refusal sends 4, the same code as STATE_OFF; an allow sends nothing, because the
        // adapter's own broadcasts report the change.
        assertEquals(Arrays.asList("ReportActualBleState(4)"), answerDialog(plugin::EnableBluetooth, BleDialogActivity.class,
                BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED));
        assertEquals(Arrays.asList(), answerDialog(plugin::EnableBluetooth, BleDialogActivity.class,
                BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK));
    }

    @Test
    public void locationScreenReportsLocationStillOffOnly() {
        setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        // Drains the 6 caused by the mode change itself, so only the settings screen's message is
        // counted below.
        messages();
        // The settings screen always answers RESULT_CANCELED, so the plug-in decides from the
        // setting: still off gives 6, and on gives nothing.
        assertEquals(Arrays.asList("ReportActualBleState(6)"), answerDialog(plugin::EnableLocation, LocationDialogActivity.class,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Activity.RESULT_CANCELED));
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        messages();
        assertEquals(Arrays.asList(), answerDialog(plugin::EnableLocation, LocationDialogActivity.class,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Activity.RESULT_CANCELED));
    }

    /** Calls EnableBluetooth or EnableLocation, opens the activity it asked for, answers its screen. */
    private List<String> answerDialog(Runnable enable, Class<? extends Activity> dialogClass, String screen, int answer) {
        enable.run();
        Intent started = shadowOf(unity).getNextStartedActivity();
        // Shows that Enable... started the plug-in's own activity from the Unity activity, not the
        // system screen directly.
        assertEquals(dialogClass.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the activity is built from that intent to run its
        // lifecycle.
        Activity activity = Robolectric.buildActivity(dialogClass, started).setup().get();
        ShadowActivity dialog = shadowOf(activity);
        Intent request = dialog.getNextStartedActivityForResult().intent;
        assertEquals(screen, request.getAction());
        dialog.receiveResult(request, answer, null);
        // The activity finishes itself once it has its result.
        assertTrue(activity.isFinishing());
        return messages();
    }

    @Test
    public void scanReportsEachMatchingAdvertisementUntilStopped() {
        plugin.Scan(new String[]{HEART_RATE});
        // Scan started exactly one scan, and the low-latency mode is what the plug-in asks for.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        NearbyDevices.advertise("AA:BB:CC:DD:EE:01", -60, SENSOR);
        // This record has only flags and no 0x180D, so the filter drops it.
        NearbyDevices.advertise("AA:BB:CC:DD:EE:02", -75, "020106");
        NearbyDevices.advertise("AA:BB:CC:DD:EE:01", -58, SENSOR);
        // Each advertisement is reported, including a repeat from the same address with its new
        // RSSI, in the form address,name,rssi.
        assertEquals(Arrays.asList("ReportScan(AA:BB:CC:DD:EE:01,Sensor A,-60)",
                "ReportScan(AA:BB:CC:DD:EE:01,Sensor A,-58)"), messages());
        plugin.StopScan();
        NearbyDevices.advertise("AA:BB:CC:DD:EE:01", -60, SENSOR);
        assertEquals(Arrays.asList(), messages());
        shadowOf(adapter).setEnabled(false);
        // With no LE scanner, Scan and StopScan neither throw nor send anything.
        shadowOf(adapter).setBleScanAlwaysAvailable(false); // Android then gives no LE scanner
        plugin.Scan(new String[]{HEART_RATE});
        plugin.StopScan();
        assertEquals(Arrays.asList(), messages());
    }

    @Test
    public void badUuidThrowsBeforeAnyScan() {
        // The list is parsed before any scan starts, so a bad entry after a good one still leaves
        // no active scan.
        assertThrows(IllegalArgumentException.class, () -> plugin.Scan(new String[]{HEART_RATE, "not-a-uuid"}));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void stopScanBeforeAnyScanDoesNothing() {
        plugin.StopScan();
        assertEquals(Arrays.asList(), messages());
    }

    @Test
    public void nameIsReadFromTheRecordsNameStructures() {
        // Each name case below is reported with the name the plug-in reads, or empty when none is
        // found before the walk through the record stops.
        plugin.Scan(new String[0]); // an empty UUID list: every advertisement is reported
        String[][] records = {
                {"0201060409414243", "ABC"},      // complete name
                {"0201060408414243", "ABC"},      // shortened name
                {"0201060609436166c3a9", "Caf\u00e9"}, // a UTF-8 name
                {"02010603030d18", ""},           // no name
                {"0209410a09414243", "A"},        // the second length runs past the end: the walk stops
                {"00050941424344", ""},           // a zero length ends the walk
        };
        for (String[] record : records) {
            NearbyDevices.advertise("AA:BB:CC:DD:EE:03", -70, record[0]);
            // The record's hex is the assertion message, so a failure names its case.
            assertEquals(record[0], Arrays.asList("ReportScan(AA:BB:CC:DD:EE:03," + record[1] + ",-70)"), messages());
        }
    }

    private List<String> messages() {
        // Runs the posted work first; otherwise messages sent through the looper would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            // Keeps only the lines addressed to the ScanController object and drops any other
            // printed output.
            if (line.startsWith("ScanController.")) {
                messages.add(line.substring("ScanController.".length()));
            }
        }
        // Clears the buffer, so the next call returns only newer messages.
        printed.reset();
        return messages;
    }

    private void setLocationMode(int mode) {
        // Only writes the setting; any message it causes is delivered by the next messages() call,
        // which idles the looper.
        Settings.Secure.putInt(unity.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }
}
