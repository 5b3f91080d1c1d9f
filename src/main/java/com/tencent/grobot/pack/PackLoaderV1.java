/*
 * Posts a pack name and open ID to the pack-info endpoint and turns the JSON reply into a
 * PackageInfo for the registered PackListener. The listener is read only when the reply arrives on
 * the main thread, so it can be set before or after request, as long as this happens before the
 * reply. Subclasses change only the endpoint, through path().
 */
package com.tencent.grobot.pack;

import com.tencent.grobot.system.Encrpyt;
import com.tencent.grobot.system.HTTPS;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老版拉图器: 向服务器请求指定名字的资源包信息.
 */
public class PackLoaderV1 implements IPackLoader {
    private static final String TAG = "PackLoader";

    protected final String name;
    protected final String openid;
    protected final boolean debug;
    private PackListener listener;

    public PackLoaderV1(String name, String openid, boolean debug) {
        this.name = name;
        this.openid = openid;
        this.debug = debug;
    }

    protected String path() {
        return "/native/sdk/pack/v1";
    }

    @Override
    public void listener(PackListener listener) {
        this.listener = listener;
    }

    @Override
    public void request() {
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
            params.put("open_id", openid);
        } catch (JSONException e) {
            return;
        }
        HTTPS.post(HTTPS.host(debug) + path(), params, new HTTPS.Listener() {
            @Override
            public void onHttpResponse(int responseCode, String response) {
                TLog.d(TAG, path() + " code=" + responseCode + ", response=" + response);
                // ret starts as the HTTP result (0, a status code or -1) and is replaced by the
                // server's "ret" field when the request succeeded.
                int ret = responseCode;
                PackageInfo info = null;
                boolean force = false;
                if (ret == 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        ret = json.getInt("ret");
                        JSONObject data = json.optJSONObject("data");
                        if (ret == 0 && data != null) {
                            info = new PackageInfo();
                            info.downloadUrl = data.getString("downloadUrl");
                            info.fileMD5 = data.optString("fileMD5");
                            info.versionNo = data.optString("versionNo");
                            // fileName is the md5 of downloadUrl, and PackageInfo.equals compares
                            // exactly these two fields.
                            info.urlMD5 = Encrpyt.md5(info.downloadUrl);
                            info.fileName = info.urlMD5;
                            force = data.optBoolean("force");
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, or a missing "ret" or "downloadUrl", is reported as -1.
                        ret = -1;
                    }
                }
                if (listener != null) {
                    // A success with no usable data is reported as -1, so ret 0 always comes with
                    // a non-null info. For example, server ret 0 with no "data" object gives -1
                    // and null info.
                    listener.onReceivePackInfo(PackLoaderV1.this, info == null && ret == 0 ? -1 : ret, info, force);
                }
            }
        });
    }
}
