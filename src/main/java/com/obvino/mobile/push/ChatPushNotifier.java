/*
 * Turns chat push data into Android conversation notifications and updates them as direct replies
 * are sent, fail or are held. show and the two reply callbacks each work from a Bundle of the push
 * fields. They rebuild the conversation's MessagingStyle from the notification already in the
 * tray, append one message, and repost it under a per-conversation id, so the thread grows in
 * place. post also refreshes one group summary per groupKey, and it attaches a reply action only
 * when the caller passes replyable; every caller gates that on canReply, which needs a live token
 * and an accepted reply URL. The reply action hands the whole Bundle, token included, to
 * ChatReplyReceiver, which reports back through onReplyResult or onReplyHeld.
 */
package com.obvino.mobile.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.obvino.mobile.MainActivity;
import com.obvino.mobile.R;
import com.obvino.mobile.surfaces.SurfacesStore;

import java.util.Map;

/**
 * Shapes a chat push into a conversation notification: one live
 * MessagingStyle thread per conversation, grouped per link, with a
 * direct-reply action.
 */
public final class ChatPushNotifier {

    /**
     * Outcome of one reply attempt: SENT keeps the thread replyable, while EXPIRED and FAILED only
     * change the suffix onReplyResult appends to the echoed text.
     */
    public enum ReplyState { SENT, EXPIRED, FAILED }

    public static final String CHANNEL_ID = "obvino_messages";
    public static final String ACTION_REPLY = "com.obvino.mobile.CHAT_REPLY";
    public static final String ACTION_HELD_REPLY = "com.obvino.mobile.HELD_REPLY";
    public static final String EXTRA_DATA = "chatData";
    public static final String EXTRA_HELD_NONCE = "heldNonce";
    /**
     * RemoteInput result key; ChatReplyReceiver reads the typed text back under this same key.
     */
    public static final String KEY_REPLY = "chatta_reply_text";
    /**
     * Upper bound in UTF-16 chars; ChatReplyReceiver truncates longer replies to this length
     * before holding or sending them.
     */
    public static final int MAX_REPLY = 4000;

    /**
     * isAllowedReplyUrl requires the reply URL's path to equal this exactly; a trailing slash or
     * query-free variant with extra segments is rejected.
     */
    private static final String REPLY_PATH = "/api/v1/chats/push-reply";
    private static final String ALLOWED_DOMAIN = "obvino.com";

    private ChatPushNotifier() {}

    /**
     * A push counts as chat only with kind exactly "chat" and a conversationId that is not blank;
     * a null map returns false instead of throwing.
     */
    public static boolean isChatPush(Map<String, String> data) {
        return data != null
                && "chat".equals(data.get("kind"))
                && notEmpty(data.get("conversationId"));
    }

    /**
     * Keeps the fixed high half and ORs in the low 16 bits of the id's hash, so every conversation
     * id lands in 0x4C4D0000..0x4C4DFFFF and a null id gives 0x4C4D0000. Two ids whose hashes
     * share those low bits map to the same notification.
     */
    public static int notificationId(String conversationId) {
        return 0x4C4D0000
                | ((conversationId == null ? 0 : conversationId.hashCode()) & 0xFFFF);
    }

    /**
     * Same scheme as notificationId but with a different high half, so summary ids never equal
     * conversation ids; a null group key gives 0x4C530000.
     */
    private static int summaryId(String groupKey) {
        return 0x4C530000
                | ((groupKey == null ? 0 : groupKey.hashCode()) & 0xFFFF);
    }

    public static void show(Context context, Map<String, String> raw) {
        Bundle data = toBundle(raw);
        int id = notificationId(data.getString("conversationId"));
        // Fetching the tray's style first makes the new message append to earlier ones instead of
        // replacing the thread.
        NotificationCompat.MessagingStyle style = existingStyle(context, id);
        Person sender = new Person.Builder()
                .setName(orDefault(data.getString("senderName"), "Someone"))
                .setKey(data.getString("senderId"))
                .build();
        style.addMessage(orDefault(data.getString("preview"), "New message"),
                System.currentTimeMillis(), sender);
        // exportToSystem is false here, so setOnlyAlertOnce stays off and each incoming message
        // alerts again.
        post(context, data, style, canReply(context, data), false);
    }

