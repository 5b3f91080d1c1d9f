/*
 * Session parameters for the GCloud integration. The open ID comes from the itopOpenID JSON key
 * instead of openid, and a missing game ID is filled from MSDKIniConfig. The class extends the
 * XYSession parcel layout by appending itopOpenID after everything XYSession writes.
 */
package com.tencent.grobot.biz.gcloud;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.biz.xy.XYSession;
import com.tencent.grobot.gcloud.account.MSDKIniConfig;
import com.tencent.grobot.system.AppContexts;

/**
 * GCloud 接入的会话参数: open id 在 itopOpenID 中, 没有游戏 ID 时取 MSDKConfig.ini 中的.
 */
public class GCloudSession extends XYSession {
    protected String itopOpenID = "";

    public GCloudSession() {
        super();
    }

    protected GCloudSession(Parcel in) {
        super(in);
        itopOpenID = in.readString();
    }

    public static GCloudSession parse(String params) throws SessionsException {
        // With two arguments this call resolves to the generic Session.parse, which fills
        // itopOpenID as well as every inherited field.
        GCloudSession session = parse(params, new GCloudSession());
        Context ctx = AppContexts.host();
        // The ini fallback runs only when the game ID is empty and a host context exists. gameID()
        // returning -1 leaves the game ID empty, so checkValuePassed still fails.
        if (TextUtils.isEmpty(session.gameId()) && ctx != null) {
            MSDKIniConfig.init(ctx);
            int gameId = MSDKIniConfig.gameID();
            if (gameId != -1) {
                session.gameId(String.valueOf(gameId));
            }
        }
        return session;
    }

    @Override
    public String openid() {
        // This overrides XYSession.openid(), so checkValuePassed and loginInfo use itopOpenID. The
        // inherited openid field is still parsed and parceled but never returned.
        return itopOpenID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(itopOpenID);
    }

    public static final Creator<GCloudSession> CREATOR = new Creator<GCloudSession>() {
        @Override
        public GCloudSession createFromParcel(Parcel source) {
            return new GCloudSession(source);
        }

        @Override
        public GCloudSession[] newArray(int size) {
            return new GCloudSession[size];
        }
    };
}
