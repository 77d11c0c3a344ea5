package com.obvino.mobile;

import android.app.Activity;
import android.content.res.Configuration;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Exposes native-shell concerns to the web client: the system-bar look, and which origins the
 * shell may grant media to.
 */
@CapacitorPlugin(name = "NativeShell")
public class NativeShellPlugin extends Plugin {

    /**
     * Colour the top strip (behind the status bar) and the gesture/nav strip (behind the pill and
     * the buttons) independently, and flip each bar's icon contrast.
     *
     * `bottomColor`/`bottomDark` default to the top pair so a caller that only has one colour
     * still covers both bars.
     */
    @PluginMethod
    public void setBarColors(PluginCall call) {
        // The fallback equals MainActivity's initial barColor.
        final int topColor = ShellPolicy.parseColor(call.getString("color", ""), 0xFFF6F4EF);
        // Boolean.TRUE.equals treats a null result as false.
        final boolean topDark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        final int bottomColor = ShellPolicy.parseColor(call.getString("bottomColor", ""), topColor);
        // bottomDark defaults to topDark, matching the colour fallback on the line above.
        final boolean bottomDark = Boolean.TRUE.equals(call.getBoolean("bottomDark", topDark));
        final Activity activity = getActivity();
        // Any other host resolves without changing anything, so the web side never waits on it.
        if (!(activity instanceof MainActivity)) {
            call.resolve();
            return;
        }
        // Window and view changes must run on the UI thread. The call resolves only once the
        // colours are applied.
        activity.runOnUiThread(() -> {
            ((MainActivity) activity).applyBarColors(topColor, topDark, bottomColor, bottomDark);
            call.resolve();
        });
    }

    /**
     * Replace the set of origins trusted to use the camera and microphone. At most the first 64
     * entries are read; entries that don't normalize to an origin are skipped.
     */
    @PluginMethod
    public void setTrustedOrigins(PluginCall call) {
        JSArray raw = call.getArray("origins", new JSArray());
        List<String> origins = new ArrayList<>();
        try {
            // The cap counts raw entries, including those that are skipped, so entries after index
            // 63 are never read.
            for (int i = 0; i < raw.length() && i < 64; i++) {
                String normalized = ShellPolicy.normalizeOrigin(raw.getString(i));
                if (normalized != null) {
                    origins.add(normalized);
                }
            }
        } catch (JSONException e) {
            // Rejecting here returns before setTrustedOrigins runs, so the previously trusted list
            // stays in place.
            call.reject("origins must be strings");
            return;
        }
        // The list is replaced, not merged, so an empty or missing array clears every trusted
        // origin.
        MainActivity.setTrustedOrigins(origins);
        call.resolve();
    }

    /**
     * Reapply the last bar colours after a configuration change.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        Activity host = getActivity();
        if (host instanceof MainActivity) {
            // Posted to run on the UI thread after the current configuration change has been
            // handled.
            host.getWindow().getDecorView().post(((MainActivity) host)::reapplyBarColors);
        }
    }
}
