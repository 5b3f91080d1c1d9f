/*
 * Drives one session's NB resource pack. download fetches the pack or finds it locally. jump shows
 * it either as an NBBaseContainer added to the host activity's decor view or in a new
 * CoreActivity, and closeSession removes either form. The static sOpened field links jump to
 * CoreActivity, which reads it through opened() in onCreate to find the business it serves.
 * initNBCore sets the logger and the ResManager resource root that download then uses. Subclasses
 * supply how the pack is requested and loaded, the view tag and Back handling.
 */
package com.tencent.grobot.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.grobot.CoreActivity;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.log.LogImpl;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.HTTPS;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个会话的业务: 下载并展示会话的 NB 动态资源包.
 */
public abstract class SessionBusiness<T extends Session> {
    private static final String TAG = "SessionBusiness";

    /**
     * 最近一次在 CoreActivity 中展示的业务, CoreActivity 经它回报.
     */
    private static SessionBusiness<?> sOpened;

    protected T session;

    public SessionBusiness(T session) {
        this.session = session;
    }

    /**
     * 初始化 NB 内核: 日志交给 LogImpl, 资源根目录为 Files.getNBPath().
     * @param debugLog 为 true 时打开调试日志.
     * @param partitionId 非空时作为文件分区.
     */
    public static void initNBCore(Context ctx, Session session, String module, boolean debugLog, String partitionId) {
        // The log implementation is replaced on every call. debugSwitch is only ever turned on
        // here, never off, so a later call with debugLog false keeps an earlier true.
        TLog.setLogImpl(new LogImpl());
        if (debugLog) {
            LogImpl.debugSwitch = true;
        }
        // The partition is set before ResManager.init reads Files.getNBPath(). A null or empty
        // partitionId leaves Files untouched.
        if (!TextUtils.isEmpty(partitionId)) {
            Files.setPatitionId(partitionId);
        }
        ResManager.getInstance().init(Files.getNBPath());
        TLog.d(TAG, "initNBCore, module=" + module + ", session=" + session);
    }

    /**
     * 关闭会话的页面: 宿主窗口中带 tag 的视图, 或 CoreActivity.
     * @return 是否关闭了页面.
     */
    public static boolean closeSession(Session session, String module, String tag) {
        TLog.d(TAG, "closeSession, module=" + module);
        // The session's display mode decides where to look. A new-activity session is closed by
        // finishing the CoreActivity registered under TYPE_CORE. Any other session is closed by
        // removing the view carrying tag from the host activity's decor view. False means nothing
        // matching was found.
        if (session.isNewActivity()) {
            Context ctx = AppContexts.get(AppContexts.TYPE_CORE);
            if (ctx instanceof CoreActivity) {
                ((CoreActivity) ctx).finish();
                return true;
            }
            return false;
        }
        Context ctx = AppContexts.hostActivity();
        if (ctx instanceof Activity) {
            View page = ((Activity) ctx).getWindow().getDecorView().findViewWithTag(tag);
            if (page != null && page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
                return true;
            }
        }
        return false;
    }

    public static SessionBusiness<?> opened() {
        return sOpened;
    }

    public abstract void afterLoaded(boolean ok, Object page);

    /**
     * 询问服务器是否需要用户同意安全协议, 需要时交给游戏.
     */
    public void checkSecurityAgreementFromRemote() {
        // Only XYBaseSession exposes the game ID and open ID this request needs, so any other
        // session type sends nothing.
        if (!(session instanceof XYBaseSession)) {
            return;
        }
        XYBaseSession s = (XYBaseSession) session;
        JSONObject params = new JSONObject();
        try {
            params.put("game_id", s.gameId());
            params.put("open_id", s.openid());
        } catch (JSONException e) {
            return;
        }
        // debug() == 1 selects the test host unless a server_host override is stored. The callback
        // runs on the main thread. Only a code 0 response whose JSON has need_agree true reaches
        // the game through JNIManager.nbCommonCallback; other codes are only logged, and
        // unreadable JSON is logged and dropped.
        HTTPS.post(HTTPS.host(s.debug() == 1) + "/native/sdk/security/agreement", params, new HTTPS.Listener() {
            @Override
            public void onHttpResponse(int responseCode, String response) {
                TLog.d(TAG, "security agreement, code=" + responseCode + ", response=" + response);
                if (responseCode == 0) {
                    try {
                        if (new JSONObject(response).optBoolean("need_agree")) {
                            JNIManager.nbCommonCallback("securityAgreement", response);
                        }
                    } catch (JSONException e) {
                        TLog.d(TAG, "security agreement, bad response");
                    }
                }
            }
        });
    }

    public void cleanSession(Session session) {
        closeSession(session, session.moduleName(), tag());
    }

    /**
     * @return true 资源包已在本地, false 已开始下载 (结果经 onResDownloadFinish 返回).
     */
    public boolean download() {
        // The pack is stored as kind "jsbundle", keyed by moduleId and checked against the
        // session's md5.
        return ResManager.getInstance().download("jsbundle", session.moduleId(), session.url(), session.md5());
    }

    /**
     * 展示页面: 宿主窗口中的 NBBaseContainer, 或新开 CoreActivity.
     */
    public boolean jump() {
        Context host = AppContexts.hostActivity();
        if (session.isNewActivity()) {
            // An activity host is preferred so CoreActivity joins its task. With only an
            // application-level context, FLAG_ACTIVITY_NEW_TASK is added, because starting an
            // activity from a non-activity context requires it.
            Context ctx = host != null ? host : AppContexts.host();
            if (ctx == null) {
                return false;
            }
            // This is set before startActivity because CoreActivity.onCreate reads it through
            // opened(). It is assigned only here and never reset, so it keeps the last business
            // that used the new-activity path.
            sOpened = this;
            Intent intent = new Intent(ctx, CoreActivity.class);
            intent.putExtra("session", session);
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
            return true;
        }
        if (!(host instanceof Activity)) {
            return false;
        }
        NBBaseContainer page = new NBBaseContainer(host);
        // closeSession later searches for this tag, so tag() must return the same value for the
        // session's whole life.
        page.setTag(tag());
        page.backUrl = session.url();
        ((ViewGroup) ((Activity) host).getWindow().getDecorView()).addView(page,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page fills the decor view, and on this path afterLoaded is always told it succeeded,
        // as CoreActivity also does.
        afterLoaded(true, page);
        return true;
    }

    protected abstract void loadExistPack();

    public abstract boolean onBackPressed(FragmentActivity activity);

    public abstract void request();

    public abstract String tag();
}
