/*
 * Manages a session's dynamic resource pack: it requests pack info, decides whether to download,
 * records a successful result and opens the content. request() asks the v2 loader first.
 * onReceivePackInfo switches to the v1 loader when v2 fails; otherwise it compares the server's
 * info with the local cache and either downloads or treats the cache as current. Every success,
 * whether from download() or from onResDownloadFinish, goes through onNBPackageDownloadSucc. That
 * method stores the url and md5 in the settings_grobot preferences and jumps at most once in show
 * mode. loadExistPack reads those preferences back on a later start and falls back to a default
 * pack that the subclass supplies.
 */
package com.tencent.grobot.biz.xy;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.pack.IPackLoader;
import com.tencent.grobot.pack.PackListener;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.pack.PackageInfo;
import com.tencent.grobot.system.AppContexts;
import com.tencent.grobot.system.Files;
import com.tencent.grobot.system.HTTPS;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session type is generic, but afterLoaded casts the session to XYBaseSession, so any T used
 * here must also be an XYBaseSession.
 */
public abstract class XYBaseBusiness<T extends Session> extends SessionBusiness<T> implements PackListener, IResDealResultListener {
    private static final String TAG = "XYBaseBusiness";

    /**
     * tag() returns this tag, and isShowing looks up the fragment or the container view by it.
     */
    public static final String TAG_FG = "TAG_XY_FG";

    // 业务类型定义
    protected static final int TYPE_BUSINESS_PRELOAD = 0; // 以预加载NB动态资源为主.
    protected static final int TYPE_BUSINESS_SHOW = 1;   // 展示NB动态资源内容.

    /**
     * preload switches this to TYPE_BUSINESS_PRELOAD; in that mode, pack info triggers a download
     * only when forced, and a finished download never jumps.
     */
    protected int businessType = TYPE_BUSINESS_SHOW;  // 业务类型
    /**
     * Set only after a successful jump, so a later download success does not open the content a
     * second time.
     */
    protected final AtomicBoolean hasJump = new AtomicBoolean(false);  // 标记是否已展示了NB内容.

    /**
     * Requested only as a fallback when v2 reports a non-zero result; the subclass constructor
     * must assign it before any pack info arrives.
     */
    protected PackLoaderV1 v1Loader;  // 老拉图器.

    /**
     * Used by request(); must be assigned before request() is called, or the call fails on null.
     */
    protected PackLoaderV2 v2Loader;  // 新版拉图器.

    public XYBaseBusiness(T session) {
        super(session);
    }

    /**
     * 检查缓存文件是否有效.
     * @param packageInfo 资源及其资源版本校验码.
     * @return 文件是否有效(存在并且md5正确).
     */
    private boolean checkCacheFileValid(PackageInfo packageInfo){
        TLog.d(TAG, "checkCacheFileValid");
        if(packageInfo == null){
            return false;
        }
        // The cache lives under the module id, with the package's fileName as the last path part.
        String extractPath = Files.getLocalFilePath(session.moduleId(), packageInfo.fileName);
        File extractDir = new File(extractPath);
        if(!extractDir.exists()){
            TLog.d(TAG, "file no exist, file=" + extractPath);
            return false;
        }

        // 计算文件md5码.
        if (!TextUtils.isEmpty(packageInfo.fileMD5)){
            try{
                String md5 = MD5Util.getFileMD5(extractPath);
                TLog.d(TAG, "checkCacheFileValid md5=" + md5);
                if (!TextUtils.isEmpty(md5) && md5.equals(packageInfo.fileMD5)){
                    TLog.d(TAG, "checkCacheFileValid ok.");
                } else {
                    return false;
                }
            } catch (Exception ex){
                TLog.d(TAG, "checkCacheFileValid, ex=" + ex);
                return false;
            }
        }

        return true;
    }

    /**
     * 关闭会话.
     */
    public static void close() {
        // Only a session that show() registered as current is closed; any other session type is
        // ignored.
        Session session = Sessions.get("current_session");
        if (session instanceof XYBaseSession) {
            String module = session.moduleName();
            boolean closed = SessionBusiness.closeSession(session, module, TAG_FG);
            TLog.d(TAG, "close, module=" + module + ", done=" + closed);
        }
    }

