package com.obvino.mobile.calls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.obvino.mobile.MainActivity;
import com.obvino.mobile.R;
import com.obvino.mobile.hop.HopForegroundService;
import com.obvino.mobile.surfaces.SurfacesPolicy;

/**
 * Builds the ongoing-call notification shown by the foreground service and
 * keeps the latest call state it is drawn from.
 */
public final class OngoingCallNotifier {
    public static final String CHANNEL_ID = "obvino_hop_call";
    /** The ongoing-call notification, posted by HopForegroundService and refreshed by update. */
    public static final int NOTIFICATION_ID = 4012;

    /**
     * Written by update and clear under the class lock and read by build, possibly on different
     * threads; readers copy it into a local once so they work from a single snapshot.
     */
    private static volatile State latest;

    private OngoingCallNotifier() {}

    /**
     * Immutable snapshot: a change is made by storing a new State, never by editing fields.
     */
    public static final class State {
        public final String sessionId;
        public final String state;
        public final String title;
        public final boolean muted;
        public final boolean video;
        public final long startedAt;

        public State(String sessionId, String state, String title, boolean muted, boolean video, long startedAt) {
            this.sessionId = sessionId;
            this.state = state;
            // The title is normalised once here, so build() uses it as is.
            this.title = SurfacesPolicy.callTitle(title);
            this.muted = muted;
            this.video = video;
            this.startedAt = startedAt;
        }
    }

    /**
     * Stores the newest call state and refreshes the notification only while
     * the foreground service is running.
     */
    public static void update(Context context, State state) {
        // Stored even when the service is not running, so a later build() starts from the newest
        // state.
        synchronized (OngoingCallNotifier.class) {
            latest = state;
        }
        if (!HopForegroundService.isRunning()) {
            return;
        }
        try {
            NotificationManagerCompat.from(context.getApplicationContext())
                    .notify(NOTIFICATION_ID, build(context.getApplicationContext()));
        } catch (SecurityException ignored) {
            // Notification permission not granted.
        }
    }

    /** Forgets the stored state if it belongs to the given session, or in any case when null. */
    public static synchronized void clear(String sessionId) {
        State current = latest;
        if (current != null && (sessionId == null || sessionId.equals(current.sessionId))) {
            latest = null;
        }
    }

    public static Notification build(Context context) {
        ensureChannel(context);
        State state = latest;
        String title = state == null ? "ObviNo call" : state.title;
        String body = state == null
                ? "Tap to return to the call"
                : SurfacesPolicy.callSubtitle(state.state, state.muted, state.video);
        String sessionId = state == null ? null : state.sessionId;

        // The title doubles as the caller name shown by CallStyle.
        Person caller = new Person.Builder().setName(title).setImportant(true).build();

        // Lock-screen copy without the caller's identity.
        NotificationCompat.Builder publicCopy = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("ObviNo call")
                .setContentText("Tap to return to the call");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicCopy.build())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(returnIntent(context));

        // setWhen takes wall-clock milliseconds, so startedAt must be on that clock; 0 or less
        // means no known start and no timer.
        if (state != null && state.startedAt > 0 && "active".equals(state.state)) {
            // Show a running call timer only while the call is active.
            builder.setUsesChronometer(true)
                    .setWhen(state.startedAt);
        }

        if (sessionId != null) {
            // End and mute/unmute are handled by CallControlReceiver.
            builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(
                    caller, control(context, "end", sessionId, 1)));
            // The label and the control flip together: while muted the button sends "unmute".
            builder.addAction(0, SurfacesPolicy.muteLabel(state.muted),
                    control(context, state.muted ? "unmute" : "mute", sessionId, 2));
        } else {
            builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, returnIntent(context)));
        }

        return builder.build();
    }

    private static PendingIntent returnIntent(Context context) {
        // One fixed request code; the intent carries no extras, so every caller gets the same
        // pending intent.
        return PendingIntent.getActivity(
                context,
                0x4C01,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent control(Context context, String control, String sessionId, int requestOffset) {
        return PendingIntent.getBroadcast(
                context,
                0x4C10 + requestOffset,
                new Intent(context, CallControlReceiver.class)
                        .setAction("com.obvino.mobile.CALL_CONTROL")
                        .putExtra("control", control)
                        .putExtra("sessionId", sessionId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Hop calls", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Active CHATTA Hop voice/video calls");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }
}
