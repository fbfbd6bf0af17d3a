/*
 * Shows the system prompt to turn on Bluetooth and, if the user cancels it, reports state 4 to
 * Unity through the plugin held in _receiver, then closes itself. When Bluetooth is granted,
 * nothing is reported here; the Bluetooth state receiver in Ble_Scan_Android sends the new state.
 */
package com.zalnobex.blescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

public class BleDialogActivity extends Activity {

    public static final int START_BLUETOOTH_DIALOG = 114;

    /**
     * EnableBluetooth sets this just before starting the activity, and the cancel path needs it,
     * so it must be set first.
     */
    public static Ble_Scan_Android _receiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start Bluetooth-Enable-Dialog
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, START_BLUETOOTH_DIALOG);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_BLUETOOTH_DIALOG) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // CANCELED -> 4 (stateOff)
                _receiver.UnitySendMessage("ReportActualBleState", "4");
            }
        }
        finish();
    }
}
