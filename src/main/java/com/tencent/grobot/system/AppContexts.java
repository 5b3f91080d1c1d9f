/*
 * Keeps one weakly held Android Context per integer slot in a process-wide singleton, so a
 * registered context can still be garbage collected; callers put a context under a TYPE_ constant
 * and look it up later.
 */
package com.tencent.grobot.system;

import android.content.Context;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class AppContexts {
    public static final int TYPE_HOST = 0;
    public static final int TYPE_APP = 1;
    public static final int TYPE_CORE = 2;

    /**
     * Keys are the TYPE_ constants; put on a slot that is already filled replaces the old
     * reference.
     */
    private final SparseArray<WeakReference<Context>> ctxs = new SparseArray<WeakReference<Context>>();

    private AppContexts() {
    }

    private static final class Holder {
        static final AppContexts INSTANCE = new AppContexts();
    }

    public static void cleanup() {
        Holder.INSTANCE.ctxs.clear();
    }

    public static void delete(final int type) {
        Holder.INSTANCE.ctxs.remove(type);
    }

    public static Context get(final int type) {
        final WeakReference<Context> ctx = Holder.INSTANCE.ctxs.get(type);
        // Null when the slot was never set, was deleted, or its context has been collected.
        return ctx == null ? null : ctx.get();
    }

    /**
     * Tries the host slot, then the app slot, then UnityPlayer.currentActivity; hostActivity skips
     * the app slot.
     */
    public static Context host() {
        Context ctx = get(AppContexts.TYPE_HOST);
        if (ctx != null)
            return ctx;
        ctx = get(AppContexts.TYPE_APP);
        if (ctx != null)
            return ctx;
        return UnityPlayer.currentActivity;
    }

    public static Context hostActivity() {
        Context ctx = get(AppContexts.TYPE_HOST);
        if (ctx != null)
            return ctx;
        return UnityPlayer.currentActivity;
    }

    public static void put(final int type, final Context ctx) {
        Holder.INSTANCE.ctxs.put(type, new WeakReference<>(ctx));
    }
}
