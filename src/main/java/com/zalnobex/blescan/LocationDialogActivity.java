/*
 * Opens the system location settings screen. When the user returns, it reads the location mode
 * itself instead of trusting the result code. If location is still off, or the mode cannot be
 * read, it reports state 6 through the plugin in _receiver, then closes. Turning location on
 * reports nothing here; the plugin's mode-change receiver sends 7.
 */
package com.zalnobex.blescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class LocationDialogActivity extends Activity {

    public static final int START_LOCATION_DIALOG = 115;

    /**
     * EnableLocation sets this before launch, and both report paths below use it.
     */
    public static Ble_Scan_Android _receiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("LocationDialogActivity", "onCreate");

        // Start Location-Enable-Dialog
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Log.i("LocationDialogActivity", "intent: " + intent);
        startActivityForResult(intent, START_LOCATION_DIALOG);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("LocationDialogActivity", "onActivityResult, got requestCode " + requestCode + " and resultCode " + resultCode);

        if (requestCode == START_LOCATION_DIALOG) {

            try {
                // The settings screen's resultCode plays no part in the decision; only the mode
                // read here counts.
                int location_mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (location_mode == Settings.Secure.LOCATION_MODE_OFF) {
                    // location still off -> 6 (LocationOff)
                    _receiver.UnitySendMessage("ReportActualBleState", "6");
                }
            }
            catch (Settings.SettingNotFoundException e) {
                // error -> 6 (LocationOff)
                _receiver.UnitySendMessage("ReportActualBleState", "6");
            }
        }
        finish();
    }
}
