package com.evrivel.ue4;

import android.util.Log;

/**
 * Debug log with a fixed tag; the sub tag names the class that writes.
 */
public class Logger {
    private final String tag;
    private final String subTag;

    public Logger(String tag, String subTag) {
        this.tag = tag;
        this.subTag = subTag;
    }

    public void debug(String msg) {
        Log.d(tag, subTag + ": " + msg);
    }
}
