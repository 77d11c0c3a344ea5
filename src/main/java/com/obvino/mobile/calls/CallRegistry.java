package com.obvino.mobile.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of ringing calls: each session's Telecom connection, the ring screen on show, and the
 * sessions declined or cancelled. Answer, decline and a remote cancel each stop the ringing
 * everywhere.
 */
public final class CallRegistry {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    /** Declined or cancelled sessions, so a late ring screen closes itself. */
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();
    private static volatile WeakReference<Activity> ringScreen = new WeakReference<>(null);

    private CallRegistry() {}

    /** The ringing connection CallConnectionService made for the session. */
    static void ringing(String sessionId, Connection connection) {
        if (sessionId != null) {
            CONNECTIONS.put(sessionId, connection);
        }
    }

    public static void setRingScreen(Activity activity) {
        ringScreen = new WeakReference<>(activity);
    }

    public static boolean wasCancelled(String sessionId) {
        return sessionId != null && CANCELLED.contains(sessionId);
    }

    /** The web client takes the call from here; Telecom's ringing connection ends. */
    public static void answer(Context context, String sessionId) {
        stop(context, sessionId, null, DisconnectCause.LOCAL);
    }

    /**
     * Rejects the session (connection: Telecom's, or null) and records the decline for the web
     * client, which tells the server.
     */
    public static void decline(Context context, Bundle data, Connection connection) {
        String sessionId = data.getString("sessionId");
        end(context, sessionId, connection, DisconnectCause.REJECTED);
        CallActions.record(context, new Intent(CallActions.DECLINE).putExtra("callData", data));
    }

    /** The caller hung up before the call was answered. */
    static void cancel(Context context, String sessionId) {
        end(context, sessionId, null, DisconnectCause.MISSED);
    }

    private static void end(Context context, String sessionId, Connection connection, int cause) {
        if (sessionId != null) {
            CANCELLED.add(sessionId);
        }
        stop(context, sessionId, connection, cause);
    }

    private static void stop(Context context, String sessionId, Connection connection, int cause) {
        IncomingCallNotifier.cancel(context, sessionId);
        Activity screen = ringScreen.get();
        if (screen instanceof IncomingCallActivity
                && Objects.equals(sessionId, ((IncomingCallActivity) screen).sessionId())) {
            screen.runOnUiThread(screen::finish);
        }
        Connection registered = sessionId == null ? null : CONNECTIONS.remove(sessionId);
        Connection ringing = connection != null ? connection : registered;
        if (ringing != null) {
            ringing.setDisconnected(new DisconnectCause(cause));
            ringing.destroy();
        }
    }
}
