/*
 * Builds the Telecom connection for an incoming self-managed call and routes Telecom's requests to
 * the call's surfaces: showing UI goes to IncomingCallNotifier, and a reject goes to CallRegistry.
 * The connection is registered by session id, so a later answer, decline or remote cancel can
 * disconnect it. If Telecom refuses the call, the notification rings on its own.
 */
package com.obvino.mobile.calls;

import android.content.Context;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The self-managed ConnectionService behind TelecomCalls. A self-managed call shows its own
 * UI: the incoming-call notification and its ring screen.
 */
public class CallConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Bundle data = TelecomCalls.callDataOf(request.getExtras());
        Ringing connection = new Ringing(getApplicationContext(), data);
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAudioModeIsVoip(true);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // The shown name is the trimmed pushed name, or "Someone" when it is missing or blank.
        connection.setCallerDisplayName(CallPolicy.callerName(data.getString("invitedByName")),
                TelecomManager.PRESENTATION_ALLOWED);
        connection.setRinging();
        // Registered before it is returned, so CallRegistry.stop can find, disconnect and destroy
        // it by session id; a null sessionId leaves it unregistered.
        CallRegistry.ringing(data.getString("sessionId"), connection);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        // Telecom would not take the call: ring with the notification instead.
        IncomingCallNotifier.show(this, TelecomCalls.callDataOf(request.getExtras()));
    }

    private static final class Ringing extends Connection {
        private final Context context;
        private final Bundle data;

        Ringing(Context context, Bundle data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public void onShowIncomingCallUi() {
            IncomingCallNotifier.show(context, data);
        }

        @Override
        public void onAnswer() {
            context.startActivity(IncomingCallNotifier.answerIntent(context, data));
        }

        @Override
        public void onReject() {
            // Passes this connection itself, so it is disconnected as REJECTED even when it was
            // never registered.
            CallRegistry.decline(context, data, this);
        }
    }
}
