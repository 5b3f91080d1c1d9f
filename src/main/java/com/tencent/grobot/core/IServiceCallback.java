package com.tencent.grobot.core;

/**
 * 服务结果回调, code 0 为成功.
 */
public interface IServiceCallback {
    void onResult(int code, String result);
}
