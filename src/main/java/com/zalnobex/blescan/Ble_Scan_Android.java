/*
 * Connects Android Bluetooth LE scanning to Unity. Callers check support and state, may open the
 * enable dialogs, and then start a scan filtered by service UUID; each result is parsed and sent
 * to Unity as an "address,name,rssi" string. A broadcast receiver, registered by
 * InitScanPluginAndroid, turns Bluetooth and location setting changes into ReportActualBleState
 * codes. IsBluetoothAvailable must run before IsBluetoothTurnedOn or Scan, because it is the only
 * place that sets mBluetoothAdapter. Scan fills the UUID list that scanLeDevice reads, and the
 * scanner fetched at start is the one StopScan later stops.
 */
package com.zalnobex.blescan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Ble_Scan_Android extends PluginBase {

    /*************************************************************************************************************
     * Constants
     ***/
    final private static int currentApiVersion = Build.VERSION.SDK_INT;

    private final static String TAG = "Ble_Scan_Android";

    /*************************************************************************************************************
     * Variables
     ***/
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Devices keyed by MAC address. Each Scan clears it and HandleScanCallback fills it, keeping
     * the first BluetoothDevice object seen for each address.
     */
    private HashMap<String, BluetoothDevice> Devices = new HashMap<>();

    /**
     * Service UUIDs of the current scan. It stays null until the first Scan, and
     * scanLeDevice(true) depends on it.
     */
    private List<ParcelUuid> UUID_MOVESNENSE_SERVICES;

    /**
     * Set by InitScanPluginAndroid. It controls only the debug logs; state and scan reports reach
     * Unity either way.
     */
    private boolean Logging = false;

    /**
     * Maps adapter and location broadcasts to the ReportActualBleState codes named in the log
     * lines: 1 resetting, 4 powered off, 5 powered on, 6 location off, 7 location on.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if (actionString == null)
                return;

            if (actionString.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // With ERROR as the default, a broadcast without the extra matches no case and
                // sends nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (Logging)
                            Log.i(TAG,
                                    "Bluetooth; state turned off, sending ReportactualBleState(4:POWERED_OFF)");
                        UnitySendMessage("ReportActualBleState", "4");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (Logging)
                            Log.i(TAG,
                                    "Bluetooth; state turning off, sending ReportactualBleState(1:RESETTING)");
                        UnitySendMessage("ReportActualBleState", "1");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (Logging)
                            Log.i(TAG,
                                    "Bluetooth; state turned on, sending ReportactualBleState(5:POWERED_ON)");
                        UnitySendMessage("ReportActualBleState", "5");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (Logging)
                            Log.i(TAG,
                                    "Bluetooth; state turning on, sending ReportactualBleState(1:RESETTING)");
                        UnitySendMessage("ReportActualBleState", "1");
                        break;
                }
            } else if (actionString.equals(LocationManager.MODE_CHANGED_ACTION)) {
                // A missing setting leaves LOCATION_MODE_OFF, so it is reported as 6.
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    // Any mode other than off counts as on, so a sensors-only setting also reports
                    // 7.
                    locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                }
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    if (Logging)
                        Log.i(TAG,
                                "Location; state turned on, sending ReportactualBleState(7:LOCATION_ON)");
                    UnitySendMessage("ReportActualBleState", "7");
                } else {
                    if (Logging)
                        Log.i(TAG,
                                "Location; state turned off, sending ReportactualBleState(6:LOCATION_OFF)");
                    UnitySendMessage("ReportActualBleState", "6");
                }
            }
        }
    };

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The raw advertising bytes are passed on, and HandleScanCallback extracts the name
            // from them.
            byte[] scanRecord = result.getScanRecord().getBytes();
            HandleScanCallback(result.getDevice(), result.getRssi(), scanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged; they are not stored in Devices and not reported to
            // Unity.
            for (ScanResult sr : results) {
                if (Logging)
                    Log.i("onBatchScanResults: ", sr.toString());
            }
        }
    };

    /**
     * Registers the same receiver for both actions on the current Unity activity, then stores the
     * logging flag. State changes reach Unity only after this call, and each further call
     * registers the receiver again.
     */
    public void InitScanPluginAndroid(boolean LoggingStati) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        getActivity().registerReceiver(mReceiver, filter);
        Logging = LoggingStati;
        if (Logging)
            Log.i(TAG, "initialized, Api: " + currentApiVersion);
    }

    /**
     * @return true, wenn BluetoothLE Supported ist
     */
    public boolean IsBleFeatured() {
        // Reports only whether the device declares the LE feature, not whether an adapter exists
        // or is on.
        boolean sts = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (Logging)
            Log.i(TAG, "IsBleFeatured: " + sts);
        return sts;
    }

    /**
     * @return true, wenn BluetoothAdapter verfügbar ist
     */
    public boolean IsBluetoothAvailable() {
        boolean available = false;
        if (mBluetoothAdapter == null) {
            // The adapter is looked up once and cached, so later calls reuse it without asking
            // BluetoothManager again.
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
                mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter != null)
            available = true;
        if (Logging)
            Log.i(TAG, "IsBluetoothAvailable: " + available);
        return available;
    }

    /**
     * @return true, wenn Bluetooth aktiviert ist
     */
    public boolean IsBluetoothTurnedOn() {
        // Reads the cached adapter, so IsBluetoothAvailable must already have returned true.
        boolean BluetoothOn = mBluetoothAdapter.isEnabled();
        if (Logging)
            Log.i(TAG, "IsBluetoothTurnedOn: " + BluetoothOn);

        return BluetoothOn;
    }

    /**
     * @return true, wenn Ortung aktiviert ist
     */
    public boolean IsLocationTurnedOn() {
        int locationMode = 0;
        boolean locationOn = false;
        try {
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            // A missing setting also yields false.
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
                locationOn = true;
        } catch (Settings.SettingNotFoundException e) {
        }
        if (Logging)
            Log.i(TAG, "IsLocationTurnedOn: " + locationOn);

        return locationOn;
    }

    /**
     * Startet den Dialog zum Aktivieren von Bluetooth
     */
    public void EnableBluetooth() {
        if (Logging)
            Log.i(TAG, "enabling Bluetooth");

        Intent intent = new Intent(getActivity(), BleDialogActivity.class);
        // The plugin is stored in the dialog's static field before launch, so the dialog can
        // report a cancel back to Unity.
        BleDialogActivity._receiver = this;
        getActivity().startActivity(intent);
    }

    public void EnableLocation() {
        if (Logging)
            Log.i(TAG, "enabling Location");

        Intent intent = new Intent(getActivity(), LocationDialogActivity.class);
        // Same pattern as EnableBluetooth, but opens the location settings screen.
        LocationDialogActivity._receiver = this;
        getActivity().startActivity(intent);
    }

    public void StopScan() {
        if (Logging)
            Log.i(TAG, "StopScan");
        // If no scan has ever started, mBluetoothLeScanner is null and this call does nothing.
        scanLeDevice(false);
    }

    public void Scan(String[] UUIDs) {
        // Each scan starts with an empty device map and a new filter list that replaces earlier
        // UUIDs. A malformed entry makes ParcelUuid.fromString throw before any scan starts.
        Devices.clear();
        UUID_MOVESNENSE_SERVICES = new ArrayList<>();
        String UUIDString = "";
        for (String entry : UUIDs) {
            UUID_MOVESNENSE_SERVICES.add(ParcelUuid.fromString(entry));
            // The joined string is used only for logging; for example, {"u1","u2"} becomes
            // "u1,u2,".
            UUIDString += entry + ",";
        }
        if (Logging)
            Log.i(TAG, "ScanForUUID(s): " + UUIDString);
        scanLeDevice(true);
    }

    private void scanLeDevice(final boolean StartScan) {
        if (StartScan) {
            if (Logging)
                Log.i(TAG, "starting scan");
            // Fetched at each start; Android returns null here while Bluetooth is off, and no scan
            // starts then.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            List<ScanFilter> filters = new ArrayList<>();
            for (ParcelUuid puuid : UUID_MOVESNENSE_SERVICES) {
                // One filter per UUID, and a device matching any of them is reported. An empty
                // UUID array leaves the list empty, so results are not narrowed by service.
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(puuid).build();
                filters.add(filter);
            }
            // Low-latency mode returns results fastest at the highest power cost.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            if (mBluetoothLeScanner != null)
                mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
        } else {
            // Stopping matches by callback, so this must be the same mLeScanCallback that started
            // the scan.
            if (mBluetoothLeScanner != null)
                mBluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    private void HandleScanCallback(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The MAC address is both the key in Devices and the first field of the ReportScan
        // message.
        String DeviceMacAdress = device.getAddress();
        if (Logging) {
            Log.i(TAG, "***** Device found *****");
            Log.i(TAG, "DeviceMacAdress: " + DeviceMacAdress);
            Log.i(TAG, "DeviceName     : " + device.getName());
            Log.i(TAG, "RSSI           : " + rssi);
            if (scanRecord != null && scanRecord.length > 0) {
                // Each byte becomes two hex digits and a space, so bytes 0x02 0x01 log as "02 01
                // ".
                StringBuilder hexString = new StringBuilder(scanRecord.length);
                for (byte byteChar : scanRecord) {
                    hexString.append(String.format("%02X ", byteChar));
                }
                Log.i(TAG, "ScanRecord     : " + hexString.toString());
            }
        }

        // The record is a series of advertising structures. Each is a length byte followed by that
        // many bytes: one type byte and len - 1 data bytes.
        int Index = 0;
        String scanRecordName = "";
        int recordLength = scanRecord != null ? scanRecord.length : 0;
        while (Index < recordLength) {
            // erstes byte -> länge des Abschnitts
            int len = scanRecord[Index++] & 0xFF;
            // A zero length marks padding at the end of the record, so parsing stops here.
            if (len == 0) break;
            // A structure that claims more bytes than remain would read past the array, so parsing
            // stops. For example, len 12 with only 10 bytes left ends the loop.
            if (len > recordLength - Index) break;

            // zweites byte -> Art der Daten
            byte type = scanRecord[Index++];
            if (type == 0) break;

            // Device-Name oder Alternativer Device-Name gefunden?
            if (type >= 0x08 && type <= 0x09) {
                // suche nach "Name": the len - 1 data bytes, in UTF-8
                scanRecordName = new String(scanRecord, Index, len - 1, StandardCharsets.UTF_8);
                // If the record holds several name structures, the last one parsed wins.
                if (Logging)
                    Log.i(TAG, "scanRecordName : " + scanRecordName);
            }
            // Skips the data bytes so Index lands on the next length byte. Trace: bytes 05 09 41
            // 42 43 44 give len 5, type 0x09 and name "ABCD", and Index moves from 2 to 6.
            Index += len - 1;
        }

        // Sende Device an Unity, es gibt nur einen Receiver
        if (!Devices.containsKey(DeviceMacAdress)) {
            // Only the first object per address is kept, but ReportScan below still goes out for
            // every result, so Unity receives repeated reports for the same device.
            Devices.put(DeviceMacAdress, device);
        }
        if (Logging)
            Log.i(TAG, "ReportScan: " + DeviceMacAdress + "," + scanRecordName + "," + rssi);
        // The name field is empty when no name structure was found, for example
        // "AA:BB:CC:DD:EE:FF,,-60".
        UnitySendMessage("ReportScan", DeviceMacAdress + "," + scanRecordName + "," + rssi);
    }
}
