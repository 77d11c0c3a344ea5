package com.obvino.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.obvino.mobile.calls.TelecomCalls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The web client's side of the bridge, for tests: starts MainActivity as the launcher does and
 * calls plug-ins through the bridge's "androidBridge" interface as the page does. Answers and
 * events come back through evaluateJavascript, which the Page shadow records.
 */
public final class WebClient {
    private static int next;

    private WebClient() {}

    /** Starts MainActivity with the launcher's intent, or with the given one (a share, say). */
    public static MainActivity start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Page.scripts.clear();
        // The app's statics outlive a test here, as they never do a process: register anew.
        ReflectionHelpers.setStaticField(TelecomCalls.class, "accountReady", false);
        Intent launch = intent != null ? intent
            : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Posts a plug-in call as the page does; returns its callback id. */
    public static String call(MainActivity activity, String plugin, String method, String options) {
        String id = "cb" + (++next);
        WebView web = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Adds a listener for a plug-in's event, as the page does; its events share the id. */
    public static String listen(MainActivity activity, String plugin, String event) {
        return call(activity, plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Waits for the count-th answer to a callback id: {success, data | error}. */
    public static JSONObject answer(String callbackId, int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> got = answers(callbackId);
            if (got.size() >= count) {
                return got.get(count - 1);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer " + count + " for " + callbackId + ": " + got);
            }
            Thread.sleep(10);
        }
    }

    /** Every answer that reached the page for a callback id so far. */
    public static List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        for (String script : Page.scripts) {
            String prefix = "window.Capacitor.fromNative(";
            if (script.startsWith(prefix)) {
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(message.optString("callbackId"))) {
                    got.add(message);
                }
            }
        }
        return got;
    }

    /** Records every script the bridge runs in the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The platform's ServiceWorkerController needs a real WebView provider. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
