package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for the X5 web core's entry point: it keeps whether it was set up and whether the
 * system WebView was forced, and loads no core.
 */
public class QbSdk {
    private static boolean sInited;
    private static boolean sSysWebView;

    public static boolean isTbsCoreInited() {
        return sInited;
    }

    public static void initX5Environment(Context context, Object callback) {
        // This stub never calls the callback, while the X5 SDK reports through it when its init
        // finishes.
        sInited = true;
    }

    public static void forceSysWebView() {
        sSysWebView = true;
    }
}
