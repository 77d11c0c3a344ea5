package com.obvino.mobile.surfaces;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app-lock flag, kept across restarts, and the replies held while the lock is on, one per
 * conversation. A held reply lives in memory only, for at most HELD_MS, until the app claims it
 * after unlock.
 */
public final class SurfacesStore {

    /** How long a held reply may wait to be claimed. */
    static final long HELD_MS = 10 * 60 * 1000L;

    private static final String PREFS = "obvino_surfaces";
    private static final String KEY_APP_LOCK = "appLock";

    /** A held reply; after a claim it waits for the web client to take it. */
    static final class Held {
        final String nonce;
        final String linkCode;
        final String conversationId;
        final String text;
        final long heldAt;

        Held(String nonce, String linkCode, String conversationId, String text, long heldAt) {
            this.nonce = nonce;
            this.linkCode = linkCode;
            this.conversationId = conversationId;
            this.text = text;
            this.heldAt = heldAt;
        }
    }

    // All three are guarded by the class lock. Held replies are keyed by conversation id; claimed
    // ones wait, oldest first, for the web client to take them.
    private static final Map<String, Held> held = new HashMap<>();
    private static final ArrayDeque<Held> claimed = new ArrayDeque<>();
    private static boolean expired;

    private SurfacesStore() {}

    public static boolean appLockOn(Context context) {
        return prefs(context).getBoolean(KEY_APP_LOCK, false);
    }

    static void setAppLock(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_APP_LOCK, on).apply();
    }

    /**
     * Holds the reply in place of any earlier one of its conversation; returns its fresh nonce, or
     * null.
     */
    public static synchronized String holdReply(String linkCode, String conversationId,
                                                String reply, long now) {
        if (conversationId == null || reply == null) return null;
        Held fresh = new Held(UUID.randomUUID().toString(), linkCode, conversationId, reply, now);
        held.put(conversationId, fresh);
        return fresh.nonce;
    }

    /** True when the nonce is a held reply's and it is still fresh; it is then ready to take. */
    public static synchronized boolean claimHeldReply(String nonce) {
        hasHeldExpired();
        for (Held one : held.values()) {
            if (one.nonce.equals(nonce)) {
                claimed.add(held.remove(one.conversationId));
                return true;
            }
        }
        return false;
    }

    /** Whether a held reply ran out before it was claimed. */
    public static synchronized boolean hasHeldExpired() {
        long now = System.currentTimeMillis();
        if (held.values().removeIf(one -> now - one.heldAt > HELD_MS)) expired = true;
        return expired;
    }

    /** The oldest claimed reply, once; null when none. */
    static synchronized Held takeClaimed() {
        return claimed.poll();
    }

    /** Whether a held reply expired, once. */
    static synchronized boolean takeExpired() {
        boolean out = hasHeldExpired();
        expired = false;
        return out;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
