/*
 * Holds a session's per-user and per-game parameters, with read accessors, Parcel serialization
 * and a module identity derived from them. moduleId depends on oriented and keys both the cached
 * pack files and the stored url and md5 settings. moduleName returns the game id, which is used
 * when the session is opened and closed. Subclasses supply the open id and the login and user info
 * objects.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;

public abstract class XYBaseSession extends Session {
    protected String gameId = "";
    /**
     * The defaults apply only to a session built with the no-argument constructor; the Parcel
     * constructor overwrites every field.
     */
    protected String source = "xy_sdk";
    protected int systemId = 1;
    protected int areaId;
    protected int platId;
    protected int regionId = 1;
    protected String partitionId = "";
    protected String roleId = "";
    protected String sig = "";
    protected String appid = "";
    @Deprecated
    protected String msdkEncodeParam = "";
    protected String headerUrlStr = "";
    protected String userName = "";
    protected String question = "";
    protected int enc;
    protected int loginType;
    protected String accessToken = "";
    protected String gameCode = "";
    /**
     * A value of exactly 1 selects the debug report host and puts both pack loaders into debug
     * mode.
     */
    protected int debug = 0;
    protected int debugLog = 0;
    protected String ext = "";
    protected String scene = "";
    /**
     * Serialized like the other fields but not read anywhere in this class.
     */
    protected int msdkEnv = 0;
    protected String oriented = "";
    /**
     * Kept as an int so it can be written to the Parcel; tbsDisable() turns it into a boolean.
     */
    protected int tbsDisable = 0;

    public XYBaseSession() {
        super();
    }

    public String accessToken() {
        return this.accessToken;
    }

    public String appid() {
        return this.appid;
    }

    public int areaId() {
        return this.areaId;
    }

    public int debug() {
        return debug;
    }

    public int debugLog() {
        return debugLog;
    }

    public int enc() {
        return enc;
    }

    public String ext() {
        return ext;
    }

    public String gameCode() {
        return gameCode;
    }

    public String gameId() {
        return gameId;
    }
    public void gameId(String gameId) {
        this.gameId = gameId;
    }

    public String headerUrlStr() {
        return headerUrlStr;
    }

    public int loginType() {
        return this.loginType;
    }

    @Override
    public String moduleId(){
        // An empty oriented gives "GRobotSDK"; oriented "land" gives "GRobotSDK_land". That value
        // then names the preference keys, such as url_module_GRobotSDK_land, and the local pack
        // folder, so each orientation keeps its own cache.
        return TextUtils.isEmpty(oriented) ? "GRobotSDK" : "GRobotSDK_" + oriented;
    }

    @Override
    public String moduleName() {
        // close() and initNBCore receive this as the module name, so sessions for one game share
        // it regardless of orientation.
        return gameId();
    }

    public String msdkEncodeParam() {
        return this.msdkEncodeParam;
    }

    public int msdkEnv() {
        return msdkEnv;
    }

    public String oriented() {
        return oriented;
    }
    public void oriented(String oriented) {
        this.oriented = oriented;
    }

    /**
     * Each concrete session supplies the open id; show() and preload() require it to be non-empty,
     * and both pack loaders receive it.
     */
    public abstract String openid();

    public String partitionId() {
        return this.partitionId;
    }

    public int platId() {
        return this.platId;
    }

    public String question() {
        return this.question;
    }

    public int regionId() {
        return this.regionId;
    }

    public String roleId() {
        return this.roleId;
    }

    public String scene() {
        return scene;
    }

    public String sig() {
        return this.sig;
    }

    public String source() {
        return this.source;
    }

    public int systemId() {
        return this.systemId;
    }

    public boolean tbsDisable() {
        // Only exactly 1 counts as disabled; 0, 2 or any other value gives false.
        return this.tbsDisable == 1;
    }

    @Override
    public String toString() {
        // Covers every field except tbsDisable, then appends the superclass's text.
        return "XYBaseSession{" +
                "gameId='" + gameId + '\'' +
                ", source='" + source + '\'' +
                ", systemId=" + systemId +
                ", platId=" + platId +
                ", areaId=" + areaId +
                ", regionId=" + regionId +
                ", partitionId='" + partitionId + '\'' +
                ", roleId='" + roleId + '\'' +
                ", sig='" + sig + '\'' +
                ", appid='" + appid + '\'' +
                ", msdkEncodeParam='" + msdkEncodeParam + '\'' +
                ", headerUrlStr='" + headerUrlStr + '\'' +
                ", userName='" + userName + '\'' +
                ", question='" + question + '\'' +
                ", enc=" + enc +
                ", loginType=" + loginType +
                ", accessToken='" + accessToken + '\'' +
                ", gameCode='" + gameCode + '\'' +
                ", debug=" + debug +
                ", debugLog=" + debugLog +
                ", ext='" + ext + '\'' +
                ", scene='" + scene + '\'' +
                ", msdkEnv=" + msdkEnv +
                ", oriented='" + oriented + '\'' +
                "} " + super.toString();
    }

    public String userName() {
        return userName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields come first; the Parcel constructor calls super(in) before its own
        // reads to match.
        super.writeToParcel(dest, flags);
        dest.writeString(this.gameId);
        dest.writeString(this.source);
        dest.writeInt(this.systemId);
        dest.writeInt(this.platId);
        dest.writeInt(this.areaId);
        dest.writeInt(this.regionId);
        dest.writeString(this.partitionId);
        dest.writeString(this.roleId);
        dest.writeString(this.sig);
        dest.writeString(this.appid);
        dest.writeString(this.msdkEncodeParam);
        dest.writeString(this.headerUrlStr);
        dest.writeString(this.userName);
        dest.writeString(this.question);
        dest.writeInt(this.enc);
        dest.writeInt(this.loginType);
        dest.writeString(this.accessToken);
        dest.writeString(this.gameCode);
        dest.writeInt(this.debug);
        dest.writeInt(this.debugLog);
        dest.writeString(this.ext);
        dest.writeString(this.scene);
        dest.writeInt(this.msdkEnv);
        dest.writeString(this.oriented);
        // tbsDisable is written last, so a subclass that appends fields must read them after this
        // class's reads.
        dest.writeInt(this.tbsDisable);
    }

    /**
     * Reads must follow the exact order and types of writeToParcel, or every later field shifts.
     */
    public XYBaseSession(Parcel in) {
        // Must stay the first read, mirroring super.writeToParcel at the top of writeToParcel.
        super(in);
        this.gameId = in.readString();
        this.source = in.readString();
        this.systemId = in.readInt();
        this.platId = in.readInt();
        this.areaId = in.readInt();
        this.regionId = in.readInt();
        this.partitionId = in.readString();
        this.roleId = in.readString();
        this.sig = in.readString();
        this.appid = in.readString();
        this.msdkEncodeParam = in.readString();
        this.headerUrlStr = in.readString();
        this.userName = in.readString();
        this.question = in.readString();
        this.enc = in.readInt();
        this.loginType = in.readInt();
        this.accessToken = in.readString();
        this.gameCode = in.readString();
        this.debug = in.readInt();
        this.debugLog = in.readInt();
        this.ext = in.readString();
        this.scene = in.readString();
        this.msdkEnv = in.readInt();
        this.oriented = in.readString();
        this.tbsDisable = in.readInt();
    }

    /**
     * A subclass-supplied view of the login data.
     */
    public abstract XYLoginInfo loginInfo();

    /**
     * A subclass-supplied view of the user data.
     */
    public abstract XYUserInfo userInfo();
}
