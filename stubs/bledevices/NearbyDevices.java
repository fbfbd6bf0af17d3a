/*
 * Every matching result goes straight to onScanResult with CALLBACK_TYPE_ALL_MATCHES, at once,
 * unlike Android, which follows each scan's ScanSettings such as a report delay or another
 * callback type.
 */
package bledevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE devices around the phone: Robolectric records the scans that start, but
 * nothing advertises. advertise makes the ScanResult of one advertisement as Android does and hands
 * it to the callback of each active scan whose filters match it, or whose filter list is empty, as
 * a phone's radio does.
 */
public final class NearbyDevices {

    private NearbyDevices() {
    }

    /**
     * @param recordHex the raw advertising record, in hex
     */
    public static void advertise(String address, int rssi, String recordHex) {
        byte[] record = new byte[recordHex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) Integer.parseInt(recordHex.substring(2 * i, 2 * i + 2), 16);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return; // Bluetooth is off: no scan hears it
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
