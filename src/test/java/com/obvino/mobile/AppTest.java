package com.obvino.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 7: the shell as the launcher starts it and as the web client calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startBringsUpPluginsChannelsAndPhoneAccount() throws Exception {
        MainActivity activity = WebClient.start(null);
        for (String plugin : new String[] {"ScreenshotProtection", "HopBridge", "ShareTarget", "NativeShell", "NativeSurfaces"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[] {"obvino_messages", "obvino_hop_call", "obvino_calls"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        for (int i = 0; i < 500 && shadowOf(telecom).getAllPhoneAccountsCount() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(telecom).getSelfManagedPhoneAccounts().size());
    }

    @Test
    public void insetsPadTheWebViewParentAndBarsPaintSplitAtTheTopPadding() throws Exception {
        MainActivity activity = WebClient.start(null);
        View parent = (View) activity.getBridge().getWebView().getParent();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 24))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 60, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build();
        ViewCompat.dispatchApplyWindowInsets(parent, insets);
        assertArrayEquals(new int[] {10, 60, 0, 300},
            new int[] {parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), parent.getPaddingBottom()});
        int splash = activity.getColor(R.color.splashBackground);
        assertEquals(Arrays.asList("60-200:" + splash, "0-60:" + splash), strips(parent, 200));
        RuntimeEnvironment.setQualifiers("night");
        activity = WebClient.start(null);
        int dark = 0xFF1B1F24;
        assertEquals(Arrays.asList("0-200:" + dark, "0-0:" + dark), strips((View) activity.getBridge().getWebView().getParent(), 200));
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void textZoomFollowsFontScaleAtStartAndOnChange() {
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = WebClient.start(null);
        WebView web = activity.getBridge().getWebView();
        assertEquals(130, web.getSettings().getTextZoom());
        Configuration bigger = new Configuration(activity.getResources().getConfiguration());
        bigger.fontScale = 2f;
        activity.onConfigurationChanged(bigger);
        assertEquals(150, web.getSettings().getTextZoom());
    }

    @Test
    public void barColorsFromTheWebClientAreReappliedAfterAConfigurationChange() throws Exception {
        MainActivity activity = WebClient.start(null);
        View parent = (View) activity.getBridge().getWebView().getParent();
        String id = WebClient.call(activity, "NativeShell", "setBarColors",
            "{\"color\":\"#112233\",\"dark\":true,\"bottomColor\":\"#80445566\"}");
        assertTrue(WebClient.answer(id, 1).getBoolean("success"));
        int top = parent.getPaddingTop();
        List<String> colours = Arrays.asList(top + "-200:" + 0x80445566, "0-" + top + ":" + 0xFF112233);
        assertEquals(colours, strips(parent, 200));
        WindowInsetsControllerCompat bars =
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
        parent.setBackground(null);
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(colours, strips(parent, 200));
    }

    @Test
    public void mediaIsGrantedToOwnAndTrustedOriginsOnly() throws Exception {
        MainActivity activity = WebClient.start(null);
        WebClient.answer(WebClient.call(activity, "NativeShell", "setTrustedOrigins",
            "{\"origins\":[\"HTTPS://Meet.Example.org:443/\",\"https://x.org/path\"]}"), 1);
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        Media other = ask(activity, "https://x.org", audio);
        assertEquals("denied", other.answer);
        Media own = ask(activity, "https://chatapp.example", audio, video);
        assertEquals(null, own.answer);
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        activity.onRequestPermissionsResult(4711, new String[0], new int[0]);
        assertEquals("granted [" + audio + "]", own.answer);
        Media trusted = ask(activity, "https://meet.example.org", audio);
        assertEquals("granted [" + audio + "]", trusted.answer);
    }

    @Test
    public void screenshotProtectionSetsAndClearsFlagSecure() throws Exception {
        MainActivity activity = WebClient.start(null);
        WebClient.answer(WebClient.call(activity, "ScreenshotProtection", "setEnabled", "{\"enabled\":true}"), 1);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebClient.answer(WebClient.call(activity, "ScreenshotProtection", "setEnabled", "{}"), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void sharesReachTheWebClientOnColdAndWarmStart() throws Exception {
        Robolectric.setupContentProvider(SharingApp.class, "com.example.sharing");
        Uri photo = Uri.parse("content://com.example.sharing/photo");
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo").toPath(), "PNGDATA".getBytes());
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "  look  ").putExtra(Intent.EXTRA_STREAM, photo);
        MainActivity activity = WebClient.start(send);
        String listener = WebClient.listen(activity, "ShareTarget", "shared");
        JSONObject shared = WebClient.answer(listener, 1).getJSONObject("data");
        assertEquals("look", shared.getString("text"));
        JSONObject file = shared.getJSONArray("files").getJSONObject(0);
        assertEquals("evil.png", file.getString("name"));
        assertEquals("image/png", file.getString("type"));
        assertEquals("PNGDATA", new String(Files.readAllBytes(new File(file.getString("path")).toPath())));
        // Past the first, a foreign file:// URI is refused; ten files at most are delivered.
        ArrayList<Uri> many = new ArrayList<>(Arrays.asList(photo, Uri.parse("file:///sdcard/x")));
        many.addAll(Collections.nCopies(11, photo));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));
        JSONArray files = WebClient.answer(listener, 2).getJSONObject("data").getJSONArray("files");
        assertEquals(10, files.length());
        assertTrue(files.getJSONObject(9).getString("path").endsWith("/shared/9-evil.png"));
    }

    @Test
    public void shellPolicyAndShareRules() {
        assertEquals("https://host", ShellPolicy.normalizeOrigin(" HTTPS://Host:443// "));
        assertEquals("http://h:8080", ShellPolicy.normalizeOrigin("http://h:8080"));
        for (String bad : new String[] {"https://h/p", "ftp://h", "https://u@h", "https://h?q", "https://", null}) {
            assertEquals(bad, null, ShellPolicy.normalizeOrigin(bad));
        }
        assertFalse(ShellPolicy.isTrustedMediaOrigin("https://x.chatapp.example", null));
        assertFalse(ShellPolicy.isTrustedMediaOrigin("http://chatapp.example", Arrays.asList("bad")));
        assertTrue(ShellPolicy.isTrustedMediaOrigin("http://h", Arrays.asList("HTTP://H:80/")));
        assertArrayEquals(new int[] {0, 0, 0, 24}, ShellPolicy.contentPadding(-5, -1, 0, 24, 10));
        assertEquals(24, ShellPolicy.topStripHeight(40, 24));
        assertEquals(0, ShellPolicy.topStripHeight(10, -3));
        assertTrue(ShellPolicy.isShareableUri("CONTENT", "a.b", "com.obvino.mobile"));
        assertFalse(ShellPolicy.isShareableUri("content", "com.obvino.mobile.files", "com.obvino.mobile"));
        assertFalse(ShellPolicy.isShareableUri("content", "", null));
        assertEquals("cd.txt", ShellPolicy.safeFileName("a\\b/c\u0001d?.txt", "f"));
        assertEquals("f", ShellPolicy.safeFileName("...", "f"));
        assertEquals("shared-file", ShellPolicy.safeFileName(null, null));
        assertEquals("y" + "x".repeat(115) + ".txt", ShellPolicy.safeFileName("z".repeat(10) + "y" + "x".repeat(115) + ".txt", "f"));
        assertArrayEquals(new int[] {100, 100, 85, 150, 123}, new int[] {ShellPolicy.textZoomPercent(Float.NaN),
            ShellPolicy.textZoomPercent(0f), ShellPolicy.textZoomPercent(0.8f), ShellPolicy.textZoomPercent(2f), ShellPolicy.textZoomPercent(1.234f)});
        assertEquals(0xFF336699, ShellPolicy.parseColor(" #336699", 1));
        assertEquals(0x80336699, ShellPolicy.parseColor("#80336699", 1));
        for (String bad : new String[] {"336699", "#12345", "#zzzzzz", null}) {
            assertEquals(1, ShellPolicy.parseColor(bad, 1));
        }
        assertEquals(null, ShellPolicy.osPermissionFor(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " " + "t".repeat(4100));
        assertEquals(4000, ShareTargetPlugin.sharedText(text).length());
        assertEquals(null, ShareTargetPlugin.sharedText(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")));
        assertEquals(null, ShareTargetPlugin.sharedText(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "t")));
    }

    /** The sharing app's provider: its real file, its type and a hostile display name. */
    public static class SharingApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"../.evil:.png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "photo"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** What BarsBackground paints on a 100 x height canvas: "top-bottom:colour" per strip. */
    private static List<String> strips(View parent, int height) {
        List<String> drawn = new ArrayList<>();
        parent.getBackground().setBounds(0, 0, 100, height);
        parent.getBackground().draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add((int) top + "-" + (int) bottom + ":" + paint.getColor());
            }
        });
        return drawn;
    }

    private static Media ask(MainActivity activity, String origin, String... resources) {
        Media request = new Media(origin, resources);
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** A page's getUserMedia request. */
    private static final class Media extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String answer;

        Media(String origin, String[] resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted " + Arrays.toString(granted); }
        @Override public void deny() { answer = "denied"; }
    }
}
