/*
 * Tests chat-push inline replies, the app lock and held replies against a local HTTP server. The
 * server records each request's User-Agent and body, and answers with the status codes the test
 * queues. push feeds chat messages to CallMessagingService. reply fills in the notification's
 * RemoteInput and fires its PendingIntent. await idles the main looper until the notification
 * reaches the expected state. The app is marked debuggable before each test, which the last
 * reply-URL cases show is required for a plain-http loopback reply URL to get a reply action.
 */
package com.obvino.mobile.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat.MessagingStyle;

import com.google.firebase.messaging.RemoteMessage;
import com.obvino.mobile.MainActivity;
import com.obvino.mobile.WebClient;
import com.obvino.mobile.calls.CallMessagingService;
import com.obvino.mobile.push.ChatPushNotifier;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9 and 10: inline reply, app lock and held replies. */
@RunWith(RobolectricTestRunner.class)
public class SurfacesTest {
    /**
     * The reply token the server returns after each answered request. Later requests and rebuilt
     * actions are checked for it.
     */
    static final String NEXT = "N".repeat(43);
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe because the server's handler adds to it on its own thread while the test reads
     * it.
     */
    final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * Status codes used in order, one per request. When the queue is empty the server answers 200
     * with "{}", which carries no next token.
     */
    final ArrayDeque<Integer> codes = new ArrayDeque<>();
    HttpServer server;
    String url;

    @Before
    public void serve() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 binds any free port; the real port is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            got.add(x.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(x.getRequestBody().readAllBytes()));
            Integer code = codes.poll();
            byte[] out = (code == null ? "{}" : "{\"data\":{\"replyToken\":\"" + NEXT + "\"}}").getBytes();
            x.sendResponseHeaders(code == null ? 200 : code, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/chats/push-reply";
    }

    @After
    public void stop() { server.stop(0); }

