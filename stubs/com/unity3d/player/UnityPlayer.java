/*
 * Prints each message as gameObject.method(message) on standard output, where Unity's UnityPlayer
 * would deliver it to that GameObject's script.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the game's Android build brings and which can't be had
 * here. It holds only the two members that PluginBase looks up by reflection, and prints each
 * message that Unity would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + "(" + message + ")");
    }
}
