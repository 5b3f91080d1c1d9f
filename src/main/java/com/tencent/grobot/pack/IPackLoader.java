package com.tencent.grobot.pack;

/**
 * 拉取动态资源包信息, 结果经 PackListener 返回.
 */
public interface IPackLoader {
    void request();

    void listener(PackListener listener);
}