    /**
     * 获取当前本地文件包包信息.
     * @return 本地模块资源包信息.
     */
    private PackageInfo getLocalPackageInfo(){
        Context ctx = AppContexts.host();
        if (ctx == null){
            throw new IllegalStateException("context is null.");
        }
        // The local md5 serves as the cached file's name; the version is looked up under
        // "<moduleId>/<md5>". For example, module GRobotSDK with md5 abc gives the key
        // GRobotSDK/abc, while fileName stays abc so that checkCacheFileValid resolves it under
        // the module.
        String md5 = ResManager.getInstance().getLoaclResMD5("jsbundle", session.moduleId());
        String fileName = session.moduleId() + File.separator + md5;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.versionNo = ResManager.getInstance().getLoaclResVersion("jsbundle", fileName);
        packageInfo.urlMD5 = ResManager.getInstance().getLoaclResMD5("jsbundle", session.moduleId());
        packageInfo.fileName = md5;
        TLog.d(TAG, "getLocalPackageInfo md5 " + packageInfo.urlMD5 + " version " + packageInfo.versionNo + " fileName " + packageInfo.fileName);
        return packageInfo;
    }

    /**
     * 是否需要从服务端下载动态资源包.
     * 有效文件，版本号一致时返回不需要下载.
     * @param packageInfo 服务端返回的资源包信息.
     * @return true 需要, false 不需要
     */
    private boolean needDownloadPackage(PackageInfo packageInfo){
        TLog.d(TAG, "needDownloadPackage");
        PackageInfo localPackageInfo = getLocalPackageInfo();
        if(checkCacheFileValid(localPackageInfo)){
            // A valid cache is downloaded again only when PackageInfo.equals reports a difference
            // from the server's info.
            return !localPackageInfo.equals(packageInfo);
        }
        return true;
    }

