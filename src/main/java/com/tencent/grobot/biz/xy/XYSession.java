/*
 * Session filled from game JSON whose keys match field names, adding openid to XYBaseSession's
 * fields. It counts as valid only with a non-empty game ID and open ID. It also packs its
 * inherited fields into XYLoginInfo and XYUserInfo objects.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;
import android.text.TextUtils;

import com.tencent.grobot.biz.SessionsException;

/**
 * 游戏以 json 传入的会话参数, 键为字段名.
 */
public class XYSession extends XYBaseSession {
    protected String openid = "";

    public XYSession() {
        super();
    }

    protected XYSession(Parcel in) {
        super(in);
        // openid is read after the XYBaseSession fields, the same order writeToParcel uses;
        // GCloudSession appends its own field after this one.
        openid = in.readString();
    }

    public static XYSession parse(String params) throws SessionsException {
        return parse(params, new XYSession());
    }

    @Override
    public boolean checkValuePassed() {
        // The check fails when either value is null or empty. openid keeps its default "" when the
        // JSON has no openid key.
        return !TextUtils.isEmpty(gameId()) && !TextUtils.isEmpty(openid());
    }

    @Override
    public XYLoginInfo loginInfo() {
        return new XYLoginInfo(openid(), accessToken, loginType, appid);
    }

    @Override
    public String openid() {
        return openid;
    }

    @Override
    public XYUserInfo userInfo() {
        return new XYUserInfo(userName, headerUrlStr, roleId, partitionId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(openid);
    }

    public static final Creator<XYSession> CREATOR = new Creator<XYSession>() {
        @Override
        public XYSession createFromParcel(Parcel source) {
            return new XYSession(source);
        }

        @Override
        public XYSession[] newArray(int size) {
            return new XYSession[size];
        }
    };
}
