/*
 * Nothing here sets currentActivity; callers assign it.
 */
package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the Unity engine's UnityPlayer: only the current activity. */
public class UnityPlayer {
    public static Activity currentActivity;
}
