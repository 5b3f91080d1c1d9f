package com.tencent.up.nb.core.utils;

/**
 * Stand-in for the NB core's log sink interface: the app hands TLog one of these.
 */
public interface LogInterface {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);

    void v(String tag, String msg);

    void w(String tag, String msg);
}
