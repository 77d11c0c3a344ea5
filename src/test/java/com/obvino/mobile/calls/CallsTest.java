/*
 * Drives the call and chat push paths end to end under Robolectric. Each test builds an FCM data
 * message and hands it to CallMessagingService, then checks the results: the notification tray,
 * Telecom's shadow, the ring screen opened from a notification's full-screen intent, and the
 * bundle CallActions keeps for MainActivity. TelecomCalls' static accountReady flag is cleared
 * before every test so each one registers its phone account again. The last test checks
 * CallPolicy's naming, copy and Telecom-gating rules on their own.
 */
package com.obvino.mobile.calls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat.MessagingStyle;

import com.google.firebase.messaging.RemoteMessage;
import com.obvino.mobile.MainActivity;
import com.obvino.mobile.WebClient;
import com.obvino.mobile.push.ChatPushNotifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The application and its notification manager are shared by the helpers, which read posted
     * notifications through the manager's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager tray = app.getSystemService(NotificationManager.class);

    /** Under Robolectric Telecom never permits a call; this shadow lets it. */
    @Implements(TelecomManager.class)
    public static class Permit extends ShadowTelecomManager {
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
            // Answering true lets the self-managed call reach a Connection, which the first call
            // test needs.
            return true;
        }
    }

    /** Robolectric resets Telecom's accounts after each test; the app's cache must follow. */
    @Before
    public void forgetAccount() {
        // Without this, a flag left true by an earlier test would skip registration against
        // Telecom's freshly reset accounts.
        ReflectionHelpers.setStaticField(TelecomCalls.class, "accountReady", false);
    }

    /**
     * Takes alternating keys and values, so pairs must have even length or pairs[i + 1] throws.
     * Later duplicates of a key overwrite earlier ones.
     */
    private static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // setupService creates the messaging service, and the message is handed to it directly, as
        // FCM would deliver it.
        Robolectric.setupService(CallMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    /**
     * Sends a call push with no participantCount, so CallPolicy picks the one-to-one copy.
     */
    private static void ring(String sessionId) {
        push("kind", "call", "sessionId", sessionId, "invitedByName", "Ada Lovelace");
    }

    /**
     * Looks up the call notification by the id CallActions derives from the session; this is null
     * when none is posted or after it was cancelled.
     */
    private Notification shown(String sessionId) {
        return shadowOf(tray).getNotification(CallActions.notificationId(sessionId));
    }

    /**
     * Opens the ring screen from the intent saved in the call notification's full-screen
     * PendingIntent, as the system would when it shows that intent.
     */
    private IncomingCallActivity ringScreen(String sessionId) {
        Intent intent = shadowOf(shown(sessionId).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void chatPushKeepsTheThreadAndItsTapReachesTheWebClient() throws Exception {
        push("kind", "chat", "conversationId", "c1", "senderName", "Bo", "preview", "hi");
        push("kind", "chat", "conversationId", "c1", "senderName", "Bo", "preview", "again");
        Notification note = shadowOf(tray).getNotification(ChatPushNotifier.notificationId("c1"));
        List<MessagingStyle.Message> thread = MessagingStyle.extractMessagingStyleFromNotification(note).getMessages();
        assertEquals(2, thread.size());
        assertEquals("hi", thread.get(0).getText().toString());
        assertEquals("again", thread.get(1).getText().toString());
        MainActivity page = WebClient.start(null);
        // Delivers the chat notification's tap intent to the running page.
        page.onNewIntent(shadowOf(note.contentIntent).getSavedIntent());
        // The tap came before the page listened, so the first answer on the listener's id must be
        // that retained tap event. Its data carries the push's conversationId.
        JSONObject tap = WebClient.answer(WebClient.listen(page, "PushNotifications", "pushNotificationActionPerformed"), 1).getJSONObject("data");
        assertEquals("tap", tap.getString("actionId"));
        assertEquals("c1", tap.getJSONObject("notification").getJSONObject("data").getString("conversationId"));
    }

    @Test
    @Config(shadows = Permit.class)
    public void callPushRingsThroughTelecomElseTheNotification() {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        ring("t1");
        // Accepts the one recorded incoming-call request, which yields the app's Connection. Its
        // state and display name show the push reached Telecom.
        Connection call = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(Connection.STATE_RINGING, call.getState());
        assertEquals("Ada Lovelace", call.getCallerDisplayName());
        // No notification yet: while Telecom owns the call, the app posts its own ringing UI only
        // when Telecom asks for it, as the next step does.
        assertNull(shown("t1"));
        // A self-managed call shows its own UI when Telecom asks; the caller hanging up ends it.
        call.onShowIncomingCallUi();
        assertNotNull(shown("t1").fullScreenIntent);
        call.onAnswer();
        // Answering starts an activity with the CALL_ANSWER action rather than handling the answer
        // in the connection.
        assertEquals("com.obvino.mobile.CALL_ANSWER", shadowOf(app).getNextStartedActivity().getAction());
        // A call_cancel push for the same session must disconnect the Connection, remove the
        // notification and mark the session cancelled in CallRegistry.
        push("kind", "call_cancel", "sessionId", "t1");
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        assertNull(shown("t1"));
        assertTrue(CallRegistry.wasCancelled("t1"));

        // Telecom fails the connection: the notification rings instead.
        telecom.setCallRequestMode(CallRequestMode.DENY_ALL);
        // The request is denied now, so the app falls back to the call-category notification. Its
        // text comes from CallPolicy.copy with no count, which gives "Ada Lovelace is calling
        // you".
        ring("t2");
        Notification n = shown("t2");
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Ada Lovelace is calling you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void ringScreenAnswerReachesMainActivityAndRegistry() {
        // No Permit shadow here, so Telecom refuses the call and the notification rings.
        // participantCount 4 selects the group title.
        push("kind", "call", "sessionId", "a1", "invitedByName", "ada byron lovelace", "participantCount", "4");
        IncomingCallActivity screen = ringScreen("a1");
        // Initials come from the first and last words: "ada byron lovelace" gives A and L,
        // upper-cased to "AL".
        assertEquals("AL", text(screen, com.obvino.mobile.R.id.call_avatar));
        assertEquals("ada byron lovelace", text(screen, com.obvino.mobile.R.id.call_name));
        assertEquals("Incoming group call", text(screen, com.obvino.mobile.R.id.call_title));

        screen.findViewById(com.obvino.mobile.R.id.call_answer).performClick();
        assertTrue(screen.isFinishing());
        Intent answer = shadowOf(screen).getNextStartedActivity();
        // Starting MainActivity with the answer intent must clear the notification and leave a
        // pending bundle with the action and the original call data.
        WebClient.start(answer);
        assertNull(shown("a1"));
        Bundle pending = CallActions.takePending();
        assertEquals("answer", pending.getString("action"));
        assertEquals("a1", pending.getBundle("callData").getString("sessionId"));
        // takePending hands the bundle out once; a second take returns null.
        assertNull(CallActions.takePending());
    }

    @Test
    public void declineAndCancelStopTheRinging() throws Exception {
        ring("d1");
        IncomingCallActivity screen = ringScreen("d1");
        // Declining on the ring screen finishes it, cancels the notification and records a decline
        // the same way an answer is recorded.
        screen.findViewById(com.obvino.mobile.R.id.call_decline).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shown("d1"));
        assertEquals("decline", CallActions.takePending().getString("action"));

        // The notification's Decline broadcast closes the ring screen on show.
        ring("d2");
        screen = ringScreen("d2");
        // The first notification action is Decline. Its broadcast is delivered straight to
        // CallActionReceiver, as a tap would deliver it.
        Notification.Action decline = shown("d2").actions[0];
        Intent broadcast = shadowOf(decline.actionIntent).getSavedIntent();
        new CallActionReceiver().onReceive(app, broadcast);
        // The ring screen opened for d2 must close when the broadcast decline arrives, not only
        // when it is tapped itself.
        assertTrue(screen.isFinishing());
        assertNull(shown("d2"));
        Bundle pending = CallActions.takePending();
        assertEquals("decline", pending.getString("action"));
        assertEquals("d2", pending.getBundle("callData").getString("sessionId"));

        // A cancelled session's ring screen finishes at once.
        ring("d3");
        // The full-screen intent is captured before the cancel, because the cancel removes the
        // notification that holds it.
        Intent late = shadowOf(shown("d3").fullScreenIntent).getSavedIntent();
        push("kind", "call_cancel", "sessionId", "d3");
        assertNull(shown("d3"));
        // An activity built from that late intent must finish during setup, since the session is
        // already cancelled.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, late).setup().get().isFinishing());
    }

    @Test
    public void callPolicyRules() {
        // Blank or null names become "Someone"; other names are trimmed.
        assertEquals("Someone", CallPolicy.callerName("  "));
        assertEquals("Someone", CallPolicy.callerName(null));
        assertEquals("Bo", CallPolicy.callerName(" Bo "));

        // A count of "2" or a missing or non-numeric count keeps the one-to-one title. " 3 " is
        // trimmed to 3, which gives the group title and a people count in the text.
        assertArrayEquals(new String[] {"Incoming call", "Bo is calling you"}, CallPolicy.copy(" Bo", "2"));
        assertEquals("Incoming call", CallPolicy.copy("Bo", null)[0]);
        assertEquals("Incoming call", CallPolicy.copy("Bo", "many")[0]);
        assertArrayEquals(new String[] {"Incoming group call", "Someone invited you · 3 people"},
                CallPolicy.copy("", " 3 "));

        assertEquals("A", CallPolicy.initials("ada"));
        // Words are split on runs of spaces and accented letters are kept, so " émile  zola "
        // gives "ÉZ". A null name falls back to the initial of "Someone".
        assertEquals("ÉZ", CallPolicy.initials(" émile  zola "));
        assertEquals("S", CallPolicy.initials(null));

        // In these cases Telecom is chosen at API 26 with the flag true, but not at API 25 or when
        // the flag is false.
        assertTrue(CallPolicy.useTelecom(26, true));
        assertFalse(CallPolicy.useTelecom(25, true));
        assertFalse(CallPolicy.useTelecom(35, false));
    }

    private static String text(IncomingCallActivity screen, int id) {
        // Casts the view to TextView, so the id must belong to a text view on the ring screen.
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }
}
