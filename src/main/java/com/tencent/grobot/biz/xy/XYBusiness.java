/*
 * Provides static entry points that start the concrete session flow. show parses parameters and
 * registers the session as current. It then opens any cached or bundled pack at once and asks the
 * server for a newer one. preload only fetches pack info, without registering or showing anything.
 * Each call builds a new XYBusiness, whose constructor wires both pack loaders to it; isShowing
 * checks the UI for the tagged fragment or view, and loadDefaultPack supplies the pack bundled in
 * the app's assets.
 */
package com.tencent.grobot.biz.xy;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.grobot.CoreActivity;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.biz.gcloud.GCloudSession;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class XYBusiness extends XYBaseBusiness<XYBaseSession> {
    private static final String TAG = "XYBusiness";

    /**
     * Static, so the web engine and voice setup runs once per process for all instances; nothing
     * in this class clears it.
     */
    private static final AtomicBoolean sOtherSDKInited = new AtomicBoolean(false);

    public XYBusiness(XYBaseSession session) {
        super(session);
        String scene = session.oriented();
        // For example, game id 1001 with oriented "land" gives the zip name "1001land"; an empty
        // oriented gives just "1001". The v1 loader always uses the bare game id.
        String zipName = TextUtils.isEmpty(scene) ? session.gameId() : session.gameId() + scene;
        v2Loader = new PackLoaderV2(zipName, session.openid(), session.debug() == 1);
        v2Loader.listener(this);

        String gameId = session.gameId();
        v1Loader = new PackLoaderV1(gameId, session.openid(), session.debug() == 1);
        v1Loader.listener(this);
    }

    private void initOtherSDK(boolean enableLog) {
        if (!sOtherSDKInited.get()) {
            Context hostContext = AppContexts.host();
            if (hostContext == null){
                throw new IllegalStateException("context is null.");
            }

            // The engine is initialized only if it is not already running; the system web view is
            // then forced when the session sets tbsDisable to 1.
            if (!QbSdk.isTbsCoreInited()) {
                QbSdk.initX5Environment(hostContext, null);
            }
            if (session.tbsDisable()) {
                QbSdk.forceSysWebView();
            }
            ((VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName())).initVoice(AppContexts.host(), session.openid());
            // The flag is set only after every step succeeds, so an exception leaves it clear and
            // a later show retries the setup.
            sOtherSDKInited.set(true);
        }
    }

    public static boolean isShowing() {
        Session s = Sessions.get("current_session");
        if (s instanceof XYBaseSession) {
            // A session in its own activity is showing when the core activity holds a fragment
            // tagged TAG_FG. Otherwise the host activity's decor view must contain a view with
            // that tag that is an NBBaseContainer.
            if (s.isNewActivity()) {
                Context ctx = AppContexts.get(AppContexts.TYPE_CORE);
                if (ctx instanceof CoreActivity) {
                    FragmentManager fm = ((CoreActivity) ctx).getSupportFragmentManager();
                    if (fm.findFragmentByTag(TAG_FG) != null) {
                        return true;
                    }
                }
            } else {
                Context ctx = AppContexts.hostActivity();
                if (ctx instanceof Activity) {
                    ViewGroup rootView = (ViewGroup) ((Activity) ctx).getWindow().getDecorView();
                    if (rootView != null && rootView.findViewWithTag(TAG_FG) instanceof NBBaseContainer) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void onSpeechToText(String text, int code) {
        TLog.d(TAG, "onSpeechToText completeCode:" + code + ",result:" + text);

        VoiceService voiceService = (VoiceService) GRobotManager.getInstance().getServices(VoiceService.class.getSimpleName());
        if (voiceService != null) {
            // The service takes the code first and the text second; the call is dropped when no
            // voice service is registered.
            voiceService.onSpeechToText(code, text);
        }
    }

    public static void preload(String params) {
        TLog.d(TAG, "preload, params =" + params);
        if(TextUtils.isEmpty(params)){
            return;
        }
        XYSession session;
        Context hostContext = AppContexts.host();
        if(hostContext == null){
            TLog.d(TAG, "open no context");
            return;
        }
        try {
            session = XYSession.parse(params);
            if (TextUtils.isEmpty(session.gameId()) || TextUtils.isEmpty(session.openid())) {
                TLog.d(TAG, "EMPTY gameID or openID");
            } else {
                // The session is not stored as current, and no jump happens; with preload mode
                // set, only forced pack info leads to a download.
                SessionBusiness.initNBCore(hostContext, session, session.moduleName(), false, "");
                XYBusiness business = new XYBusiness(session);
                business.businessType = TYPE_BUSINESS_PRELOAD;
                business.request(); // 默认拉图器
            }
        } catch (SessionsException e) {
            // empty
        }
    }

    public static void show(String params) {
        TLog.d(TAG, "show called");

        if (TextUtils.isEmpty(params)) {
            return;
        }

        Context hostContext = AppContexts.host();
        if(hostContext == null){
            TLog.d(TAG, "open no context");
            return;
        }

        XYSession session;
        try {
            session = XYSession.parse(params);
            XYBaseSession s = session;
            if (!s.checkValuePassed()) {
                // If the fields fail the check, the same parameters are parsed again as a
                // GCloudSession.
                s = GCloudSession.parse(params);
            }
            // The session is stored before validation, so close() and isShowing see it even when
            // it is rejected below.
            Sessions.put("current_session", s);
            if (s.checkValuePassed()) {
                SessionBusiness.initNBCore(hostContext, s, s.moduleName(), false, "");
                XYBusiness business = new XYBusiness(s);
                business.initOtherSDK(s.debugLog() == 1);
                TLog.d(TAG, params);
                business.checkSecurityAgreementFromRemote();
                // The cached or default pack fills in the session url and md5, so content can open
                // at once without waiting for the server.
                business.loadExistPack(); //先加载本地文件
                String url = s.url();
                String md5 = s.md5();
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
                    business.jump();
                } else {
                    TLog.d(TAG, "No exist pack.");
                    // Global callback
                    JNIManager.globalCallback(1003, "No exist pack.");
                }
                if (!s.debugNB()) {
                    // Remote pack info is skipped when debugNB() is set, so a debug session keeps
                    // its local pack.
                    business.request(); // 默认拉图器
                }
            } else {
                // Invalid parameters and parse errors are both reported with code 1001.
                JNIManager.globalCallback(1001, "EMPTY gameID or itopOpenID");
                TLog.d(TAG, "EMPTY gameID or openID");
            }
        } catch (SessionsException e) {
            TLog.i(TAG, "SessionsException: " + e.toString());
            // Global callback
            JNIManager.globalCallback(1001, "SessionsException: " + e.toString());
        }
    }

    @Override
    protected String[] loadDefaultPack() {
        Context ctx = AppContexts.host();
        if (ctx == null){
            throw new IllegalStateException("context is null.");
        }
        String md5Str = null;
        try {
            // 直接读取assets中的默认jsbundle包并计算其md5.
            String filePath = "jsbundle" + File.separator +
                    session.moduleId() + File.separator +
                    Encrpyt.md5("https://localhost?mid=xiaoyue") + ".zip";
            // The asset name is the md5 of the fixed url plus ".zip", stored under
            // jsbundle/<moduleId>, so each orientation has its own bundled pack.
            InputStream inputStream = ctx.getAssets().open(filePath);
            md5Str = Encrpyt.md5(inputStream);
            TLog.d(TAG, "Load asset pack");
        } catch (IOException e) {
            TLog.d(TAG, "showNBView get default package ex=" + e);
        }
        String url = "https://localhost?mid=xiaoyue";
        String[] ret = new String[2];
        // A missing or unreadable asset returns two empty strings; loadExistPack then leaves the
        // session empty, and show reports code 1003.
        if (!TextUtils.isEmpty(md5Str)) {
            ret[0] = url;
            ret[1] = md5Str;
        } else {
            ret[0] = "";
            ret[1] = "";
        }
        return ret;
    }
}
