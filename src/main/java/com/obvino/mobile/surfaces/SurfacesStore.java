package com.obvino.mobile.surfaces;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app-lock flag, kept across restarts, and the one reply held while the lock is on. The
 * held reply lives in memory only, for at most HELD_MS, until the app claims it after unlock.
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

    // All three are guarded by the class lock.
    private static Held held;
    private static Held claimed;
    private static boolean expired;

    private SurfacesStore() {}

    public static boolean appLockOn(Context context) {
        return prefs(context).getBoolean(KEY_APP_LOCK, false);
    }

    static void setAppLock(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_APP_LOCK, on).apply();
    }

    /** Holds the reply in place of any earlier one; returns its fresh nonce, or null. */
    public static synchronized String holdReply(String linkCode, String conversationId,
                                                String reply, long now) {
        if (conversationId == null || reply == null) return null;
        held = new Held(UUID.randomUUID().toString(), linkCode, conversationId, reply, now);
        expired = false;
        return held.nonce;
    }

    /** True when the nonce is the held reply's and it is still fresh; it is then ready to take. */
    public static synchronized boolean claimHeldReply(String nonce) {
        if (hasHeldExpired() || held == null || !held.nonce.equals(nonce)) return false;
        claimed = held;
        held = null;
        return true;
    }

    /** Whether a held reply ran out before it was claimed. */
    public static synchronized boolean hasHeldExpired() {
        if (held != null && System.currentTimeMillis() - held.heldAt > HELD_MS) {
            held = null;
            expired = true;
        }
        return expired;
    }

    /** The claimed reply, once; null when none. */
    static synchronized Held takeClaimed() {
        Held out = claimed;
        claimed = null;
        return out;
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
