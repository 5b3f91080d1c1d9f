/*
 * Lazy singleton registry of services keyed by class simple name. The nested Holder class creates
 * the instance on the first getInstance call. Only a VoiceService is registered, under
 * "VoiceService".
 */
package com.tencent.grobot.core;

import com.tencent.grobot.voice.VoiceService;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务管理, 按类的简单名查找已注册的服务.
 */
public final class GRobotManager {
    private final Map<String, Object> services = new HashMap<>();

    private GRobotManager() {
        services.put(VoiceService.class.getSimpleName(), new VoiceService());
    }

    private static final class Holder {
        static final GRobotManager INSTANCE = new GRobotManager();
    }

    public static GRobotManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * An unknown name gives null.
     */
    public Object getServices(String name) {
        return services.get(name);
    }
}
