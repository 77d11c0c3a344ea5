package com.obvino.mobile.hop;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import com.obvino.mobile.calls.OngoingCallNotifier;

/**
 * The foreground service of a live call; it shows OngoingCallNotifier's notification under the
 * id that OngoingCallNotifier.update refreshes.
 */
public class HopForegroundService extends Service {

    /** True from onCreate to onDestroy. */
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService must be answered by startForeground. ServiceCompat drops
        // the type below API 29, where it does not exist.
        ServiceCompat.startForeground(this, OngoingCallNotifier.NOTIFICATION_ID, OngoingCallNotifier.build(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
