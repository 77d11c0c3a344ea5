/*
 * Shows a full-screen ring screen for one call, built from the "callData" bundle in the launching
 * intent. The screen is set to appear over the lock screen and wake the display before its layout
 * is set. bind runs on create and again on every new intent, so the screen always reflects the
 * newest call. Answering waits for the keyguard to be dismissed and then starts the answer intent,
 * while declining passes the bundle to CallRegistry.decline; both paths finish the activity.
 */
package com.obvino.mobile.calls;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvino.mobile.R;

/**
 * Full-screen incoming-call UI, launched from the notification full-screen
 * intent.
 *
 * This screen only shows caller metadata already carried in the call data.
 * Accepting hands off to MainActivity; declining rejects the session through
 * CallRegistry.
 */
public class IncomingCallActivity extends Activity {
    /**
     * Call bundle for the session now shown; it is replaced on every bind and is null when the
     * intent carried no "callData", which answer and decline check.
     */
    private Bundle data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showOverLockScreen();
        setContentView(R.layout.activity_incoming_call);
        // If bind finishes the activity, the listeners below are still attached, but the screen is
        // already being torn down.
        bind(getIntent());

        findViewById(R.id.call_answer).setOnClickListener(view -> answer());
        findViewById(R.id.call_decline).setOnClickListener(view -> decline());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, and bind swaps in its
        // data so answer and decline act on the new session.
        setIntent(intent);
        bind(intent);
    }

    /**
     * Returns null when there is no bundle or the bundle has no "sessionId".
     */
    String sessionId() {
        return data == null ? null : data.getString("sessionId");
    }

    private void bind(Intent intent) {
        data = intent == null ? null : intent.getBundleExtra("callData");

        String sessionId = sessionId();
        if (sessionId == null || CallRegistry.wasCancelled(sessionId)) {
            // Ringing has already ended - do not show a dead ring screen.
            finish();
            return;
        }
        // Registration happens only after the session has passed the checks above.
        CallRegistry.setRingScreen(this);

        String caller = CallPolicy.callerName(data.getString("invitedByName"));
        // Only the first entry of the copy array, the title, is used on this screen.
        String[] copy = CallPolicy.copy(caller, data.getString("participantCount"));
        ((TextView) findViewById(R.id.call_avatar)).setText(CallPolicy.initials(caller));
        ((TextView) findViewById(R.id.call_name)).setText(caller);
        ((TextView) findViewById(R.id.call_title)).setText(copy[0]);
    }

    private void showOverLockScreen() {
        // API 27 added these activity methods; older releases need the window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            //noinspection deprecation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep the screen lit while it rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void answer() {
        if (data == null) {
            finish();
            return;
        }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // A null manager or an unlocked keyguard answers at once. If dismissal fails or is
        // cancelled, openAnswered never runs and the screen keeps ringing.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            // Answer only once the keyguard has been dismissed.
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    openAnswered();
                }
            });
            return;
        }
        openAnswered();
    }

    private void openAnswered() {
        // The ring screen finishes after handing off, so it does not stay behind the answered
        // call.
        startActivity(IncomingCallNotifier.answerIntent(this, data));
        finish();
    }

    private void decline() {
        if (data != null) {
            // A missing bundle skips the decline, but the screen still closes.
            CallRegistry.decline(getApplicationContext(), data, null);
        }
        finish();
    }
}
