package com.tencent.grobot.pack;

public interface PackListener {
    /**
     * @param ret 0 为成功, 此时 packageInfo 有效.
     * @param force 是否强制更新.
     */
    void onReceivePackInfo(IPackLoader packLoader, int ret, PackageInfo packageInfo, boolean force);
}
