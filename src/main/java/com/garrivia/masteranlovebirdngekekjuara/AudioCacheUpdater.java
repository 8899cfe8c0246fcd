package com.garrivia.masteranlovebirdngekekjuara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under a map other than the current one: SET_DOWNLOADED marks
 * KEY cached and DOWNLOADED at PATH in the map AUDIO_CACHE_FILENAME (from AudioCacheService's
 * table, else its file), writes that map's file and broadcasts SAVED or ERROR with the intent's
 * extras (KEY, PATH and the autoplay extras among them). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.KEY");
        String path = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.PATH");
        File file = getFileStreamPath(fileName);
        String action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map that is neither in the table nor saved yet starts empty.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
