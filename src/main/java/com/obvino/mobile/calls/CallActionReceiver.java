/*
 * Turns a Decline broadcast into CallRegistry.decline, which stops the ringing and records the
 * decline for the web client.
 */
package com.obvino.mobile.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** The incoming-call notification's Decline action. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = CallActions.dataOf(intent);
        // Answer intents, and intents without callData, are ignored here.
        if ("decline".equals(CallActions.actionOf(intent)) && data != null) {
            CallRegistry.decline(context.getApplicationContext(), data, null);
        }
    }
}
