/*
 * Lets the web client set or clear the window's secure flag, which keeps the app's content out of
 * screenshots and screen recordings while it is set.
 */
package com.obvino.mobile;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenshotProtection")
public class ScreenshotProtectionPlugin extends Plugin {
    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A call without "enabled" reads as false, so it clears the protection.
        final Boolean enabled = call.getBoolean("enabled", false);
        getActivity().runOnUiThread(() -> {
            if (Boolean.TRUE.equals(enabled)) {
                getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                );
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
        // Resolves before the posted UI-thread change runs, so the web side may continue before
        // the flag actually changes.
        call.resolve();
    }
}
