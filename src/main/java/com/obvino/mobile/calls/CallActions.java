package com.obvino.mobile.calls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvino.mobile.hop.HopBridgePlugin;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The call actions (answer, decline) taken outside the web client, kept pending until the web
 * client takes them through HopBridge.
 */
public final class CallActions {
    static final String ANSWER = "com.obvino.mobile.CALL_ANSWER";
    static final String DECLINE = "com.obvino.mobile.CALL_DECLINE";

    /** Only the newest action is kept; taking it clears it. */
    private static final AtomicReference<Bundle> PENDING = new AtomicReference<>();

    private CallActions() {}

    /** Keeps the intent's call action pending and tells a live web client; false for any other intent. */
    public static boolean record(Context context, Intent intent) {
        String action = actionOf(intent);
        if (action == null) {
            return false;
        }
        Bundle pending = new Bundle();
        pending.putString("action", action);
        pending.putBundle("callData", dataOf(intent));
        PENDING.set(pending);
        HopBridgePlugin.pokeCallAction();
        return true;
    }

    /** The pending action ("action", "callData") once, or null. */
    public static Bundle takePending() {
        return PENDING.getAndSet(null);
    }

    public static Bundle dataOf(Intent intent) {
        return intent == null ? null : intent.getBundleExtra("callData");
    }

    public static String actionOf(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ANSWER.equals(action)) {
            return "answer";
        }
        return DECLINE.equals(action) ? "decline" : null;
    }

    /**
     * A stable id per session under its own high half (0x4C43...), apart from the chat (0x4C4D...,
     * 0x4C53...) and ongoing-call (4012) ids. Ids step by four, so id + 1 and id + 2, the
     * notification's pending-intent request codes, never meet another session's.
     */
    public static int notificationId(String sessionId) {
        return 0x4C430000 | (((sessionId == null ? 0 : sessionId.hashCode()) & 0x3FFF) << 2);
    }
}
