package com.obvino.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.PluginHandle;
import com.obvino.mobile.calls.CallActions;
import com.obvino.mobile.calls.CallMessagingService;
import com.obvino.mobile.calls.CallRegistry;
import com.obvino.mobile.calls.TelecomCalls;
import com.obvino.mobile.hop.HopBridgePlugin;
import com.obvino.mobile.surfaces.NativeSurfacesPlugin;
import com.obvino.mobile.surfaces.SurfacesStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BridgeActivity {

    // Origins trusted to use the camera/microphone (WebRTC calls). `volatile` so a list set
    // from the plugin thread is safely visible to the WebView callbacks.
    private static volatile Collection<String> trustedOrigins = Collections.emptyList();

    /**
     * The list is wrapped, not copied, so the caller must not change it afterwards.
     * NativeShellPlugin passes a freshly built list on each call.
     */
    static void setTrustedOrigins(List<String> origins) {
        trustedOrigins = Collections.unmodifiableList(origins);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register native plugins before super.onCreate bootstraps the bridge.
        registerPlugin(ScreenshotProtectionPlugin.class);
        registerPlugin(HopBridgePlugin.class);
        registerPlugin(ShareTargetPlugin.class);
        registerPlugin(NativeShellPlugin.class);
        registerPlugin(NativeSurfacesPlugin.class);
        // super.onCreate bootstraps the bridge and then hands the launch intent to onNewIntent, so
        // a cold start's share, call action or held reply is handled there, once.
        super.onCreate(savedInstanceState);

        // Create notification channels for native notifications
        createNotificationChannel();
        // Creating a channel whose ID already exists does not change its importance, so these
        // calls are cheap to repeat on every start.
        createHopCallChannel();

        // The voice/video call channel, created before any native call fires.
        CallMessagingService.ensureChannel(this);

        // Register the PhoneAccount so the ConnectionService can place/receive calls. Off the main thread.
        final Context appCtx = getApplicationContext();
        new Thread(() -> TelecomCalls.ensureAccount(appCtx)).start();

        // Edge-to-edge: let the WebView draw under the status & navigation bars. Must run after
        // the bridge creates the WebView (i.e. post-super.onCreate).
        applyEdgeToEdgeInsets();

        // Grant getUserMedia (WebRTC audio/video) for trusted origins.
        enableMediaPermissions();

        // Set the WebView's text zoom from the device's own font scale.
        applyTextZoom(getResources().getConfiguration());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A warm launch and a cold start (through BridgeActivity's load) both arrive here, so
        // share, call and held-reply intents behave the same either way.
        super.onNewIntent(intent);
        deliverShare(intent);
        recordCallAction(intent);
        recordHeldReply(intent);
    }

    // Reapply the text zoom whenever the configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTextZoom(newConfig);
    }

    // Apply the system font scale as the WebView's text zoom. Cheap, idempotent.
    private void applyTextZoom(Configuration config) {
        // The bridge or WebView may not exist yet when a configuration change arrives. In that
        // case nothing is applied.
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web == null || config == null) {
            return;
        }
        int zoom = ShellPolicy.textZoomPercent(config.fontScale);
        // Only writes when the value differs, so an unrelated configuration change does not
        // re-layout the page.
        if (web.getSettings().getTextZoom() != zoom) {
            web.getSettings().setTextZoom(zoom);
        }
    }

    private void recordCallAction(Intent intent) {
        if (CallActions.record(this, intent)) {
            // For 'answer', also hand the session to the call registry.
            Bundle data = CallActions.dataOf(intent);
            // sessionId is null when the intent carries no data bundle, and it is passed on as
            // null.
            String sessionId = data == null ? null : data.getString("sessionId");
            if ("answer".equals(CallActions.actionOf(intent))) {
                CallRegistry.answer(this, sessionId);
            }
        }
    }

    /** The held-reply notification's intent: claim the matching nonce's held reply, then strip
     * the intent so a relaunch never re-delivers it. */
    private void recordHeldReply(Intent intent) {
        if (intent == null
            || !"com.obvino.mobile.HELD_REPLY".equals(intent.getAction())) {
            return;
        }
        // The nonce is read before it is stripped. The intent is stripped even when nothing
        // matched, so a recreated activity's getIntent() sees a plain MAIN intent.
        boolean matched = SurfacesStore.claimHeldReply(
            intent.getStringExtra("heldNonce")
        );
        intent.removeExtra("heldNonce");
        intent.setAction(Intent.ACTION_MAIN);
        // Poke the live webview so the in-app chat reflects the reply.
        if (matched || SurfacesStore.hasHeldExpired()) {
            NativeSurfacesPlugin.pokeHeldReply();
        }
    }

    // Hand a share intent to the ShareTarget plugin (called from onCreate/onNewIntent, when the
    // bridge is ready). A no-op for any other intent.
    private void deliverShare(Intent intent) {
        if (getBridge() == null || !ShareTargetPlugin.isShare(intent)) {
            return;
        }
        PluginHandle handle = getBridge().getPlugin("ShareTarget");
        if (handle != null && handle.getInstance() instanceof ShareTargetPlugin) {
            ((ShareTargetPlugin) handle.getInstance()).deliver(intent);
        }
    }

    /**
     * Edge-to-edge: opt out of automatic window fitting so content draws under the system
     * bars, and pad the WebView's parent by the real insets.
     */
    private void applyEdgeToEdgeInsets() {
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        // Padding and the background are applied to the WebView's parent, so without a View parent
        // edge-to-edge is skipped entirely.
        if (web == null || !(web.getParent() instanceof View)) {
            return;
        }
        Window window = getWindow();
        // Must come before the listener is attached. Otherwise the decor view keeps fitting insets
        // itself and the padding would be applied twice.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Transparent system bars so the bars float over the app. From SDK 35 the platform
        // ignores these setters, so they are only called below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // Android 10+ may paint a contrast scrim over transparent bars; the app drives the look
        // itself, so switch the enforcement off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        // With decorFitsSystemWindows=false the app handles insets itself. Subtract them as content
        // padding on the bridge view's PARENT, not the WebView itself, so the WebView's own
        // keyboard resize is left untouched.
        View contentView = (View) web.getParent();
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
            // Bars and cutout are merged per edge, so a cutout deeper than the status bar still
            // pads the content clear of it.
            Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The keyboard inset is read separately and passed on, not added to the bar insets.
            int keyboardBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int[] pad = ShellPolicy.contentPadding(
                sys.left, sys.top, sys.right, sys.bottom, keyboardBottom);
            // The array is ordered left, top, right, bottom. Its top value is also what
            // BarsBackground reads back as the split line.
            v.setPadding(pad[0], pad[1], pad[2], pad[3]);
            // Force a draw pass so the content shifts into the new padded box.
            v.invalidate();
            // Consume — we applied them ourselves, don't let them propagate further.
            return WindowInsetsCompat.CONSUMED;
        });

        // Initial bar colours from the bundled brand palette, so they are present from the
        // first frame.
        boolean darkMode = (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Both bars start with the same splash colour and the same icon contrast, taken from the
        // system night mode.
        int bar = getColor(R.color.splashBackground);
        applyBarColors(bar, darkMode, bar, darkMode);

        // Kick off the first inset dispatch now that the listener is attached.
        ViewCompat.requestApplyInsets(contentView);
    }

    // The colours last applied, so they can be re-applied later.
    private int barColor = 0xFFF6F4EF;
    private boolean barsDark = false;
    private int navBarColor = 0xFFF6F4EF;
    private boolean navBarsDark = false;
    private BarsBackground barsBackground;

    /**
     * Paint the system bars independently: the TOP colour behind the status bar and the BOTTOM
     * colour behind the gesture pill / nav buttons, and set each bar's icon contrast.
     */
    void applyBarColors(int top, boolean topDark, int bottom, boolean bottomDark) {
        // Stored before the WebView check, so reapplyBarColors still has the latest values if the
        // WebView is absent at this moment.
        barColor = top;
        barsDark = topDark;
        navBarColor = bottom;
        navBarsDark = bottomDark;
        // Paint the colours behind the WebView, on its parent, so the recessed strips under the
        // transparent bars always show them.
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web != null && web.getParent() instanceof View) {
            View parent = (View) web.getParent();
            // Reused only while it is still the parent's background. If anything replaced it, a
            // new drawable is installed.
            if (barsBackground != null && parent.getBackground() == barsBackground) {
                barsBackground.setColors(top, bottom);
            } else {
                barsBackground = new BarsBackground(parent, top, bottom);
                parent.setBackground(barsBackground);
            }
        }
        Window window = getWindow();
        // The bottom colour is also painted onto the decor view itself.
        window.getDecorView().setBackgroundColor(bottom);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // Light bars (dark icons) on a light background, light icons on a dark one.
        controller.setAppearanceLightStatusBars(!topDark);
        controller.setAppearanceLightNavigationBars(!bottomDark);
    }

    /** Re-apply the last colours. */
    void reapplyBarColors() {
        applyBarColors(barColor, barsDark, navBarColor, navBarsDark);
    }

    // Dedicated low-importance channel for a live voice/video call.
    private void createHopCallChannel() {
        // Low importance means the ongoing-call notification makes no sound.
        NotificationChannel hopCall = new NotificationChannel(
            "obvino_hop_call",
            "Hop calls",
            NotificationManager.IMPORTANCE_LOW
        );
        hopCall.setDescription("Active CHATTA Hop voice/video calls");
        hopCall.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(hopCall);
        }
    }

    // Route WebView media (getUserMedia) permission requests for TRUSTED origins through the
    // Android runtime flow: if the OS runtime permission isn't granted yet, ask for it, and grant
    // the WebView request once it is, deny if refused. Untrusted origins are denied outright.
    private PermissionRequest pendingWebMedia;
    /**
     * Used only to recognise this flow's result in onRequestPermissionsResult.
     */
    private static final int WEB_MEDIA_REQUEST = 4711;

    private void enableMediaPermissions() {
        WebView webView = getBridge().getWebView();
        if (webView == null) {
            return;
        }
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                String origin = request.getOrigin() == null ? null : request.getOrigin().toString();
                // Evaluated once against the current volatile list. A later setTrustedOrigins does
                // not affect this request.
                final boolean trusted = ShellPolicy.isTrustedMediaOrigin(origin, trustedOrigins);
                // pendingWebMedia is only read and written on the UI thread, which is why this
                // block runs there.
                runOnUiThread(() -> {
                    if (!trusted) {
                        request.deny();
                        return;
                    }
                    List<String> missing = missingOsPermissions(request.getResources());
                    if (missing.isEmpty()) {
                        request.grant(request.getResources());
                        return;
                    }
                    // Only one request can wait on the OS prompt. A newer request denies the older
                    // one, so neither is left unanswered.
                    if (pendingWebMedia != null) {
                        pendingWebMedia.deny();
                    }
                    pendingWebMedia = request;
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        missing.toArray(new String[0]),
                        WEB_MEDIA_REQUEST
                    );
                });
            }
        });
    }

    // The distinct OS runtime permissions a page is asking for (camera/mic) that aren't granted yet.
    private List<String> missingOsPermissions(String[] resources) {
        List<String> missing = new ArrayList<>();
        // Resources with no OS permission need no prompt. Duplicates are skipped, so two resources
        // mapping to the same permission produce a single prompt entry.
        for (String resource : resources) {
            String osPermission = ShellPolicy.osPermissionFor(resource);
            if (osPermission != null
                && !missing.contains(osPermission)
                && ContextCompat.checkSelfPermission(this, osPermission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(osPermission);
            }
        }
        return missing;
    }

    // After the OS runtime prompt: grant the WebView the resources whose OS permission is held,
    // or deny if none are.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or with no request waiting, are ignored.
        if (requestCode != WEB_MEDIA_REQUEST || pendingWebMedia == null) {
            return;
        }
        PermissionRequest request = pendingWebMedia;
        // Cleared before answering, so a repeated result callback cannot answer the same request
        // twice.
        pendingWebMedia = null;
        List<String> allowed = new ArrayList<>();
        for (String resource : request.getResources()) {
            String osPermission = ShellPolicy.osPermissionFor(resource);
            // This allows a partial grant. If both camera and microphone were asked for and only
            // the microphone was allowed, only the microphone's resource is granted.
            if (osPermission == null || ContextCompat.checkSelfPermission(this, osPermission) == PackageManager.PERMISSION_GRANTED) {
                allowed.add(resource);
            }
        }
        if (allowed.isEmpty()) {
            request.deny();
        } else {
            request.grant(allowed.toArray(new String[0]));
        }
    }

    /**
     * Create the notification channel for ObviNo messages.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            "obvino_messages",
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("ObviNo chat message notifications");
        channel.enableVibration(true);
        channel.setShowBadge(true);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
