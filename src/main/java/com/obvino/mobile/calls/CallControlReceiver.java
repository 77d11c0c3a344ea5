package com.obvino.mobile.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvino.mobile.hop.HopBridgePlugin;

/**
 * The ongoing-call notification's End / Mute / Unmute controls, handed to the web client
 * through HopBridge, which runs the call.
 */
public class CallControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores broadcasts without the control action.
        if (!"com.obvino.mobile.CALL_CONTROL".equals(intent.getAction())) return;
        HopBridgePlugin.onControl(intent.getStringExtra("control"), intent.getStringExtra("sessionId"));
    }
}
