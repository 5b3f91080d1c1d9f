/*
 * Reports device facts (brand, model, OS version, a generated ID, a cloud-platform check) and
 * caches each in the private "settings_grobot" preferences, so later calls read the stored value
 * instead of querying again. Most lookups get their context from AppContexts.host(). Without one
 * they return an empty string, except deviceId. getDeviceInfo joins version, brand and model into
 * one string held in a static field.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.grobot.common.DeviceUtils;

import java.util.UUID;

public class Devices {
    public static final String UNKNOWN = "unknown";

    private static String deviceInfo = "";

    public static String deviceBrand() {
        Context ctx = AppContexts.host();
        // No context means no cache, so the result is "" and DeviceUtils is not queried.
        if (ctx == null) {
            return "";
        }
        SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String brand = sp.getString("device_brand", "");
        // An empty stored value counts as absent, so an empty result from DeviceUtils is looked up
        // again on the next call.
        if (TextUtils.isEmpty(brand)) {
            brand = DeviceUtils.getDeviceBrand();
            sp.edit().putString("device_brand", brand).apply();
        }
        return brand;
    }

    public static String deviceId() {
        Context ctx = AppContexts.host();
        // Without a context, each call returns a fresh random UUID that is not saved, so IDs from
        // this path differ from call to call.
        if (ctx == null) {
            return UUID.randomUUID().toString();
        }
        SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", "");
        // The first call that has a context generates and stores the ID, and later calls return
        // that same value.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String getDeviceInfo() {
        // The built string always contains "Android_", so it is never empty and is built once per
        // process, even if some parts were empty for lack of a context.
        if (TextUtils.isEmpty(deviceInfo))
            initDeviceInfo();
        return deviceInfo;

    }

    private static void initDeviceInfo() {
        String sysVer = systemVersion();
        String deviceBrand = deviceBrand();
        String deviceModel = model();
        // Example: version "10", verName "1.0", brand "X" and model "Y" give
        // "Android_10_1.0_(X_Y)".
        deviceInfo = "Android_" + sysVer + "_" + DeviceUtils.verName + "_(" + deviceBrand + "_" + deviceModel + ")";
    }

    //检查当前系统是否是云手机系统
    public static boolean isRunningOnCloudSystem(Context context) {
        // Uses the passed context rather than AppContexts.host(), so a null argument throws here.
        SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String system = sp.getString("running_system", "");
        if (TextUtils.isEmpty(system)) {
            // Whatever SysEnv returns is stored; once the stored value is non-empty, later calls
            // skip the lookup.
            system = SysEnv.getString(context, "ro.vendor.platform", UNKNOWN);
            sp.edit().putString("running_system", system).apply();
        }
        // Only these three exact, case-sensitive values count as a cloud system.
        return "cloudmatrix".equals(system) || "cloudmatrix1".equals(system) || "gamematrix".equals(system);
    }

    public static String model() {
        Context ctx = AppContexts.host();
        if (ctx == null)
            return "";

        SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String model = sp.getString("system_model", "");
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            sp.edit().putString("system_model", model).apply();
        }
        return model;
    }

    public static String systemVersion() {
        Context ctx = AppContexts.host();
        if (ctx == null)
            return "";

        SharedPreferences sp = ctx.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String ver = sp.getString("system_version", "");
        if (TextUtils.isEmpty(ver)) {
            ver = DeviceUtils.getSystemVersion();
            sp.edit().putString("system_version", ver).apply();
        }
        return ver;
    }
}