    /**
     * Each push has a conversation id, link code "L1", token "tok-" plus the id, and the local
     * reply URL. Pairs in more are added afterwards and override these defaults.
     */
    void push(String c, String... more) {
        Map<String, String> data = new HashMap<>(Map.of("kind", "chat", "conversationId", c,
                "linkCode", "L1", "replyToken", "tok-" + c, "replyUrl", url));
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        Robolectric.setupService(CallMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    Notification note(String c) {
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(ChatPushNotifier.notificationId(c));
    }

    /**
     * The text of the newest message in the conversation's MessagingStyle thread, which the app
     * rewrites to show whether a reply was sent.
     */
    String last(String c) {
        var all = MessagingStyle
                .extractMessagingStyleFromNotification(note(c)).getMessages();
        return all.get(all.size() - 1).getText().toString();
    }

    /**
     * The first action is the inline reply; this is null when the notification has no actions.
     */
    Notification.Action action(String c) {
        var actions = note(c).actions;
        return actions == null ? null : actions[0];
    }

    /**
     * Attaches the typed text as the RemoteInput result the system would supply and sends the
     * action's PendingIntent. It then idles the main looper so the receiver runs.
     */
    void reply(String c, String text) throws Exception {
        Notification.Action a = action(c);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(ChatPushNotifier.KEY_REPLY, text);
        RemoteInput.addResultsToIntent(a.getRemoteInputs(), typed, results);
        a.actionIntent.send(app, 0, typed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 500 rounds of 10 ms, idling the main looper each time, then asserts the
     * condition one last time.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void inlineReplySentExpiredOrFailed() throws Exception {
        // Three codes for three requests: c1's first reply gets 200, its second 401, and c2's
        // reply 500. c5's later reply finds the queue empty.
        codes.addAll(List.of(200, 401, 500));
        push("c1");
        reply("c1", "  hi  ");
        await(() -> "hi".equals(last("c1")));
        // The text "  hi  " is trimmed before sending. The request carries the push's token and a
        // fixed device hint, with a User-Agent built from the app version and the Android release.
        assertEquals("ObviNo-Android/1.0 (Android 15) {\"token\":\"tok-c1\",\"message\":\"hi\","
                + "\"deviceHint\":\"android-app\"}", got.get(0));
        // After a 200, the rebuilt reply action carries the next token from the response instead
        // of the original one.
        assertEquals(NEXT, shadowOf(action("c1").actionIntent).getSavedIntent()
                .getBundleExtra(ChatPushNotifier.EXTRA_DATA).getString("replyToken"));

        // The 401 marks the reply as expired and removes the reply action. The request was made
        // with the token from the earlier response.
        reply("c1", "again");
        await(() -> last("c1").endsWith("reply expired. Tap to open the chat.)"));
        assertTrue(got.get(1).contains(NEXT));
        assertNull(action("c1"));

        push("c2");
        push("c5");
        reply("c2", "third");
        await(() -> "third (not sent. Tap to open the chat.)".equals(last("c2")));
        assertNull(action("c2"));
        // c5's reply gets 200 with "{}". With no next token, the action is removed, and the fourth
        // recorded request confirms that it was sent.
        reply("c5", "no next token");
        await(() -> got.size() == 4 && action("c5") == null);
    }

    @Test
    public void appLockHoldsReplyUntilClaimed() throws Exception {
        MainActivity page = WebClient.start(null);
        // With the app lock on, replies are held on the device rather than posted; got stays empty
        // to the end of the test.
        WebClient.answer(WebClient.call(page, "NativeSurfaces", "setAppLock", "{\"enabled\":true}"), 1);
        push("c3");
        reply("c3", "later");
        push("c6");
        reply("c6", "too");
        assertTrue(last("c3").startsWith("Your reply is waiting."));
        assertNull(action("c3"));

        // Opening c3's notification starts the page, and c6's tap follows through onNewIntent, so
        // both held replies can be claimed.
        page = WebClient.start(shadowOf(note("c3").contentIntent).getSavedIntent());
        page.onNewIntent(shadowOf(note("c6").contentIntent).getSavedIntent());
        WebClient.answer(WebClient.listen(page, "NativeSurfaces", "heldReply"), 1);
        String take = WebClient.call(page, "NativeSurfaces", "takeHeldReply", "{}");
        JSONObject held = WebClient.answer(take, 1).getJSONObject("data");
        // heldAt is a timestamp, so it is checked and removed before the rest is compared exactly.
        assertTrue((Long) held.remove("heldAt") > 0);
        assertEquals("{\"conversationId\":\"c3\",\"linkCode\":\"L1\",\"text\":\"later\"}", held.toString());
        // Held replies come out in the order they were opened, c3 then c6, and then an empty
        // object.
        take = WebClient.call(page, "NativeSurfaces", "takeHeldReply", "{}");
        assertEquals("too", WebClient.answer(take, 1).getJSONObject("data").getString("text"));
        take = WebClient.call(page, "NativeSurfaces", "takeHeldReply", "{}");
        assertEquals(0, WebClient.answer(take, 1).getJSONObject("data").length());
        assertTrue(got.isEmpty());

        long now = System.currentTimeMillis();
        // holdReply returns a nonce, and claiming with any other nonce fails.
        SurfacesStore.holdReply("L1", "c4", "new", now);
        assertFalse(SurfacesStore.claimHeldReply("wrong"));
        // Held just over HELD_MS ago, so this reply is claimed through its nonce but reported as
        // expired instead of returning its text.
        String nonce = SurfacesStore.holdReply("L1", "c4", "old", now - SurfacesStore.HELD_MS - 1);
        page.onNewIntent(new Intent(ChatPushNotifier.ACTION_HELD_REPLY)
                .putExtra(ChatPushNotifier.EXTRA_HELD_NONCE, nonce));
        take = WebClient.call(page, "NativeSurfaces", "takeHeldReply", "{}");
        assertTrue(WebClient.answer(take, 1).getJSONObject("data").getBoolean("expired"));
    }

    @Test
    public void callAndReplyTexts() {
        // Blank titles fall back to the default. The subtitle joins the kind, the state and
        // "muted" with commas.
        assertEquals("ObviNo call", SurfacesPolicy.callTitle("  "));
        assertEquals("Ann", SurfacesPolicy.callTitle(" Ann "));
        assertEquals("Video call, connecting, muted", SurfacesPolicy.callSubtitle("connecting", true, true));
        assertEquals("Voice call, reconnecting", SurfacesPolicy.callSubtitle("reconnecting", false, false));
        assertEquals("Mute", SurfacesPolicy.muteLabel(false));
        assertEquals("Unmute", SurfacesPolicy.muteLabel(true));
        // A blank version drops the version and Android parts. A version with a release gives
        // "ObviNo-Android/2.1 (Android 14)" after trimming.
        assertEquals("ObviNo-Android", SurfacesPolicy.replyUserAgent(null, " "));
        assertEquals("ObviNo-Android/2.1 (Android 14)", SurfacesPolicy.replyUserAgent(" 2.1", "14"));
    }

    @Test
    public void replyActionNeedsAllowedUrlAndLiveToken() {
        // Clearing the debuggable flag applies the strict release rules to every case below.
        app.getApplicationInfo().flags = 0;
        String p = "/api/v1/chats/push-reply";
        // Each case is a field, its value and whether a reply action is expected. The host must be
        // obvino.com or a subdomain, compared without case, and the path must match exactly. A
        // blank token, or an expiry of 1 ms after the epoch, removes the action. An unparsable or
        // far-future expiry keeps it.
        String[][] cases = {
            {"replyUrl", "https://eu.OBVINO.com" + p, "y"},
            {"replyUrl", "https://xobvino.com" + p, "n"},
            {"replyUrl", "https://obvino.com/api/v1/chats", "n"},
            {"replyToken", " ", "n"},
            {"replyExpiresAt", "1", "n"},
            {"replyExpiresAt", "soon", "y"},
            {"replyExpiresAt", "9999999999999", "y"},
        };
        for (String[] c : cases) {
            // Each push starts from an https obvino URL, then the case's field overrides it or
            // adds to it.
            push("r", "replyUrl", "https://obvino.com" + p, c[0], c[1]);
            assertEquals(c[1], c[2].equals("y"), action("r") != null);
        }
        // The default loopback http URL gets no action when not debuggable, but gets one once the
        // flag is back.
        push("r");
        assertNull(action("r"));
        app.getApplicationInfo().flags = ApplicationInfo.FLAG_DEBUGGABLE;
        push("r");
        assertTrue(action("r") != null);
    }

    @Test
    public void replyTrimmedCappedBlankDropped() throws Exception {
        push("c5");
        // A blank reply sends nothing. The first recorded request is therefore the long reply,
        // whose 4500 characters are trimmed and cut to 4000, both in the request and in the
        // thread.
        reply("c5", "   ");
        push("c5");
        reply("c5", "a".repeat(4500) + " ");
        await(() -> last("c5").length() == 4000);
        assertTrue(got.get(0).contains("\"" + "a".repeat(4000) + "\""));
    }
}
