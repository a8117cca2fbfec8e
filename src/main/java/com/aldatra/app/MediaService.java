package com.aldatra.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

/**
 * Фоновый сервис для музыки: держит уведомление плеера и передаёт
 * команды из него в MediaHub.
 */
public class MediaService extends Service {

    static final String ACTION_PAUSE = "com.aldatra.app.action.PAUSE";
    static final String ACTION_PLAY = "com.aldatra.app.action.PLAY";
    static final String ACTION_PREV = "com.aldatra.app.action.PREV";
    static final String ACTION_NEXT = "com.aldatra.app.action.NEXT";

    private static final String TAG = "ShumMedia";

    /** Запущенный экземпляр сервиса или null. */
    static MediaService current() {
        return current;
    }

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the same instance, so
     * an older instance being destroyed never clears a newer one.
     */
    private static MediaService current;

    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaHub hub = MediaHub.get(this);
        String action = intent != null ? intent.getAction() : null;

        // сначала уходим в foreground, иначе система завершит сервис
        goForeground(hub.buildNotification());
        if (!hub.hasMedia()) {
            // играть нечего — уведомление не оставляем
            stop();
            // START_NOT_STICKY means the system does not recreate the service after killing it; a
            // null intent is still handled above as "no action".
            return START_NOT_STICKY;
        }

        // Commands from the notification are applied only while there is media.
        if (action != null) hub.onNotificationAction(action);
        // на паузе foreground снимается с задержкой
        if (!hub.isPlaying()) hub.scheduleDetach();
        return START_NOT_STICKY;
    }

    /** Работает ли сервис в foreground. */
    boolean isForeground() {
        return foreground;
    }

    /**
     * Переводит сервис в foreground с данным уведомлением.
     *
     * @return удалось ли перейти в foreground
     */
    boolean goForeground(Notification notification) {
        try {
            // The media-playback type is passed only on Q and later; earlier releases get 0. On a
            // RuntimeException the foreground flag keeps its previous value and false is returned.
            ServiceCompat.startForeground(this, MediaHub.NOTIFICATION_ID, notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                            : 0);
            foreground = true;
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground denied", e);
            return false;
        }
    }

    void update(Notification notification) {
        MediaHub.get(this).notifyNow(notification);
    }

    /**
     * Снимает foreground, оставляя уведомление на месте.
     * См. MediaHub.scheduleDetach.
     */
    void detach() {
        // The guard makes repeated calls no-ops, and the notification stays visible after the
        // detach.
        if (!foreground) return;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        foreground = false;
    }

    void stop() {
        // Unlike detach, this removes the notification even when the service is no longer in the
        // foreground.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }

    /** Приложение убрали из «последних» — сообщаем MediaHub и останавливаемся. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MediaHub.get(this).onTaskRemoved();
        stop();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (current == this) current = null;
        foreground = false;
        super.onDestroy();
    }

}
