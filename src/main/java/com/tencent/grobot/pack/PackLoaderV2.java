/*
 * Same pack-info request as PackLoaderV1, sent to the v2 endpoint; only path() differs.
 */
package com.tencent.grobot.pack;

/**
 * 新版拉图器: 资源包名带屏幕方向.
 */
public class PackLoaderV2 extends PackLoaderV1 {
    public PackLoaderV2(String name, String openid, boolean debug) {
        super(name, openid, debug);
    }

    @Override
    protected String path() {
        return "/native/sdk/pack/v2";
    }
}
