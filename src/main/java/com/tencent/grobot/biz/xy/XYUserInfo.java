/*
 * Immutable holder for a session's user name, header URL string, role ID and partition ID, built
 * by XYSession.userInfo.
 */
package com.tencent.grobot.biz.xy;

/**
 * 会话的用户信息.
 */
public class XYUserInfo {
    public final String userName;
    public final String headerUrlStr;
    public final String roleId;
    public final String partitionId;

    public XYUserInfo(String userName, String headerUrlStr, String roleId, String partitionId) {
        this.userName = userName;
        this.headerUrlStr = headerUrlStr;
        this.roleId = roleId;
        this.partitionId = partitionId;
    }
}
