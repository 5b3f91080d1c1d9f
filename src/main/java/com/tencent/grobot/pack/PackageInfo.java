/*
 * Pack metadata filled by PackLoaderV1. Equality uses only fileName and urlMD5, and hashCode joins
 * the same two fields, keeping it consistent with equals.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

/**
 * 资源包信息. 包文件以其下载地址的 md5 命名, 所以 fileName 与 urlMD5 相同即为同一个包.
 */
public class PackageInfo {
    public String downloadUrl;
    public String fileMD5;
    public String versionNo;
    public String fileName;
    public String urlMD5;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PackageInfo)) {
            return false;
        }
        PackageInfo other = (PackageInfo) o;
        return TextUtils.equals(fileName, other.fileName) && TextUtils.equals(urlMD5, other.urlMD5);
    }

    @Override
    public int hashCode() {
        // A null field hashes as the text "null", consistent with TextUtils.equals treating two
        // nulls as equal.
        return (fileName + "/" + urlMD5).hashCode();
    }
}
