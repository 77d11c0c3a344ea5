package com.obvino.mobile.calls;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.obvino.mobile.R;

import java.util.Collections;

/**
 * App side of the Telecom integration: registers the self-managed phone
 * account and adds incoming calls through it.
 */
public final class TelecomCalls {
    /** Stable id: registered once, reused for every call. */
    private static final String ACCOUNT_ID = "obvino_hop";
    /** Extras bundle key carrying the push metadata through Telecom. */
    static final String EXTRA_CALL_DATA = "com.obvino.mobile.CALL_DATA";

    /**
     * Cached registration state; reset to false on failure so the next call tries registering
     * again.
     */
    private static volatile boolean accountReady = false;

    private TelecomCalls() {}

    static PhoneAccountHandle handle(Context context) {
        return new PhoneAccountHandle(
                new ComponentName(context, CallConnectionService.class), ACCOUNT_ID);
    }

    static Uri address(String sessionId) {
        // The session id travels as the SIP address; the "sip" scheme must match the one
        // registered on the account.
        return Uri.fromParts("sip", sessionId, null);
    }

    /** Registers the phone account once; returns whether it is registered. */
    public static boolean ensureAccount(Context context) {
        if (accountReady) {
            return true;
        }
        TelecomManager manager = context.getSystemService(TelecomManager.class);
        if (manager == null) {
            return false;
        }
        try {
            // Self-managed means this app supplies its own call UI; Telecom does not show the
            // system in-call screen.
            manager.registerPhoneAccount(PhoneAccount.builder(handle(context),
                            context.getString(R.string.app_name))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setSupportedUriSchemes(Collections.singletonList("sip"))
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_notification))
                    .build());
            accountReady = true;
        } catch (RuntimeException ignored) {
            // Registration rejected: report the account as unavailable.
            accountReady = false;
        }
        return accountReady;
    }

    /**
     * Asks Telecom to add the incoming call. Returns true when Telecom
     * accepted the call, false otherwise so the caller can fall back to the
     * full-screen notification.
     */
    public static boolean addIncoming(Context context, Bundle data) {
        // ensureAccount runs as an argument, so registration is attempted even when the policy
        // then declines Telecom.
        if (!CallPolicy.useTelecom(Build.VERSION.SDK_INT, ensureAccount(context))) {
            return false;
        }
        String sessionId = data.getString("sessionId");
        TelecomManager manager = context.getSystemService(TelecomManager.class);
        if (manager == null || sessionId == null) {
            return false;
        }
        try {
            PhoneAccountHandle handle = handle(context);
            // When Telecom will not take another call now, returning false lets the caller use the
            // notification instead.
            if (!manager.isIncomingCallPermitted(handle)) {
                return false;
            }
            Bundle callData = new Bundle();
            // The push data is nested one level under EXTRA_CALL_DATA; callDataOf undoes exactly
            // this wrapping.
            callData.putBundle(EXTRA_CALL_DATA, data);

            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address(sessionId));
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callData);

            manager.addNewIncomingCall(handle, extras);
            return true;
        } catch (RuntimeException ignored) {
            // Telecom refused the call: mark the account for re-registration.
            accountReady = false;
            return false;
        }
    }

    /** Unpacks the metadata bundle carried by Telecom back into ringing data. */
    static Bundle callDataOf(Bundle telecomExtras) {
        if (telecomExtras == null) {
            // Never returns null: missing data yields an empty bundle, whose "sessionId" reads as
            // null.
            return new Bundle();
        }
        Bundle callExtras = telecomExtras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        // Accepts either the full Telecom extras or the already unpacked incoming-call extras,
        // since both can hold EXTRA_CALL_DATA.
        Bundle data = callExtras == null ? telecomExtras : callExtras;
        Bundle callData = data.getBundle(EXTRA_CALL_DATA);
        return callData == null ? new Bundle() : callData;
    }
}
