/*
 * Posts and cancels the incoming-call notification for a call data bundle. show first makes sure
 * the high-importance "obvino_calls" channel exists. It then derives one notification id from the
 * bundle's sessionId and uses it as the base request code for three PendingIntents: the ring
 * screen (IncomingCallActivity), answer (MainActivity) and decline (a broadcast to
 * CallActionReceiver). Each of them carries the bundle under "callData". cancel recomputes the
 * same id from a sessionId, so a notification can only be removed with the sessionId it was shown
 * for. canUseFullScreen reports whether the system still allows full-screen intents.
 */
package com.obvino.mobile.calls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.obvino.mobile.MainActivity;
import com.obvino.mobile.R;

/**
 * Shows the incoming-call notification: a CallStyle notification with a
 * full-screen ring screen, on a high-priority vibrating channel with the
 * default ringtone.
 *
 * The 30-second timeout removes the ringing notification even if no other
 * cleanup happens.
 */
public final class IncomingCallNotifier {
    private IncomingCallNotifier() {}

    public static void show(Context context, Bundle data) {
        // The application context is used for the channel, the PendingIntents and the notification
        // manager, rather than whatever context the caller passed in.
        Context app = context.getApplicationContext();
        ensureChannel(app);

        // This id is both the notification id and the base for the request codes. For example, if
        // it is 100, decline uses 100, answer uses 101 and the ring screen uses 102, while the
        // notification is posted as 100.
        int id = CallActions.notificationId(data.getString("sessionId"));
        // Index 0 becomes the notification title and index 1 its text. The raw invitedByName is
        // passed here, while the Person below gets it through CallPolicy.callerName.
        String[] copy = CallPolicy.copy(
                data.getString("invitedByName"),
                data.getString("participantCount"));

        Person caller = new Person.Builder()
                .setName(CallPolicy.callerName(data.getString("invitedByName")))
                .setImportant(true)
                .build();

        // The ring screen is both the tap target and the full-screen intent.
        PendingIntent ringScreen = ringScreenIntent(app, data, id);

        // Because the notification is ongoing and does not auto-cancel, a tap cannot dismiss it.
        // It stays until cancel is called or the 30000 ms (30 s) timeout removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "obvino_calls")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(copy[0])
                .setContentText(copy[1])
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(30000L)
                .setContentIntent(ringScreen)
                .setFullScreenIntent(ringScreen, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                        caller,
                        declineIntent(app, data, id),
                        answerPending(app, data, id + 1)));

        Notification notification = builder.build();
        // FLAG_INSISTENT keeps the channel's ringing sound looping until the
        // call is answered or dismissed.
        notification.flags |= Notification.FLAG_INSISTENT;
        // Without notification permission, notify throws and show returns without posting
        // anything.
        try {
            NotificationManagerCompat.from(app).notify(id, notification);
        } catch (SecurityException ignored) {
            // Notification permission not granted.
        }
    }

    public static void cancel(Context context, String sessionId) {
        // A null sessionId leaves any posted notification in place.
        if (sessionId == null) {
            return;
        }
        NotificationManagerCompat.from(context.getApplicationContext())
                .cancel(CallActions.notificationId(sessionId));
    }

    /**
     * Shared by the ring screen and the answer action. NEW_TASK is required because it is started
     * from non-activity contexts. SINGLE_TOP delivers the intent to an existing top MainActivity
     * instead of stacking a new one.
     */
    static Intent answerIntent(Context context, Bundle data) {
        return new Intent(context, MainActivity.class)
                .setAction(CallActions.ANSWER)
                .putExtra("callData", data)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The caller chooses the request code; show passes id + 1. FLAG_UPDATE_CURRENT replaces the
     * extras of a matching earlier PendingIntent with this bundle.
     */
    static PendingIntent answerPending(Context context, Bundle data, int id) {
        return PendingIntent.getActivity(
                context, id, answerIntent(context, data),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * NO_USER_ACTION marks the launch as system-initiated, so the activity in front does not get a
     * user-leave hint when the ring screen appears.
     */
    private static PendingIntent ringScreenIntent(Context context, Bundle data, int id) {
        return PendingIntent.getActivity(
                context, id + 2,
                new Intent(context, IncomingCallActivity.class)
                        .putExtra("callData", data)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent declineIntent(Context context, Bundle data, int id) {
        return PendingIntent.getBroadcast(
                context, id,
                new Intent(context, CallActionReceiver.class)
                        .setAction(CallActions.DECLINE)
                        .putExtra("callData", data),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Before Android 14 full-screen intents are always allowed. From Android 14 the user can
     * revoke them, so the manager is asked.
     */
    public static boolean canUseFullScreen(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Sound, importance and vibration can't be changed by the app after the channel exists, so
        // edits to the values below only reach devices where the channel is created fresh.
        if (manager == null || manager.getNotificationChannel("obvino_calls") != null) {
            // Once created, the channel (and user overrides) is left alone.
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                "obvino_calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Ringing HopNow and HopCircle calls");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The ringtone usage makes the sound play at ringtone volume rather than notification
        // volume.
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        manager.createNotificationChannel(channel);
    }
}
