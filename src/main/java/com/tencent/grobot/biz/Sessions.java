package com.tencent.grobot.biz;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessions kept by name for the whole process, such as "current_session".
 */
public final class Sessions {
    private static final ConcurrentHashMap<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private Sessions() {
    }

    public static Session get(String name) {
        return SESSIONS.get(name);
    }

    public static void put(String name, Session session) {
        SESSIONS.put(name, session);
    }
}
