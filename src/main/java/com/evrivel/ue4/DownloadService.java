/*
 * Foreground service that, once started, posts a minimal ongoing notification and asks to be
 * restarted if it is killed. Bound clients reach the instance through DownloadBinder and call
 * startDownloadThread and stopDownloadThread, which keep at most one DownloadThread referenced.
 * Shutdown removes the notification and stops the service.
 */
package com.evrivel.ue4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class DownloadService extends Service {
    public static Logger Log = new Logger("UE4", "DownloadService");

    /**
     * Returned from every onBind, so clients in the same process can call the service object
     * directly.
     */
    private DownloadBinder mBinder = new DownloadBinder();

    public class DownloadBinder extends Binder {
        public DownloadService getDownloadService() {
            return DownloadService.this;
        }
    }

    private void createNotification() {
        Log.debug("DownloadService createNotification");
        // From Android 8.0 a notification must name a channel, so a minimum-importance channel is
        // created first; repeated starts reuse the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String chanId = "FGame";
            final String chanName = "ForegroundService";
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel chan = new NotificationChannel(
                    chanId, chanName, NotificationManager.IMPORTANCE_NONE);
            chan.setImportance(NotificationManager.IMPORTANCE_MIN);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(chan);
            // Both branches use notification id 1, so each start replaces the same notification.
            startForeground(1, new Notification.Builder(this, chanId)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        } else {
            startForeground(1, new Notification.Builder(this)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotification();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, with a null intent.
        return START_STICKY;
    }

    public void Shutdown() {
        stopForeground(true);
        stopSelf();
    }

    private DownloadThread mDownloadThread = null;

    /**
     * Does nothing while a thread is held; otherwise it creates a fresh thread, because a Thread
     * object can be started only once.
     */
    public void startDownloadThread() {
        if (mDownloadThread != null) {
            return;
        }
        Log.debug("DownloadService startDownloadThread");
        mDownloadThread = new DownloadThread();
        mDownloadThread.Init();
    }

    public void stopDownloadThread() {
        if (mDownloadThread == null) {
            return;
        }
        Log.debug("DownloadService stopDownloadThread");
        // Shutdown only clears the thread's run flag, and the field is dropped at once, so a new
        // thread may start while the old one finishes its last sleep.
        mDownloadThread.Shutdown();
        mDownloadThread = null;
    }
}
