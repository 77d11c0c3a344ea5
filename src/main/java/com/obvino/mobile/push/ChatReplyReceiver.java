/*
 * Handles the inline reply broadcast: it reads the typed text, trims and caps it, then holds it
 * through ChatPushNotifier.onReplyHeld when the app lock is on, or sends it on a background thread
 * and reports the outcome through onReplyResult. The data Bundle that arrives with the broadcast
 * is edited in place by send. The used token is removed, and any valid next token from the
 * response is written back, so the reposted notification offers another reply only if a new token
 * arrived.
 */
package com.obvino.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.obvino.mobile.surfaces.SurfacesPolicy;
import com.obvino.mobile.surfaces.SurfacesStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Inline reply. Posts the reply straight from the device with no UI;
 * with the app lock on, the reply is held for review on unlock instead.
 */
public class ChatReplyReceiver extends BroadcastReceiver {

    private static final int CONNECT_MS = 4000;
    private static final int READ_MS = 5000;
    /**
     * A single worker thread makes replies go out one at a time, in the order they were received.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ChatPushNotifier.ACTION_REPLY.equals(intent.getAction())) return;

        // Results are null when the broadcast did not come from a RemoteInput action; both missing
        // text and missing data end the call quietly.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = results == null
                ? null : results.getCharSequence(ChatPushNotifier.KEY_REPLY);
        Bundle data = intent.getBundleExtra(ChatPushNotifier.EXTRA_DATA);
        if (typed == null || data == null) return;

        String message = typed.toString().trim();
        if (message.isEmpty()) return;
        // Truncates rather than rejects, so a 4500-char reply sends its first 4000 chars.
        if (message.length() > ChatPushNotifier.MAX_REPLY) {
            message = message.substring(0, ChatPushNotifier.MAX_REPLY);
        }

        Context app = context.getApplicationContext();

        // With the lock on, no network request is made; the reply is only stored and the thread
        // points to the unlock screen.
        if (SurfacesStore.appLockOn(app)) {
            // Lock ON: hold for review on unlock; never auto-send.
            ChatPushNotifier.onReplyHeld(app, data, message);
            return;
        }

        // goAsync keeps the broadcast alive past onReceive; finish in the finally block releases
        // it even if posting the result throws.
        BroadcastReceiver.PendingResult pending = goAsync();
        String body = message;
        POOL.execute(() -> {
            try {
                ChatPushNotifier.onReplyResult(app, data, body, send(app, data, body));
            } finally {
                pending.finish();
            }
        });
    }

    private static ChatPushNotifier.ReplyState send(Context context, Bundle data, String message) {
        // Re-checked on the worker because the token may have expired since the notification was
        // posted; failing this reports EXPIRED without a request.
        if (!ChatPushNotifier.canReply(context, data)) return ChatPushNotifier.ReplyState.EXPIRED;

        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("token", data.getString("replyToken"));
            body.put("message", message);
            body.put("deviceHint", "android-app");

            conn = (HttpURLConnection) new URL(data.getString("replyUrl")).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", userAgent(context));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // Removed once a status code exists, so a second attempt cannot reuse it; an exception
            // before this point leaves the token in place.
            data.remove("replyToken"); // spent after one attempt
            // 401 and 403 map to EXPIRED, any other non-2xx to FAILED; only a 2xx reads the body
            // for the next token.
            if (code == 401 || code == 403) return ChatPushNotifier.ReplyState.EXPIRED;
            if (code >= 200 && code < 300) {
                applyNextToken(data, readBody(conn));
                return ChatPushNotifier.ReplyState.SENT;
            }
            return ChatPushNotifier.ReplyState.FAILED;
        } catch (Exception e) {
            return ChatPushNotifier.ReplyState.FAILED;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String userAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        return SurfacesPolicy.replyUserAgent(version, Build.VERSION.RELEASE);
    }

    private static void applyNextToken(Bundle data, String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Accepts the token either nested under a "data" object or at the top level of the
            // response.
            JSONObject src = json.optJSONObject("data") != null ? json.optJSONObject("data") : json;
            String next = src.optString("replyToken", "");
            // Only a string of exactly 43 chars from A-Z, a-z, 0-9, underscore and hyphen is kept;
            // anything else leaves the Bundle without a token, so canReply then returns false.
            if (next.matches("^[A-Za-z0-9_-]{43}$")) {
                data.putString("replyToken", next);
                // A missing expiry is stored as "0", which canReply reads as no expiry.
                data.putString("replyExpiresAt",
                        String.valueOf(src.optLong("replyExpiresAt", 0L)));
            }
        } catch (Exception ignored) { /* keep last state */ }
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Reading stops once 64 KiB have been collected, so the result holds at most one
            // 4096-byte buffer beyond that.
            while ((read = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
