/*
 * Immutable holder for a session's login fields, built by XYSession.loginInfo from the open ID,
 * access token, login type and app ID.
 */
package com.tencent.grobot.biz.xy;

/**
 * 会话的登录信息.
 */
public class XYLoginInfo {
    public final String openid;
    public final String accessToken;
    public final int loginType;
    public final String appid;

    public XYLoginInfo(String openid, String accessToken, int loginType, String appid) {
        this.openid = openid;
        this.accessToken = accessToken;
        this.loginType = loginType;
        this.appid = appid;
    }
}
