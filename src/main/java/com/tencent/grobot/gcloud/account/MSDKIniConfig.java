/*
 * Reads game and channel settings from the MSDKConfig.ini asset once and serves them through
 * static getters. init must run first: until it succeeds every getter returns its fallback, -1 for
 * the game ID and an empty string for the others. Because sHasInit is volatile and written last, a
 * getter that sees it true also sees the four values assigned before it. An IOException while
 * opening or loading leaves sHasInit false, so a later init call reads the file again.
 */
package com.tencent.grobot.gcloud.account;

import android.content.Context;
import android.content.res.Resources;

import com.tencent.grobot.common.IniEditor;
import com.tencent.up.nb.core.utils.TLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 Assets 目录中的 MSDKConfig.ini 配置文件。
 */
public class MSDKIniConfig {

    private static final String TAG = "MSDKIniConfig";

    // 是否初始化好了
    private static volatile boolean sHasInit = false;

    // 游戏 ID
    private static volatile String sGameId = "";

    // 游戏 Key
    private static volatile String sGameKey = "";

    // 微信渠道的 AppId
    private static volatile String sWXAppId = "";

    // QQ 渠道 的 AppId
    private static volatile String sQQAppId = "";

    /**
     * @return 游戏 ID，未初始化或解析失败时返回 -1
     */
    public static int gameID() {
        // The ID is kept as text and parsed on each call. A value such as "1234" gives 1234, while
        // any value that is not a decimal int, including null, is logged and gives -1.
        if (sHasInit) {
            int r = -1;
            try {
                r = Integer.parseInt(sGameId);
            } catch (Exception e) {
                TLog.d(TAG, "gameID parse failed." + e);
            }
            return r;
        }

        return -1;
    }

    /**
     * @return 游戏 Key，未初始化时返回空串
     */
    public static String gameKey() {
        if (sHasInit) {
            return sGameKey;
        }

        return "";
    }

    /**
     * 初始化，必须提前初始化。
     *
     * @param ctx 上下文
     */
    public static void init(Context ctx) {
        // Returns at once after one successful load, so repeated calls cost nothing.
        if (sHasInit) {
            return;
        }

        Resources resources = ctx.getResources();
        InputStream ins = null;
        try {
            ins = resources.getAssets().open("MSDKConfig.ini");
            IniEditor ini = new IniEditor();
            ini.load(ins);
            sGameId = ini.get("MSDK 环境配置", "MSDK_GAME_ID");
            sGameKey = ini.get("MSDK 环境配置", "MSDK_SDK_KEY");
            sWXAppId = ini.get("微信渠道配置", "WECHAT_APP_ID");
            sQQAppId = ini.get("QQ渠道配置", "QQ_APP_ID");
            // Set only after all four reads, so the getters never treat a partly filled config as
            // ready.
            sHasInit = true;
        } catch (IOException e) {
            TLog.d(TAG, "open asset failed." + e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    TLog.d(TAG, "close asset stream failed." + e);
                }
            }
        }
    }

    public static String wxAppId() {
        if (sHasInit) {
            return sWXAppId;
        }

        return "";
    }

    public static String qqAppId() {
        if (sHasInit) {
            return sQQAppId;
        }

        return "";
    }
}
