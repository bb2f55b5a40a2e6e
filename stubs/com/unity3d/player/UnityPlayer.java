package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the Unity host provides at run time. It holds
 * only the current activity that the plug-in code reads.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
