package com.tencent.up.nb.core.utils;

/**
 * Stand-in for the NB core's log facade: every call goes to the LogInterface set by the app, and
 * nowhere while none is set.
 */
public final class TLog {
    private static volatile LogInterface sLog;

    private TLog() {
    }

    public static void setLogImpl(LogInterface log) {
        sLog = log;
    }

    public static void d(String tag, String msg) {
        LogInterface log = sLog;
        if (log != null) {
            log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        LogInterface log = sLog;
        if (log != null) {
            log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        LogInterface log = sLog;
        if (log != null) {
            log.i(tag, msg);
        }
    }
}
