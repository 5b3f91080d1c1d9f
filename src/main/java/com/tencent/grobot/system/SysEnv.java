/*
 * Reads an Android system property through reflection on android.os.SystemProperties.get, falling
 * back to def.
 */
package com.tencent.grobot.system;

import android.content.Context;

import java.lang.reflect.Method;

public final class SysEnv {
    private SysEnv() {
    }

    /**
     * 读取系统属性, 读不到时返回 def.
     */
    public static String getString(Context context, String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