    /**
     * 当NB动态资源包下载成功后，记录该资源的包信息.
     */
    private void onNBPackageDownloadSucc() {
        TLog.d(TAG, "onNBPackageDownloadSucc, url=" + session.url() + ", md5=" + session.md5());
        Context hostContext = AppContexts.host();
        if (hostContext == null){
            throw new IllegalStateException("context is null.");
        }
        // loadExistPack and afterLoaded read these keys back; apply() writes them asynchronously.
        SharedPreferences.Editor editor = hostContext.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE).edit();
        editor.putString("url_module_" + session.moduleId(), session.url());
        editor.putString("md5_module_" + session.moduleId(), session.md5());
        editor.apply();
        // Only show mode opens the content, and only if no earlier jump succeeded, such as the
        // jump show() makes with the cached pack.
        if(businessType == TYPE_BUSINESS_SHOW && !hasJump.get()){
            jump();
        }
    }

    @Override
    public void afterLoaded(boolean ok, Object page) {
        // Failed loads are not reported.
        if (ok) {
            Context hostContext = AppContexts.host();
            if (hostContext == null){
                return;
            }
            XYBaseSession xySession = (XYBaseSession) session;
            SharedPreferences sp = hostContext.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            String url = sp.getString("url_module_" + xySession.moduleId(), "");
            String openId = xySession.openid();
            String gameId = xySession.gameId();

            // Nothing is reported without a stored download url, an open id and a game id.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(openId) || TextUtils.isEmpty(gameId)) {
                return;
            }

            String bundleId = "";
            // The bundle id comes from the loaded page's backUrl and is left out of the report
            // when empty.
            if (page instanceof NBBaseFragment) {
                bundleId = ((NBBaseFragment) page).backUrl;
            } else if (page instanceof NBBaseContainer) {
                bundleId = ((NBBaseContainer) page).backUrl;
            }

            JSONObject params = new JSONObject();
            try {
                if (!TextUtils.isEmpty(bundleId)) {
                    params.put("bundleId", bundleId);
                }
                params.put("downloadUrl", url);
                params.put("game_id", gameId);
                params.put("open_id", openId);
                params.put("report_type", 1005);
                params.put("status", "success");
                params.put("os", "Android");
            } catch (JSONException e) {
                // An unbuildable body skips the report silently.
                return;
            }
            // 测试环境用test host
            StringBuilder host = new StringBuilder();
            // A debug value of 1 selects the first host; any other value selects the second.
            if (xySession.debug() == 1) {
                host.append("https://staging.example");
            } else {
                host.append("https://service.example");
            }
            String reportUrl = host.append("/native/sdk/log/report").toString();

            // The response is only logged, and the caller does not wait for it.
            HTTPS.post(reportUrl, params, new HTTPS.Listener() {
                @Override
                public void onHttpResponse(int responseCode, String response) {
                    TLog.d(TAG, "report updater, code:" + responseCode);
                }
            });
        }
    }

    @Override
    public boolean download() {
        // The listener is registered before the download starts, so an asynchronous finish reaches
        // onResDownloadFinish, which unregisters it.
        ResManager.getInstance().addListener(this);
        boolean ok = super.download();
        if(ok) {
            // A true result is handled as success right away; if onResDownloadFinish also reports
            // the same url, hasJump stops a second jump.
            onNBPackageDownloadSucc();
        }
        return ok;
    }

    @Override
    public boolean jump() {
        boolean ok = super.jump();
        if(ok){
            // A failed jump leaves the flag clear, so a later download success can still open the
            // content.
            hasJump.set(true);
        }
        return ok;
    }

    /**
     * 加载已存在的zip包.
     */
    @Override
    protected void loadExistPack(){
        Context hostContext = AppContexts.host();
        if (hostContext == null){
            throw new IllegalStateException("context is null.");
        }
        SharedPreferences sp = hostContext.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String url = sp.getString("url_module_" + session.moduleId(), "");
        String md5 = sp.getString("md5_module_" + session.moduleId(), "");

        // Either value missing switches to the default pack. The subclass must return an array of
        // at least two entries: url, then md5.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            String[] urlAndMd5 = loadDefaultPack();
            url = urlAndMd5[0];
            md5 = urlAndMd5[1];
        }
        // show() checks these values to decide whether content can open before any server reply.
        session.url(url);
        session.md5(md5);
        TLog.i(TAG, "url: " + url + " || md5: " + md5);
    }

    @Override
    public String tag() {
        return TAG_FG;
    }

    /**
     * 加载默认的动态资源包，由子类实现.
     * @return 动态资源对应的下载地址及校验码.
     */
    protected abstract String[] loadDefaultPack();

    @Override
    public boolean onBackPressed(FragmentActivity activity) {
        TLog.d(TAG, "onBackPressed=" + session);
        // The session is cleaned before the method returns false.
        cleanSession(session);
        return false;
    }

    @Override
    public void onReceivePackInfo(IPackLoader packLoader, int ret, final PackageInfo packageInfo, final boolean force) {
        if(ret == 0) {
            TLog.d(TAG, "onReceivePackInfo md5 " + packageInfo.fileMD5 + " version: " +
                    packageInfo.versionNo + " fileName " + packageInfo.fileName + " forced " + force);
            // For example, during preload with force false, doAction is false and the server's
            // info is ignored.
            boolean doAction = force || businessType == TYPE_BUSINESS_SHOW; // 判断是否需要执行下载及加载动作.
            if (!TextUtils.isEmpty(packageInfo.downloadUrl) && doAction) {
                // The session url is updated before the download, so onResDownloadFinish accepts
                // only this url and ignores older downloads.
                session.url(packageInfo.downloadUrl);
                session.md5(packageInfo.fileMD5);
                if(needDownloadPackage(packageInfo)) {
                    download();
                }else{
                    // The cache already matches, so the success path runs without downloading,
                    // which records the url and md5 and may jump.
                    onNBPackageDownloadSucc();
                }
            }
        }else{
            // Only a v2 failure falls back to the v1 loader.
            if(packLoader == v2Loader){
                TLog.d(TAG, "v2 download error, code=" + ret);
                v1Loader.request();
            }
        }
    }

    @Override
    public void onResDownloadFinish(String url, int ret, String filePath) {
        TLog.d(TAG, "onResDownloadFinish state = " + ret);
        // Non-negative codes count as success.
        if (ret >= 0) {
            TLog.d(TAG, "onResDownloadFinish url = " + url + " done!");
            if (url.equals(session.url())) {
                onNBPackageDownloadSucc();
            }
        }
        // The listener is removed after every finish, successful or not, so each download()
        // registration serves a single result.
        ResManager.getInstance().removeListener(this);
    }

    @Override
    public void request() {
        v2Loader.request();
    }
}
