package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: only the activity that the engine would set.
 */
public class UnityPlayer {
    /**
     * This stays null until a test sets it, while Unity sets it when its player is created.
     */
    public static Activity currentActivity;
}
