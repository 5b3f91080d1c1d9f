/*
 * Logging back end that forwards each message to android.util.Log only while debug output is on.
 * The check runs on every call. Output is on when the current session is an XYBaseSession with
 * debugLog 1, when debugSwitch is set, or when Debug.isLog() is true.
 */
package com.tencent.grobot.log;

import android.util.Log;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.common.Debug;
import com.tencent.up.nb.core.utils.LogInterface;

public class LogImpl implements LogInterface {

    public static boolean isDebug() {
        Session session = Sessions.get("current_session");
        boolean is = session instanceof XYBaseSession && ((XYBaseSession) session).debugLog() == 1;
        return is || debugSwitch || Debug.isLog();
    }

    /**
     * A debugLog of 2 asks for no file logging. It does not turn on console output through
     * isDebug.
     */
    public static boolean isDisableLogToFile() {
        Session session = Sessions.get("current_session");
        return session instanceof XYBaseSession && ((XYBaseSession) session).debugLog() == 2;
    }

    /**
     * Static switch that turns logging on for every instance, whatever the session says.
     */
    public static boolean debugSwitch;

    /**
     * Each level method checks isDebug again, so toggling debugSwitch or the session takes effect
     * on the next message.
     */
    @Override
    public void d(String tag, String msg) {
        if (isDebug()) {
            Log.d(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (isDebug()) {
            Log.e(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (isDebug()) {
            Log.i(tag, msg);
        }
    }

    @Override
    public void v(String tag, String msg) {
        if (isDebug()) {
            Log.v(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (isDebug()) {
            Log.w(tag, msg);
        }
    }
}
