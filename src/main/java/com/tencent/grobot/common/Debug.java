package com.tencent.grobot.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.grobot.system.AppContexts;

public final class Debug {
    private Debug() {
    }

    /**
     * Logs are on when the host app is debuggable.
     */
    public static boolean isLog() {
        Context ctx = AppContexts.host();
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
