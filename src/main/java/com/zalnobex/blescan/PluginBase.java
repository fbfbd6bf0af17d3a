/*
 * Links the plugin to Unity through reflection. The constructor looks up Unity's player class, its
 * current-activity field and its static send-message method, and the two protected helpers use
 * them. getActivity prefers the Unity activity and falls back to _activity. UnitySendMessage sends
 * every report to the "ScanController" object, or shows a toast when the method was not found.
 * instance() creates a single Ble_Scan_Android on first use and returns that same object
 * afterwards.
 */
package com.zalnobex.blescan;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginBase {

    public static Ble_Scan_Android instance(){
        // Later calls get the same object, with its cached adapter, device map and registered
        // receiver.
        if( _instance == null ) {
            _instance = new Ble_Scan_Android();
        }
        return _instance;
    }

    public PluginBase() {
        // Find the SendMessage() method using reflection
        // public static void UnitySendMessage(String gameObjectName, String methodName, String message)
        try {
            // Each lookup depends on the one before it, so a failure leaves the later fields null;
            // getActivity and UnitySendMessage check for that.
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        }
        catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        }
        catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActiviy field: " + e.getMessage());
        }
        catch (Exception e) {
            Log.i(TAG, "unknow exception occured locating getActivity(): " + e.getMessage());
        }
    }

    protected Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // The field is static, so the argument to get is ignored. A null Unity activity is
                // still returned and is not replaced by _activity.
                Activity unityActivity = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
                if (unityActivity == null) {
                    Log.e(TAG, "Unity Activity does not exist");
                }
                return unityActivity;
            }
            catch (Exception e) {
                Log.i(TAG, "error getting current Activity: " + e.getMessage());
            }
        }
        // Reached only when the field was not found or reading it threw.
        return _activity;
    }

    protected void UnitySendMessage(String message, String data) {
        // Null data is sent as an empty string.
        if (data == null) {
            data = "";
        }

        if (_unitySendMessageMethod != null) {

            try {
                // The method is static, so the target object is null. The message names the method
                // called on ScanController, and data is its single string argument.
                _unitySendMessageMethod.invoke(null, "ScanController", message, data);
            }
            catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
            catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
            catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        }
        else {
            // Without Unity, the message is shown as a toast on the activity from getActivity and
            // logged instead.
            Toast.makeText(getActivity(), "UnitySendMessage:\n" + message + "\n" + data, Toast.LENGTH_LONG).show();
            Log.i(TAG, "UnitySendMessage: BluetoothLEPlugin, " + message + ", " + data);
        }
    }

    protected static final String TAG = "Ble_PluginBase";

    private static Ble_Scan_Android _instance;

    // a Reflection cookie to get container Unity Activity reference
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    /**
     * Fallback for getActivity, used only when the Unity field is missing or cannot be read; it is
     * set from outside this class.
     */
    public Activity _activity;
}
