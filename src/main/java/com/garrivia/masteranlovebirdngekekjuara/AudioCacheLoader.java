/*
 * Runs on the IntentService's one worker thread, one intent at a time. It turns a saved map file
 * into an in-memory AudioCacheMap and hands it to AudioCacheService. The outcome is then reported
 * by a local broadcast, so only receivers inside this app hear it.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map file EXTRA_FILENAME from the app's files, files it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the bare name inside the app's private files folder.
        File file = getFileStreamPath(fileName);
        String action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.LOADED";
        if (!file.exists()) {
            action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // putCache is reached only after readFrom returns, so a read or parse failure
                // leaves the service's table as it was.
                AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag is echoed back, defaulting to false, so the receiver can act on it
        // without keeping its own record.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
