/*
 * Static device facts. The brand and Android release come straight from Build, and verName is a
 * mutable public field that starts as "1.0".
 */
package com.tencent.grobot.common;

import android.os.Build;

public final class DeviceUtils {
    /**
     * 版本名, 放入设备信息.
     */
    public static String verName = "1.0";

    private DeviceUtils() {
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
