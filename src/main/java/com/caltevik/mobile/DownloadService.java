/*
 * Keeps a foreground notification showing overall download progress for as long as the download
 * manager reports active tasks, and stops itself once none remain. `start` launches the service;
 * `onCreate` creates the channel, enters the foreground with a placeholder, then subscribes to the
 * manager. Each start command and each manager callback goes through `onChanged`, which either
 * refreshes the notification from the manager's summary and percent or leaves the foreground and
 * stops. `onTimeout` pauses active downloads before stopping, and `onDestroy` unsubscribes.
 */
package com.caltevik.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground-сервис загрузок: пока есть активные задачи, держит
 * постоянное уведомление с общим прогрессом. Саму загрузку ведёт
 * {@link DownloadManager}; сервис только показывает уведомление.
 */
public class DownloadService extends Service implements DownloadManager.Listener {

    /**
     * One fixed id is shared by `startForeground` and `notify`, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION = 4107;
    private static final String CHANNEL = "descargas";

    /**
     * Any failure to start is swallowed, so the caller gets no signal that the service did not
     * run.
     */
    static void start(Context c) {
        try {
            Intent it = new Intent(c, DownloadService.class);
            // On API 26+ a service started this way must call `startForeground` soon after, which
            // `onCreate` does.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Throwable ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Descargas",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Avance de las descargas para ver sin internet");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ch);
        }
        // A percent of 0 makes the placeholder show an indeterminate bar until real progress
        // arrives.
        Notification n = build("Preparando descargas…", 0);
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION, n);
        // Subscribing only after entering the foreground means every callback finds the service
        // already in the foreground.
        DownloadManager.get(this).addListener(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadManager.get(this).pump();
        // Checking right away means a start with nothing active stops the service at once.
        onChanged(true);
        return START_NOT_STICKY; // не перезапускаться сам — останавливаемся когда очередь пуста
    }

    @Override public void onChanged(boolean queueChange) {
        DownloadManager mgr = DownloadManager.get(this);
        // With no active tasks, the service leaves the foreground and stops instead of showing an
        // empty notification.
        if (mgr.activeCount() == 0) {
            // очередь пуста — гасим foreground и самого себя
            stopForegroundCompat();
            stopSelf();
            return;
        }
        // A failed `notify` is ignored and the previous notification stays on screen.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION, build(mgr.summary(), mgr.overallPercent()));
        } catch (Throwable ignored) {}
    }

    private void stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= 24) stopForeground(Service.STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
    }

    /**
     * Active downloads are paused before the service leaves the foreground and stops.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        // истёк лимит времени foreground-сервиса — ставим загрузки на паузу
        DownloadManager.get(this).pauseAllActive();
        stopForegroundCompat();
        stopSelf();
    }

    @Override public void onDestroy() {
        // Unsubscribing keeps the manager from calling back into a destroyed service.
        DownloadManager.get(this).removeListener(this);
        super.onDestroy();
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification build(String text, int pct) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // `FLAG_IMMUTABLE` exists only from API 23, so older versions use just
        // `FLAG_UPDATE_CURRENT`.
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        // With `CLEAR_TOP` and `SINGLE_TOP`, a tap brings back an existing `MainActivity` rather
        // than stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
        b.setSmallIcon(R.drawable.icon)
                .setContentTitle("RPlay · Descargas")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, pct, pct <= 0);
        return b.build();
    }
}
