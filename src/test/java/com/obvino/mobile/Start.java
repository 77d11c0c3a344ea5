/*
 * Starts MainActivity through WebClient under Robolectric, then prints what came up: the bridge's
 * page URL, the class behind each named plug-in, every notification channel, and the self-managed
 * phone accounts.
 */
package com.obvino.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=Start): does the host's part, the launcher starting MainActivity
 * (under Robolectric, this project's device), and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = WebClient.start(null);
        System.out.println("web client: " + activity.getBridge().getAppUrl());
        for (String name : new String[] {"ScreenshotProtection", "HopBridge", "ShareTarget", "NativeShell", "NativeSurfaces", "PushNotifications"}) {
            System.out.println("plug-in " + name + ": " + activity.getBridge().getPlugin(name).getInstance().getClass().getName());
        }
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        // Polls up to 500 times at 10 ms, about five seconds, because the self-managed account can
        // appear after setup returns. The loop stops early once one exists, so the print shows an
        // empty list only if none registered in time.
        for (int i = 0; i < 500 && telecom.getSelfManagedPhoneAccounts().isEmpty(); i++) {
            Thread.sleep(10);
        }
        System.out.println("phone account: " + telecom.getSelfManagedPhoneAccounts());
    }
}
