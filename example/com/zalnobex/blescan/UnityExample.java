/*
 * Runs one session of the plug-in against a simulated phone. System properties set the adapter,
 * the location setting and the person's answers. The code then queries the plug-in, goes through
 * the Bluetooth and location screens when they are needed, scans, feeds advertisements and stops.
 * Robolectric records started activities without running them, so each requested activity is built
 * from its intent and answered with receiveResult. Broadcasts and setting changes reach the
 * plug-in only when the main looper is idled, so the code drives Android's half of each exchange
 * by hand.
 */
package com.zalnobex.blescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import bledevices.NearbyDevices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, as a ScanController script runs it, in Robolectric: what Unity would receive
 * is what the UnityPlayer stand-in prints. Input, as -D properties:
 * uuids (comma-separated service UUIDs, empty: unfiltered), devices (address,rssi,record in hex;
 * separated by ';'), bluetooth (on/off at the start), dialog (allow/refuse, the answer in Android's
 * enable dialog), location (on/off at the start), settings (on/off, what the person leaves in the
 * location settings screen), logging (true/false). Built with -Pwithout-unity, it runs the plug-in
 * without Unity, as a host that sets _activity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        // The default filters for the 128-bit form of service 0x180D; an empty property becomes an
        // empty array below, not one empty UUID.
        String uuids = System.getProperty("uuids", "0000180d-0000-1000-8000-00805f9b34fb");
        // By default two devices advertise, and only the first lists service 0x180D, so with the
        // default filter only it is reported.
        String devices = System.getProperty("devices",
                "AA:BB:CC:DD:EE:01,-60,02010603030d18090953656e736f722041"
                        + ";AA:BB:CC:DD:EE:02,-75,020106");
        // Only the exact value "on" counts, and Bluetooth starts off by default, so a plain run
        // goes through the enable dialog; likewise any dialog value other than "allow" refuses.
        boolean bluetoothOn = System.getProperty("bluetooth", "off").equals("on");
        boolean allow = System.getProperty("dialog", "allow").equals("allow");
        boolean locationOn = System.getProperty("location", "off").equals("on");
        boolean settingsOn = System.getProperty("settings", "on").equals("on");
        boolean logging = Boolean.parseBoolean(System.getProperty("logging", "false"));
        if (logging) {
            // Routes android.util.Log output to standard output, so the plug-in's own log lines
            // appear among the printed messages.
            ShadowLog.stream = System.out;
        }

        // The phone: BLE, and Bluetooth and location as given; an activity stands for Unity's.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Declares BLE support, so IsBleFeatured answers true.
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The plug-in reads location from this secure setting, so writing it here is what
        // IsLocationTurnedOn sees.
        Settings.Secure.putInt(unity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                locationOn ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        // Drains the main-looper work queued by the setup above, so none of it runs later among
        // the plug-in's messages.
        shadowOf(Looper.getMainLooper()).idle();

        // Unity's ScanController script.
        Ble_Scan_Android plugin = PluginBase.instance();
        // Reflection lets the same source build with or without the UnityPlayer class; when it is
        // absent, Class.forName throws ClassNotFoundException, which the catch takes.
        try {
            Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").set(null, unity);
        } catch (ReflectiveOperationException e) {
            // built without the UnityPlayer stand-in (-Pwithout-unity): messages go to Toasts and the log
            plugin._activity = unity;
            // Without Unity, the plug-in's messages appear only as Toasts and log lines, so the
            // log is printed even when logging is false.
            ShadowLog.stream = System.out;
        }
        // Comes after the activity is in place, by either route, in the same order as the test's
        // setUp.
        plugin.InitScanPluginAndroid(logging);
        System.out.println("IsBleFeatured: " + plugin.IsBleFeatured());
        System.out.println("IsBluetoothAvailable: " + plugin.IsBluetoothAvailable());
        System.out.println("IsBluetoothTurnedOn: " + plugin.IsBluetoothTurnedOn());
        System.out.println("IsLocationTurnedOn: " + plugin.IsLocationTurnedOn());

        // With the defaults this is taken, because Bluetooth starts off.
        if (!plugin.IsBluetoothTurnedOn()) {
            plugin.EnableBluetooth();
            // EnableBluetooth only started BleDialogActivity from the Unity activity; building it
            // from that recorded intent runs its lifecycle, which in turn asks Android's enable
            // dialog for a result.
            ShadowActivity dialog = shadowOf(Robolectric.buildActivity(BleDialogActivity.class,
                    shadowOf(unity).getNextStartedActivity()).setup().get());
            Intent request = dialog.getNextStartedActivityForResult().intent;
            System.out.println("the person answers Android's enable dialog: " + (allow ? "allow" : "refuse"));
            // A refusal makes the plug-in send ReportActualBleState(4), as the test shows; an
            // allow sends nothing from the dialog itself.
            dialog.receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            // Robolectric does not turn the adapter on after an allow, so the code does it,
            // between the two broadcasts Android would send; the plug-in maps them to codes 1 and
            // 5.
            if (allow) {
                // Android turns the adapter on and broadcasts each state.
                broadcastState(unity, BluetoothAdapter.STATE_TURNING_ON);
                // Switched on before the check below, which then starts the scan.
                shadowOf(adapter).setEnabled(true);
                broadcastState(unity, BluetoothAdapter.STATE_ON);
            }
        }
        if (!plugin.IsLocationTurnedOn()) {
            plugin.EnableLocation();
            ShadowActivity dialog = shadowOf(Robolectric.buildActivity(LocationDialogActivity.class,
                    shadowOf(unity).getNextStartedActivity()).setup().get());
            Intent request = dialog.getNextStartedActivityForResult().intent;
            System.out.println("the person leaves location " + (settingsOn ? "on" : "off") + " in the settings");
            // The setting is changed while the settings screen is open, before the result arrives,
            // and the looper is idled so the plug-in sees the change first.
            if (settingsOn) {
                Settings.Secure.putInt(unity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Always RESULT_CANCELED, because the plug-in checks the setting itself; it reports
            // ReportActualBleState(6) only when location is still off.
            dialog.receiveResult(request, Activity.RESULT_CANCELED, null);
        }

        // Read again, so a Bluetooth dialog that was allowed leads to a scan and one that was
        // refused does not.
        if (plugin.IsBluetoothTurnedOn()) {
            // "".split(",") would give one empty string, which Scan rejects as a bad UUID, so an
            // empty property is mapped to no filter.
            plugin.Scan(uuids.isEmpty() ? new String[0] : uuids.split(","));
            String[] advertisements = devices.isEmpty() ? new String[0] : devices.split(";");
            for (String device : advertisements) {
                System.out.println("advertises: " + device);
                advertise(device);
            }
            plugin.StopScan();
            System.out.println("StopScan; one more advertisement, which must reach nothing");
            // Guards the index when the devices property is empty.
            if (advertisements.length > 0) {
                advertise(advertisements[0]);
            }
        } else {
            System.out.println("Bluetooth is off: no scan");
        }
        // _activity is set in the catch branch above; there messages appear as Toasts, so their
        // count is printed.
        if (plugin._activity != null) {
            System.out.println("Toasts shown: " + ShadowToast.shownToastCount());
        }
    }

    /**
     * Expects "address,rssi,record": "AA:BB:CC:DD:EE:02,-75,020106" gives the address, -75 and
     * "020106". The address uses colons, so it survives the split. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a non-integer RSSI throws NumberFormatException.
     */
    private static void advertise(String device) {
        String[] part = device.split(",");
        NearbyDevices.advertise(part[0], Integer.parseInt(part[1]), part[2]);
    }

    private static void broadcastState(Activity unity, int state) {
        // The intent is shaped like Android's adapter broadcast, so the plug-in's receiver takes
        // it as a real state change.
        unity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The broadcast is delivered on the main looper, so idling here makes the plug-in report
        // each state before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
