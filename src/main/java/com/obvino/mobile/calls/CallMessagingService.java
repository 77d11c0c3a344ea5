package com.obvino.mobile.calls;

import android.content.Context;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvino.mobile.push.ChatPushNotifier;

import java.util.Map;

/**
 * FCM entry for data pushes, by "kind": "chat" is a conversation notification, "call" rings
 * (sessionId, invitedByName, participantCount), "call_cancel" stops the ringing of a call the
 * caller hung up before it was answered. A refreshed FCM token reaches the push-notifications
 * plug-in through the inherited onNewToken.
 */
public class CallMessagingService extends MessagingService {

    /** The calls channel, made before any call rings. */
    public static void ensureChannel(Context context) {
        IncomingCallNotifier.ensureChannel(context);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (ChatPushNotifier.isChatPush(data)) {
            ChatPushNotifier.show(this, data);
            return;
        }
        String sessionId = data.get("sessionId");
        if (sessionId == null) {
            return;
        }
        if ("call_cancel".equals(data.get("kind"))) {
            CallRegistry.cancel(this, sessionId);
        } else if ("call".equals(data.get("kind"))) {
            Bundle call = ChatPushNotifier.toBundle(data);
            if (!TelecomCalls.addIncoming(this, call)) {
                IncomingCallNotifier.show(this, call);
            }
        }
    }
}
