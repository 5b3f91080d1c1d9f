/*
 * Static holder for the native methods of the grobot library, which the static initializer loads
 * when the class is first initialized. A load failure is only logged, so the class still
 * initializes, and native calls made later throw UnsatisfiedLinkError. The constructor throws, so
 * the class is never instantiated.
 */
package com.tencent.grobot.jni;

import android.util.Log;

import com.tencent.grobot.gcloud.account.MSDKAccount;

/**
 * GRobot JNI 调用管理类, 提供本地接口.
 */
public class JNIManager {

    static {
        try {
            Log.e("grobot_so", "load library!");
            System.loadLibrary("grobot");
        } catch (Throwable error) {
            Log.e("grobot_so", "load failed, ", error);
        }
    }

    private JNIManager() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    /**
     * Only logs. Calling it forces class initialization, which runs the library load early.
     */
    public static synchronized void getsInstance() {
        Log.e("grobot_so", "preload.");

    }

    public static native void statusCallback(int status);

    public static native void urlCallback(String url);

    public static native void reportEvent(String json, String bufferString);

    public static native void reportClose();

    public static native void globalCallback(int type, String jsonContent);

    public static native void nbCommonCallback(String functionName, String firstArg);

    public static native void startRecord();

    public static native void stopRecord(int time);

    public static native void onGRobotShow();

    public static native void onGRobotClose();

    public static native void nbOpenCallback(int type, String filePath);

    public static native void nbCloseCallback(int type, String filePath);

    public static native void nbClose(String filePath);

    public static native void stopVoice();

    public static native void playVoice(String path);

    public static native boolean isSupportGVoice();

    public static native String getStringFromRemote(String scheme);

    public static native MSDKAccount getMSDKAccount();

}