    /**
     * Echoes the user's own reply into the thread, then reposts; only a SENT state that still
     * passes canReply keeps the reply action.
     */
    public static void onReplyResult(Context context, Bundle data,
                                     String reply, ReplyState state) {
        int id = notificationId(data.getString("conversationId"));
        NotificationCompat.MessagingStyle style = existingStyle(context, id);
        String echo = reply;
        // For example "ok" with EXPIRED becomes "ok (not sent: reply expired. Tap to open the
        // chat.)"; SENT leaves the text unchanged.
        if (state != ReplyState.SENT) {
            echo += state == ReplyState.EXPIRED
                    ? " (not sent: reply expired. Tap to open the chat.)"
                    : " (not sent. Tap to open the chat.)";
        }
        // A null sender makes MessagingStyle attribute the message to the style's own user, the
        // "You" person.
        style.addMessage(echo, System.currentTimeMillis(), (Person) null);
        // Passing true turns on setOnlyAlertOnce, so updating the thread with the user's own reply
        // does not sound or vibrate again.
        post(context, data, style, state == ReplyState.SENT && canReply(context, data), true);
    }

    /** Stores the reply for review after unlock and points the thread at it. */
    public static void onReplyHeld(Context context, Bundle data, String reply) {
        String nonce = SurfacesStore.holdReply(data.getString("linkCode"),
                data.getString("conversationId"), reply, System.currentTimeMillis());
        // holdReply returning null leaves the notification untouched.
        if (nonce == null) return;

        int id = notificationId(data.getString("conversationId"));
        NotificationCompat.MessagingStyle style = existingStyle(context, id);
        style.addMessage("Your reply is waiting. Tap to unlock ObviNo and review it.",
                System.currentTimeMillis(), (Person) null);
        // The tap intent carries only the nonce, not the push data, so no reply token reaches the
        // activity on this path.
        Intent review = new Intent(context, MainActivity.class)
                .setAction(ACTION_HELD_REPLY)
                .putExtra(EXTRA_HELD_NONCE, nonce)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the conversation's notification id as request code keeps this PendingIntent
        // distinct per conversation; FLAG_UPDATE_CURRENT swaps in the newest nonce.
        PendingIntent open = PendingIntent.getActivity(context, id, review,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        ensureChannel(context);
        // Built without a reply action, so the held thread cannot send a second reply from the
        // tray, and no group summary is reposted here.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setStyle(style)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setGroup(orDefault(data.getString("groupKey"), "link:_"))
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(open);
        if (notEmpty(data.getString("linkName"))) builder.setSubText(data.getString("linkName"));
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException ignored) {
            // notifications not permitted
        }
    }

