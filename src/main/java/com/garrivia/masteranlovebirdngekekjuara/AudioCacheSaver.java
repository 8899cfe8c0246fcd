/*
 * Persists an in-memory cache map to its file on the IntentService's worker thread and reports the
 * result by a local broadcast. AudioCacheUpdater shares foregroundNotification with this service.
 * Each service posts it under its own notification id.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(EXTRA_FILENAME) to that file in the app's files and
 * broadcasts SAVED or ERROR with EXTRA_FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept apart from AudioCacheUpdater's id 3, so the two foreground notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that the saver and the updater show while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        // The channel id must already name a created channel, because Android 8 and later refuse a
        // foreground notification on an unknown channel.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the service is in the foreground
        // before the first write starts.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A null here means the service's table has no map under this name; nothing is written and
        // ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays the default until writeTo returns without throwing.
        String action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // writeTo holds the map's lock and replaces the whole file, so setters on other
                // threads wait until the JSON is written.
                map.writeTo(getFileStreamPath(fileName));
                action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
