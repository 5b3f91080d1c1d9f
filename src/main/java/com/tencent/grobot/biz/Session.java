/*
 * Base of the session parameters: download address, checksum and two display switches. parse fills
 * them from JSON by reflection, and they travel between components as a Parcelable. Subclasses add
 * fields. Each subclass must read its extra fields in its Parcel constructor after super and write
 * them in writeToParcel after super, in the same order, because the base reads and writes url,
 * md5, newActivity and debugNB first.
 */
package com.tencent.grobot.biz;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 一次会话: 动态资源包的地址与校验码, 以及展示方式.
 */
public abstract class Session implements Parcelable {
    protected String url = "";
    protected String md5 = "";
    /**
     * 在 CoreActivity 中展示, 否则展示在宿主窗口中.
     */
    protected boolean newActivity;
    /**
     * NB 调试模式, 不请求远端资源包信息.
     */
    protected boolean debugNB;

    public Session() {
    }

    protected Session(Parcel in) {
        url = in.readString();
        md5 = in.readString();
        // Booleans travel as ints, with 1 meaning true, matching writeToParcel.
        newActivity = in.readInt() == 1;
        debugNB = in.readInt() == 1;
    }

    /**
     * 以字段名为键读取 json 参数, 填入 session 及其父类中同名的字段.
     */
    protected static <T extends Session> T parse(String params, T session) throws SessionsException {
        try {
            JSONObject json = new JSONObject(params);
            // The walk goes from the runtime class up to, but not including, Object, so fields
            // declared in the base and in every intermediate class are filled. A field that shares
            // its name with a parent field is set in both classes.
            for (Class<?> c = session.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // JSON keys without a matching field are ignored, and fields without a key
                    // keep their defaults. Only int, boolean and String fields are set; fields of
                    // other types are skipped even when the key exists.
                    if (!json.has(f.getName()) || Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.getType() == int.class) {
                        // getInt and getBoolean throw JSONException when a value cannot be
                        // coerced, e.g. {"newActivity":"yes"}. That becomes a SessionsException
                        // carrying the raw params in its message.
                        f.setInt(session, json.getInt(f.getName()));
                    } else if (f.getType() == boolean.class) {
                        f.setBoolean(session, json.getBoolean(f.getName()));
                    } else if (f.getType() == String.class) {
                        f.set(session, json.getString(f.getName()));
                    }
                }
            }
            return session;
        } catch (JSONException | IllegalAccessException e) {
            throw new SessionsException("bad params: " + params, e);
        }
    }

    public abstract boolean checkValuePassed();

    public boolean debugNB() {
        return debugNB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isNewActivity() {
        return newActivity;
    }

    public String md5() {
        return md5;
    }

    public void md5(String md5) {
        this.md5 = md5;
    }

    public abstract String moduleId();

    public abstract String moduleName();

    @Override
    public String toString() {
        return "Session{url='" + url + "', md5='" + md5 + "', newActivity=" + newActivity + ", debugNB=" + debugNB + "}";
    }

    public String url() {
        return url;
    }

    public void url(String url) {
        this.url = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeInt(newActivity ? 1 : 0);
        dest.writeInt(debugNB ? 1 : 0);
    }
}
