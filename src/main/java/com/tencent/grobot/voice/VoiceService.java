/*
 * Speech-to-text service that hands recording to native code through JNIManager and forwards each
 * result to the caller's IServiceCallback. initVoice must run first, because supported stays false
 * until then and startRecord fails at once with -1.
 */
package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.IServiceCallback;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.up.nb.core.utils.TLog;

/**
 * 语音转文字: 由游戏录音 (GVoice), 结果经 onSpeechToText 交回页面的回调.
 */
public class VoiceService {
    private static final String TAG = "VoiceService";

    private boolean supported;
    private String openid = "";
    private IServiceCallback callback;

    public void initVoice(Context context, String openid) {
        this.openid = openid;
        this.supported = JNIManager.isSupportGVoice();
        TLog.d(TAG, "initVoice, openid=" + openid + ", supported=" + supported);
    }

    public void startRecord(IServiceCallback callback) {
        if (!supported) {
            callback.onResult(-1, "voice not supported");
            return;
        }
        // Only the latest callback is kept. A new startRecord replaces it, and because it is never
        // cleared, every later result goes to it.
        this.callback = callback;
        JNIManager.startRecord();
    }

    public void stopRecord(int time) {
        JNIManager.stopRecord(time);
    }

    public void onSpeechToText(int code, String text) {
        // Reading the field into a local keeps the null check and the call on the same callback.
        IServiceCallback cb = callback;
        if (cb != null) {
            cb.onResult(code, text);
        }
    }
}