    private static void post(Context context, Bundle data,
                             NotificationCompat.MessagingStyle style,
                             boolean replyable, boolean exportToSystem) {
        ensureChannel(context);
        String conversationId = data.getString("conversationId");
        String groupKey = orDefault(data.getString("groupKey"), "link:_");
        String linkName = data.getString("linkName");
        int id = notificationId(conversationId);

        // setOnlyAlertOnce follows exportToSystem: false for incoming messages so they alert, true
        // for reply echoes so they update silently.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setStyle(style)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setGroup(groupKey)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(exportToSystem)
                        .setContentIntent(openIntent(context, data, id));
        if (notEmpty(linkName)) builder.setSubText(linkName);
        // The reply action is present only when the caller decided the token and URL are still
        // usable.
        if (replyable) builder.addAction(replyAction(context, data, id));

        // The summary groups all threads of one groupKey; GROUP_ALERT_CHILDREN lets only the child
        // notifications make sound.
        NotificationCompat.Builder summary =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(orDefault(linkName, "ObviNo"))
                        .setContentText(orDefault(data.getString("title"), "New messages"))
                        .setStyle(new NotificationCompat.InboxStyle()
                                .setSummaryText(orDefault(linkName, "ObviNo")))
                        .setGroup(groupKey)
                        .setGroupSummary(true)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setAutoCancel(true)
                        .setContentIntent(openIntent(context, data, summaryId(groupKey)));
        // The child is posted before the summary; if notification permission is missing, both
        // posts are silently skipped.
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.notify(id, builder.build());
            manager.notify(summaryId(groupKey), summary.build());
        } catch (SecurityException ignored) {
            // notifications not permitted
        }
    }

    /** Rebuild the thread from history already shown in this tray. */
    private static NotificationCompat.MessagingStyle existingStyle(Context context, int id) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // getActiveNotifications lists only this app's notifications, so matching on id alone
            // finds this conversation's thread.
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getId() == id) {
                    NotificationCompat.MessagingStyle extracted =
                            NotificationCompat.MessagingStyle
                                    .extractMessagingStyleFromNotification(active.getNotification());
                    if (extracted != null) return extracted;
                }
            }
        }
        // Fallback when the thread is not showing or has no messaging style: a fresh thread whose
        // own user is named "You".
        return new NotificationCompat.MessagingStyle(
                new Person.Builder().setName("You").build());
    }

    /**
     * Builds the tap intent that relaunches MainActivity with the push fields as string extras.
     */
    private static PendingIntent openIntent(Context context, Bundle data, int id) {
        Intent launch = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every key starting with "reply" is skipped, which drops replyToken, replyUrl and
        // replyExpiresAt from the launch intent.
        for (String key : data.keySet()) {
            if (key.startsWith("reply")) continue; // never leak a reply token anywhere
            launch.putExtra(key, data.getString(key));
        }
        // Set after the copy loop, so it overrides any google.message_id that came in the push
        // data.
        launch.putExtra("google.message_id", "chat-" + data.getString("conversationId"));
        return PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the inline reply action whose broadcast carries the full data Bundle, token included,
     * to ChatReplyReceiver.
     */
    private static NotificationCompat.Action replyAction(Context context, Bundle data, int id) {
        RemoteInput input = new RemoteInput.Builder(KEY_REPLY).setLabel("Reply").build();
        Intent receiver = new Intent(context, ChatReplyReceiver.class)
                .setAction(ACTION_REPLY)
                .putExtra(EXTRA_DATA, data);
        // From Android 12 on the PendingIntent must be explicitly mutable so the system can fill
        // in the RemoteInput text.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent intent = PendingIntent.getBroadcast(context, id, receiver, flags);
        // setAuthenticationRequired asks the system for a device unlock before the reply broadcast
        // fires; setShowsUserInterface(false) keeps the app from opening.
        return new NotificationCompat.Action.Builder(0, "Reply", intent)
                .addRemoteInput(input)
                .setAllowGeneratedReplies(false)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .setAuthenticationRequired(true)
                .build();
    }

    /**
     * Checks run in order: token present, not expired, then URL allowed; ChatReplyReceiver calls
     * this again right before sending.
     */
    static boolean canReply(Context context, Bundle data) {
        if (!notEmpty(data.getString("replyToken"))) return false;
        long expiresAt = parseLong(data.getString("replyExpiresAt"));
        // A missing or unparseable expiry parses to 0 and counts as no expiry, so "abc" or absent
        // still allows a reply.
        if (expiresAt > 0 && expiresAt < System.currentTimeMillis()) return false;
        return isAllowedReplyUrl(context, data.getString("replyUrl"));
    }

    /**
     * The path must equal REPLY_PATH exactly. Otherwise only https to obvino.com or a
     * subdomain passes; "xobvino.com" fails because the suffix check needs the dot. Debuggable
     * builds accept any http or https host.
     */
    static boolean isAllowedReplyUrl(Context context, String replyUrl) {
        if (!notEmpty(replyUrl)) return false;
        // A URL without a host gives an empty host string, which fails the https domain test.
        Uri uri = Uri.parse(replyUrl);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        // The path check comes first, so a wrong path is rejected even on debuggable builds.
        if (!REPLY_PATH.equals(uri.getPath())) return false;
        if ("https".equals(uri.getScheme())
                && (host.equals(ALLOWED_DOMAIN) || host.endsWith("." + ALLOWED_DOMAIN))) {
            return true;
        }
        // Reached only when the strict https domain check failed; release builds stop here with
        // false.
        boolean debug = (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debug && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
    }

    public static void ensureChannel(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The channel is only created when absent; once it exists, these settings are not
        // reapplied and the user's own changes stay.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("ObviNo chat message notifications");
            channel.enableVibration(true);
            channel.setShowBadge(true);
            // VISIBILITY_PRIVATE hides message content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Copies every entry as a string extra; the map must not be null, and null values are stored
     * as null strings.
     */
    public static Bundle toBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Whitespace-only strings count as empty, so a blank value falls back to defaults everywhere
     * in this class.
     */
    static boolean notEmpty(String value) { return value != null && !value.trim().isEmpty(); }
    private static String orDefault(String value, String fallback) {
        return notEmpty(value) ? value : fallback;
    }

    /**
     * Returns 0 for null or non-numeric input, which canReply treats as no expiry.
     */
    private static long parseLong(String value) {
        if (value == null) return 0L;
        try { return Long.parseLong(value); } catch (NumberFormatException e) { return 0L; }
    }
}
