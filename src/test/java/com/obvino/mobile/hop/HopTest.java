/*
 * Drives HopBridge the way the page does. updateCall starts HopForegroundService, and the
 * service's notification shows the call's title, subtitle and chronometer, with Mute and hang-up
 * controls. Pressing a control sends the intent through CallControlReceiver, which returns it to
 * the page as a callControl event, and endCall stops the service. The second test checks that call
 * actions from MainActivity intents are kept for a listener that subscribes later and that
 * takeCallAction hands each one out once.
 */
package com.obvino.mobile.hop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.obvino.mobile.MainActivity;
import com.obvino.mobile.WebClient;
import com.obvino.mobile.calls.CallControlReceiver;
import com.obvino.mobile.calls.OngoingCallNotifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HopTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits for the first answer and fails unless it reports success. It returns the data object,
     * which is null when the answer carries none.
     */
    private JSONObject call(MainActivity activity, String method, String options) throws Exception {
        JSONObject answer = WebClient.answer(WebClient.call(activity, "HopBridge", method, options), 1);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * Reads the notification posted under id 4012; this is null when nothing is posted there.
     */
    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4012);
    }

    /** Delivers a notification control's intent to its receiver, as the system does on a tap. */
    private void press(PendingIntent control) {
        new CallControlReceiver().onReceive(app, shadowOf(control).getSavedIntent());
    }

    /**
     * Matches an action by its visible title, and fails the test when no action has that label.
     */
    private PendingIntent button(Notification n, String label) {
        for (Notification.Action action : n.actions) {
            if (label.equals(action.title.toString())) return action.actionIntent;
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void reportedCallRunsTheServiceNotificationAndControls() throws Exception {
        MainActivity activity = WebClient.start(null);
        String controls = WebClient.listen(activity, "HopBridge", "callControl");
        // Five seconds in the past, so the notification's when field and chronometer can be
        // checked against a known start.
        long started = System.currentTimeMillis() - 5000;
        // The JSON is left open after "muted": so each call can append true or false and the
        // closing brace.
        String state = "{\"sessionId\":\"s1\",\"state\":\"active\",\"title\":\"Team sync\",\"startedAt\":"
                + started + ",\"muted\":";

        call(activity, "updateCall", state + "false}");
        // Robolectric records the start request but does not run the service. The test builds the
        // service from the recorded intent and runs create and startCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HopForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<HopForegroundService> service =
                Robolectric.buildService(HopForegroundService.class, start).create().startCommand(0, 1);
        assertTrue(HopForegroundService.isRunning());
        Notification n = shown();
        assertEquals("Team sync", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Voice call", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(started, n.when);
        press(button(n, "Mute"));
        // The hang-up control comes from the call-style extra, not from the actions list.
        press(n.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class));
        // The first event's data is compared as a string, so the key order and the exact fields
        // matter.
        assertEquals("{\"control\":\"mute\",\"sessionId\":\"s1\"}", WebClient.answer(controls, 1).getString("data"));
        assertEquals("end", WebClient.answer(controls, 2).getJSONObject("data").getString("control"));

        // While it runs, a new state refreshes the notification and starts nothing more.
        call(activity, "updateCall", state + "true}");
        // A second updateCall while the service runs must only refresh the notification; no new
        // start is recorded.
        assertEquals(null, shadowOf(app).getNextStartedService());
        n = shown();
        assertEquals("Voice call, muted", n.extras.getString(Notification.EXTRA_TEXT));
        press(button(n, "Unmute"));
        assertEquals("unmute", WebClient.answer(controls, 3).getJSONObject("data").getString("control"));

        call(activity, "endCall", "{\"sessionId\":\"s1\"}");
        // endCall asks for the same service component to stop. Robolectric only records this, so
        // destroy is called next for isRunning to turn false.
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(HopForegroundService.isRunning());
        // With the call ended, a freshly built notification falls back to the default title.
        assertEquals("ObviNo call", OngoingCallNotifier.build(app).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void callActionFromMainActivityIsTakenOnce() throws Exception {
        Bundle data = new Bundle();
        data.putString("sessionId", "s2");
        data.putString("invitedByName", "Ana");
        // The app is launched with an answer intent, so the action is recorded before any page
        // code runs.
        MainActivity activity = WebClient.start(new Intent(app, MainActivity.class)
                .setAction("com.obvino.mobile.CALL_ANSWER").putExtra("callData", data));
        // Recorded before the page listened: the retained event still reaches it.
        String events = WebClient.listen(activity, "HopBridge", "callAction");
        // Waiting for the first event proves the retained action reaches a listener added after it
        // happened.
        WebClient.answer(events, 1);

        JSONObject taken = call(activity, "takeCallAction", "{}");
        assertEquals("answer", taken.getString("action"));
        assertEquals("s2", taken.getString("sessionId"));
        assertEquals("Ana", taken.getJSONObject("callData").getString("invitedByName"));
        // A second take finds nothing and answers with an empty data object.
        assertEquals(0, call(activity, "takeCallAction", "{}").length());

        // A decline recorded while the page runs is heard at once.
        activity.onNewIntent(new Intent(app, MainActivity.class)
                .setAction("com.obvino.mobile.CALL_DECLINE").putExtra("callData", data));
        WebClient.answer(events, 2);
        assertEquals("decline", call(activity, "takeCallAction", "{}").getString("action"));
    }
}
