package com.obvino.mobile.hop;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.obvino.mobile.calls.CallActions;
import com.obvino.mobile.calls.IncomingCallNotifier;
import com.obvino.mobile.calls.OngoingCallNotifier;

/**
 * The web client's side of a call: it reports the call's state for the ongoing-call
 * notification, ends the call, takes the pending call action and hears of the notification's
 * controls.
 */
@CapacitorPlugin(name = "HopBridge")
public class HopBridgePlugin extends Plugin {

    /** The live instance, set by load(), so the static pokes can reach the web client. */
    private static volatile HopBridgePlugin live;

    @Override
    public void load() {
        live = this;
    }

    /** Tells the web client a call action waits to be taken; retained until a listener takes it. */
    public static void pokeCallAction() {
        HopBridgePlugin plugin = live;
        if (plugin != null) plugin.notifyListeners("callAction", new JSObject(), true);
    }

    /** A notification control ("end", "mute", "unmute") for the session, handed to the web client. */
    public static void onControl(String control, String sessionId) {
        HopBridgePlugin plugin = live;
        if (plugin != null) {
            plugin.notifyListeners("callControl",
                    new JSObject().put("control", control).put("sessionId", sessionId), true);
        }
    }

    /**
     * The call's state: sessionId, state, title, muted, video and startedAt (wall-clock
     * milliseconds). Starts the foreground service when it isn't running; otherwise the
     * notification is refreshed in place.
     */
    @PluginMethod
    public void updateCall(PluginCall call) {
        // Stored first, so a service started below builds its notification from this state.
        OngoingCallNotifier.update(getContext(), new OngoingCallNotifier.State(
                call.getString("sessionId"),
                call.getString("state"),
                call.getString("title"),
                Boolean.TRUE.equals(call.getBoolean("muted", false)),
                Boolean.TRUE.equals(call.getBoolean("video", false)),
                call.getData().optLong("startedAt", 0L)));
        if (!HopForegroundService.isRunning()) {
            getContext().startForegroundService(new Intent(getContext(), HopForegroundService.class));
        }
        call.resolve();
    }

    /** The call ended: forgets its state and stops the foreground service. */
    @PluginMethod
    public void endCall(PluginCall call) {
        OngoingCallNotifier.clear(call.getString("sessionId"));
        getContext().stopService(new Intent(getContext(), HopForegroundService.class));
        call.resolve();
    }

    /** The pending call action, once: action, sessionId and callData; empty when there is none. */
    @PluginMethod
    public void takeCallAction(PluginCall call) {
        Bundle pending = CallActions.takePending();
        JSObject ret = new JSObject();
        if (pending != null) {
            Bundle data = pending.getBundle("callData");
            JSObject callData = new JSObject();
            if (data != null) {
                for (String key : data.keySet()) callData.put(key, data.get(key));
                ret.put("sessionId", data.getString("sessionId"));
            }
            ret.put("action", pending.getString("action"));
            ret.put("callData", callData);
        }
        call.resolve(ret);
    }

    /** Whether a ringing call may show its full-screen ring screen. */
    @PluginMethod
    public void canUseFullScreen(PluginCall call) {
        call.resolve(new JSObject().put("allowed", IncomingCallNotifier.canUseFullScreen(getContext())));
    }
}
