package com.garrivia.masteranlovebirdngekekjuara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of caller: start intents handled by onStartCommand, and clients that bind and
 * call the AudioCacheApi methods on the object that onBind wraps. onStartCommand and the receivers
 * registered with LocalBroadcastManager both run on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions of the local broadcasts this service sends. STATUS_CHANGE carries the item key in
     * EXTRA_FILE and the enum name in EXTRA_STATUS. ERROR carries EXTRA_FILE and, when a message
     * is known, EXTRA_ERROR_MESSAGE. ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED and DELETED carry
     * EXTRA_FROM_URI and EXTRA_TO_PATH. SAVED, LOADED and CANCELLED carry EXTRA_FILENAME.
     */
    static final String BROADCAST_ACTION_STATUS_CHANGE = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ACTION_ERROR = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.ERROR";
    static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_ACTION_DOWNLOADING = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_ACTION_DOWNLOADED = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ACTION_DELETED = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.DELETED";
    static final String BROADCAST_ACTION_SAVED = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.SAVED";
    static final String BROADCAST_ACTION_LOADED = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.LOADED";
    /**
     * Sent only when a save or a load is cancelled; a cancelled download instead just moves its
     * item to CANCELLED in the map.
     */
    static final String BROADCAST_ACTION_CANCELLED = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.broadcast.CANCELLED";

    /**
     * Start-intent actions dispatched by onStartCommand; ACTION_ON_APPLAUNCH and ACTION_SET_ITEM
     * have empty branches, so they only bring the service up.
     */
    static final String ACTION_ON_APPLAUNCH = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.action.START";
    static final String ACTION_LOAD_CACHE = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.action.SET_ITEM";
    static final String ACTION_SAVE_CACHE = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.action.SAVE_CACHE";
    static final String ACTION_DOWNLOAD = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.garrivia.masteranlovebirdngekekjuara.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the helper services and with listeners. EXTRA_MERGE_AND_DELETE marks
     * a loader request made by mergeAndDeleteCache, and the loader receiver checks it on each
     * result to pick the merge path over the normal load path.
     */
    static final String EXTRA_FILENAME = "com.garrivia.masteranlovebirdngekekjuara.extra.FILENAME";
    static final String EXTRA_FILE = "com.garrivia.masteranlovebirdngekekjuara.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.garrivia.masteranlovebirdngekekjuara.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.garrivia.masteranlovebirdngekekjuara.extra.TO_PATH";
    static final String EXTRA_STATUS = "com.garrivia.masteranlovebirdngekekjuara.extra.STATUS";
    static final String EXTRA_AUTOPLAY = "com.garrivia.masteranlovebirdngekekjuara.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.garrivia.masteranlovebirdngekekjuara.extra.AUTOPLAY_INTENT";
    static final String EXTRA_ONLY_IF_CHANGED = "com.garrivia.masteranlovebirdngekekjuara.extra.ONLY_IF_CHANGED";
    static final String EXTRA_OVERWRITE = "com.garrivia.masteranlovebirdngekekjuara.extra.OVERWRITE";
    static final String EXTRA_MERGE_AND_DELETE = "com.garrivia.masteranlovebirdngekekjuara.extra.MERGE_AND_DELETE";

    /**
     * Handed to each map this service creates and re-attached to each map it adopts from the
     * static table, so deletions done inside a map reach listeners as DELETED, or as ERROR with a
     * formatted message naming the path when the delete failed.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance, so cache is not null before onCreate runs; onCreate replaces it
     * only if it is null or the EMPTY sentinel, then attaches statusCallback. It is set to null
     * only in onDestroy.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Attached as the status listener of the active map. Each change the map reports stamps
     * lastActivityTime, which hasChanged compares against lastSavedTime, then sends STATUS_CHANGE
     * and forwards the change to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * One id for both startForeground and the progress updates posted through notificationManager,
     * so each progress update replaces the content of the foreground notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String PREFERENCE_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix plus a cache file name; a true value tells
     * mergeAndDeleteCache that there is nothing to merge from that name. setNotFound writes it
     * when a merge load reports the file missing and after a merge has deleted the file.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * The value passed to each AudioCacheMap this service constructs, shared so the field
     * initializer, onCreate and switchCache build maps alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file the active map belongs to; empty until a cache is selected. Download
     * requests are tagged with it, and the receivers compare that tag with it to tell whether a
     * result belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * A load deferred until a save finishes: the saver receiver starts it after SAVED, CANCELLED
     * or ERROR and then clears it, while startLoad and a matching LOADED clear it too.
     */
    private String pendingFileName = "";
    /**
     * Name of the load in flight, empty when none. startLoad will not start a second load for the
     * same name, and the CANCELLED, FILE_NOT_FOUND and ERROR results of a normal load are ignored
     * unless they carry this name.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, reset to empty by each saver result; while set, startSave
     * refuses another save of that same name but still accepts other names.
     */
    private String savingFileName;
    private StatusListener statusListener;
    /**
     * Keys of downloads counted towards foregroundCount and not yet finished. It is set to null
     * whenever it becomes empty, so each reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * In-process broadcast manager used for every broadcast sent and every receiver registered
     * here; these broadcasts do not leave the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Time of the last status change, load or merge that altered the active map.
     */
    private long lastActivityTime;
    /**
     * Set from savingTime when the saver reports SAVED for the name being saved; it stays 0 until
     * then, so the first stamped activity counts as unsaved.
     */
    private long lastSavedTime;
    /**
     * Time at which the save now in flight was requested.
     */
    private long savingTime;
    /**
     * Number of counted downloads still running, lowered and clamped by the completion branches of
     * the receivers.
     */
    private int foregroundCount;

    /**
     * Maps keyed by cache file name. Being static, the table outlives a destroyed service instance
     * in the same process, so a later instance's switchCache can pick a map up again. putCache
     * creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each receiver is registered only if its field is null, and onDestroy unregisters and nulls
     * each one, so a receiver is not registered twice on the same instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Static hooks on helper classes receive the application context and the app's private
        // files directory before any command or receiver of this instance can run.
        NetworkUtil.context = getApplicationContext();
        AudioCacheMap.root = getFilesDir();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel is created here, before any
        // startForeground call posts to NOTIFICATION_CHANNEL_ID; low importance, hiding on the
        // lock screen and no badge, lights or vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced with a real map rather than used as the active one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        cache.statusListener = statusCallback;

        // Listens for the downloader's five outcomes; the receiver reads the AUDIO_CACHE_FILENAME
        // tag from each broadcast and compares it with currentFileName.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Listens for the saver's outcomes; savingFileName starts empty so the first startSave is
        // not refused.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        // Listens for the loader's outcomes; FILE_NOT_FOUND is filtered apart from ERROR so a
        // missing map can be flagged for merges.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Listens for results of updater requests, which are sent for downloads tagged with a
        // cache other than the active one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Each action reads its extras and calls the same method a bound client would, so both entry
     * points share one path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_ON_APPLAUNCH)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName. If both are empty, startSave
            // rejects the empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true; without it,
            // the save is requested even if nothing changed since the last one.
            boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!ifChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Loading by name does not switch currentFileName, and the LOADED result is applied
            // only if its name already equals currentFileName.
            startLoad(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent is forwarded to the downloader and sent by this service when the
            // finished download reports autoplay.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives, so requests not yet confirmed by a broadcast are not
        // resumed here.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result is handled while the map is being detached.
     * Because cache is nulled only after this, it stays non-null for as long as any receiver is
     * registered, which the receivers rely on.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Requests a save of the active map under currentFileName if it changed; startSave also
        // files the map in the static table, where it remains after cache is nulled below.
        saveIfChanged();

        // Listeners are detached because the map can outlive this instance in the static table;
        // switchCache re-attaches them when a later instance adopts it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound; that callback is not overridden here.
        return true;
    }

    /**
     * Makes fileName the active cache; the name must not be null, and an empty name is ignored.
     * With no map, switchCache adopts the map filed under that name or starts a fresh one; the
     * same name as now does nothing; with no name selected yet, the map in use is kept and filed
     * under fileName. Otherwise the old map is filed under the old name, a save of it is requested
     * and the switch starts from a fresh map. For example, going from "a" to an unseen "b" files
     * the old map under "a", saves "a" and starts loading "b".
     */
    public void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache == null) {
                switchCache(fileName, false);
            } else {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // Passing startDownloads as true keeps the map gathered before any name was chosen
                // instead of replacing it, so its entries end up filed under the new name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                } else {
                    // Store current cache for future use
                    putCache(currentFileName, cache);

                    // Now save the map
                    saveCache(currentFileName);

                    // Now change the cache
                    switchCache(fileName, false);
                }
            }
        }
    }

    /**
     * Folds the saved map of another cache file into the active one and then deletes that file;
     * only the loader request is made here and the LOADED result does the merge. It does not set
     * loadingFileName, so it neither blocks nor is blocked by startLoad. fileName must not be
     * null; the current name and names flagged not found in preferences are skipped.
     */
    public void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            if (fileName.equals(currentFileName)) {
                return;
            }

            // Check for a flag that indicates if a map file does not exist
            boolean mapDoesNotExist = false;

            if (fileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
                if (settings != null) {
                    // A missing flag reads as false, so a name that was never flagged is loaded.
                    mapDoesNotExist = settings.getBoolean(NOTFOUND_PREFIX + fileName, false);
                }
            }

            if (mapDoesNotExist)
                return;

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loaderIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * For a name that is not yet in the static table, this starts a fresh map (or keeps the
     * in-memory one when merging), registers it and asks the loader for a saved copy. The LOADED
     * broadcast for currentFileName then calls this again with startDownloads true. In that call
     * the loaded map takes over the entries gathered meanwhile through merge and becomes the
     * active map.
     */
    private void switchCache(String fileName, boolean startDownloads) {
        // A map already in the table, such as one filed by an earlier selectCache or a finished
        // load, is adopted directly without a new load.
        AudioCacheMap currentCache = getCache(fileName);
        if (currentCache == null) {
            // When merging, the in-memory map is kept under the new name for the load to merge.
            if (!startDownloads || cache == null)
                cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            putCache(fileName, cache);

            // Check for saved map
            startLoad(fileName);
        } else {
            // Listeners are re-attached because onDestroy clears them on the map it was using,
            // which may still sit in the table.
            currentCache.deleteListener = deleteCallback;
            currentCache.statusListener = statusCallback;
            // On the second call, made after LOADED, the table entry may be a different map from
            // the one in use meanwhile; the entries of the map in use are merged into it before it
            // becomes active. On a first call no merge happens, so a map filed earlier is taken as
            // it is.
            if (startDownloads && cache != null && currentCache != cache) {
                currentCache.merge(cache);
            }
            cache = currentCache;
        }

        // Set in both branches, before any load result arrives, so the LOADED receiver can match
        // the name it reports.
        currentFileName = fileName;
    }

    /**
     * Static so it needs only a context; null or empty names are ignored, and apply() writes the
     * flag asynchronously.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves whatever map is active under fileName, whichever name that map is currently filed
     * under.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Uses currentFileName, so nothing is saved while no cache name has been selected.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Refuses an empty name, a null map and a second save of the name already being saved. The
     * intent carries only the name; the map itself is filed under that name in the static table
     * just before the saver starts.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, map);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        // Set before the saver starts, so a SAVED result for this name is accepted and a repeat
        // request for it is refused until a result arrives.
        savingFileName = fileName;
        savingTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService from API 26 and plain startService before it.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Refuses an empty name and a second load of the name already loading; loadingFileName is set
     * before the loader starts so its results can be matched.
     */
    void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(loaderIntent);

        // A deferred load for this same name is covered by the one just started, so it is dropped.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Shorthand for a plain download with no overwrite and no autoplay.
     */
    public boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is cached with its file still on disk, or a
     * download request was sent; returns false when there is no map, the key is null or empty, or
     * the network is unavailable. For example, with overwrite false and a cached key whose file
     * was removed from disk, the existence check fails and the file is requested again.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight is not requested twice; it stays pending until a completion,
        // cancel or error branch removes it.
        if (isPending(fromUri))
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {

                String existingFile = cache.getPath(fromUri);

                File file = new File(existingFile);
                // The cached flag alone is not trusted; the file it points to must also exist
                // before the item is reported as already in the cache.
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingFile);
                    return true;
                }
            }

            // With no network, nothing is queued and the call returns false with the item
            // untouched.
            if (NetworkUtil.isAvailable()) {
                // Keep the service in the foreground while downloads are running
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED is one of the two states cancelDownload accepts, so a request can be
                // cancelled before the downloader reports DOWNLOADING.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The directory is created before the downloader writes into it; the result of
                // mkdirs is not checked.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The target name is recorded in the map before the intent is built, so getPath
                // below returns the path the downloader is told to write to.
                String downloadFile = cache.createFileName(fromUri);
                cache.setFileName(fromUri, downloadFile);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                downloaderIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(fromUri));
                downloaderIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the active cache name. If the active cache changes before
                // the download finishes, the receiver sees a tag that is no longer current and
                // sends the result to AudioCacheUpdater for the tagged cache.
                downloaderIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloaderIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.garrivia.masteranlovebirdngekekjuara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderIntent);
                // Marked pending only after the request is sent; the completion branches read this
                // to decide whether to lower foregroundCount.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    private boolean hasChanged() {
        // lastActivityTime moves on every status change, load and merge, while lastSavedTime moves
        // only when the saver confirms SAVED, to the time that save was requested. For example, a
        // change at 1000 and a save requested at 1200 give false, and a further change at 1300
        // gives true.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Each call raises the count and posts the notification again through startForeground; with
     * the same id, repeated calls update one notification.
     */
    private void startForegroundNotification(Notification foregroundNotification) {
        foregroundCount++;
        startForeground(NOTIFICATION_ID, foregroundNotification);
    }

    /**
     * Built once and reused, so progress updates only change the text and progress bar. Ongoing
     * and only-alert-once keep it from being swiped away or alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A null key or a null set, which stands for no pending downloads, gives false.
     */
    boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * The set is created lazily; adding a key already present leaves a single copy.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states are left alone. The downloader
     * is told through its CANCEL action, and its CANCELLED broadcast later sets the status and
     * releases the foreground count.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloaderIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * Needs a map, a non-empty key, an available network and the cached flag, otherwise returns
     * false. It then returns true even when the path is empty; a missing file is cleared from the
     * map at once, while an existing file is deleted asynchronously and reported through the
     * callback.
     */
    public boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isAvailable() && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {

                File file = new File(path);
                if (file.exists()) {

                    final AudioCacheMap map = cache;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // This runs after the asynchronous delete finishes, even after
                                // onDestroy, so it updates the map of the request.
                                map.setCached(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // Nothing to delete on disk, so the entry is reset straight away and no
                    // DELETED broadcast is sent.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A result counts as current when its cache tag equals currentFileName; otherwise DOWNLOADING,
     * PROGRESS, CANCELLED and ERROR are applied only if the active map also holds the key. cache
     * is non-null here because onDestroy unregisters this receiver before nulling it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String audioCacheFileName = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
                current = true;
            }
            if ("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Callback when download starts

                // Retrieve the data
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!current && !cache.contains(fromUri)))
                    return;

                String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                // The key is also added to the pending set, so isPending sees downloads whose
                // request came from another path; a key already added by download stays single.
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // Add fromUri to list of pending downloads
                addPendingDownload(fromUri);

                // Re-broadcast
                Intent aacIntent = new Intent();
                // Re-sent under this service's own action with the key and target path, so
                // listeners need only this service's actions.
                aacIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
                aacIntent.putExtra(EXTRA_FROM_URI, fromUri);
                aacIntent.putExtra(EXTRA_TO_PATH, filePath);

                localBroadcastManager.sendBroadcast(aacIntent);
            }

            // DOWNLOADED has two independent parts: the active map is updated when the result is
            // current or the map holds the key, and the updater is started when the result is not
            // current. A result tagged with another cache whose key the active map also holds
            // takes both paths.
            if ("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Callback when download is finished

                // Retrieve the data
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (current || cache.contains(fromUri)) {

                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Update metadata
                    cache.setCached(fromUri, true);
                    // Only the active map is updated here; a result tagged with another cache
                    // reaches its own map through the updater request below.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // Autoplay fires only when the request asked for it and carried a
                    // PendingIntent; a PendingIntent that has been cancelled is skipped without a
                    // broadcast.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Check whether this download was counted as a foreground download
                    boolean isForegroundDownload = current || isPending(fromUri);

                    // Remove download from list of pending downloads
                    if (pendingDownloads != null) {
                        // Removal has to come after isForegroundDownload is read, because
                        // isPending returns false once the key is gone.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Re-broadcast
                    broadcastDownloaded(fromUri, filePath);

                    // Release the foreground status if necessary
                    if (isForegroundDownload) {
                        // Every request that download() sends to the downloader raises this count
                        // through startForegroundNotification, and each finished, cancelled or
                        // failed download that counted lowers it. It is clamped at zero so extra
                        // completions cannot push it negative. When it reaches zero the map is
                        // saved if it changed, and the notification is removed along with the
                        // foreground state.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Call saveIfChanged() here, since there are no further downloads taking place
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A result tagged with another cache is sent to AudioCacheUpdater as
                // SET_DOWNLOADED, with that cache's name, the key and the path.
                if (!current) {

                    // Extract only the parts we care about
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Without a tag, key or target path there is nothing to address the update to,
                    // so it is dropped.
                    if (audioCacheFileName == null || audioCacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || path == null || path.isEmpty())
                        return;

                    // Build the intent
                    Intent updaterIntent = new Intent("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All extras of the downloader broadcast, autoplay ones included, are
                        // copied first, and the updater's own keys are set on top.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                    updaterIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                }
            }

            // PROGRESS only updates the notification; the item's status is left as it was.
            if ("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Callback to indicate download progress

                // Retrieve the data
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!current && !cache.contains(fromUri)))
                    return;
                long progress = intent.getLongExtra("com.garrivia.masteranlovebirdngekekjuara.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                // The notification shows only the file name. For "/files/audio/a1.mp3" the last
                // '/' gives "a1.mp3"; if there is no '/', the last backslash is tried, and a path
                // with neither is shown whole. A null path shows empty text.
                String fileName = "";
                if (filePath != null) {
                    int lastSlash = filePath.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = filePath.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        fileName = filePath.substring(lastSlash + 1);
                    } else {
                        fileName = filePath;
                    }
                }

                // setProgress takes int values, so the long byte counts are cast; missing extras
                // give 0 for both.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posting under NOTIFICATION_ID updates the foreground notification in place.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

            if ("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Callback to indicate download cancelled

                // Retrieve the data
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!current && !cache.contains(fromUri)))
                    return;
                // Only the status changes; the entry stays in the map and no CANCELLED broadcast
                // is sent.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Check whether this download was counted as a foreground download
                boolean isForegroundDownload = current || isPending(fromUri);

                // Remove download from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (isForegroundDownload) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Call saveIfChanged() here, since there are no further downloads taking place
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.ERROR".equals(action)) {
                // Retrieve the data
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!current && !cache.contains(fromUri)))
                    return;

                // A message from the downloader is passed on with the key; without one, the
                // generic error is sent with an empty EXTRA_FILE.
                cache.setStatus(fromUri, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent aacIntent = new Intent();
                    aacIntent.setAction(BROADCAST_ACTION_ERROR);
                    aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    aacIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    aacIntent.putExtra(EXTRA_FILE, fromUri);

                    localBroadcastManager.sendBroadcast(aacIntent);
                } else {
                    broadcastError();
                }

                // Check whether this download was counted as a foreground download
                boolean isForegroundDownload = current || isPending(fromUri);

                // Remove download from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (isForegroundDownload) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Call saveIfChanged() here, since there are no further downloads taking place
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts only results naming the save in flight. Each outcome clears savingFileName so the
     * same name can be saved again, then starts any deferred load. Only SAVED moves lastSavedTime,
     * so after a cancel or error hasChanged stays true and a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A SAVED for a name other than the one being saved is dropped without touching
                // lastSavedTime.
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                // The save counts from when it was requested, so a change made while the saver
                // was writing still counts as unsaved.
                lastSavedTime = savingTime;

                broadcastSaved(fileName);

                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }

            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Callback to indicate map saving cancelled

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastCancelled(fileName);

                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }

            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Retrieve the data
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastError();

                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Loader results come in two kinds: merge results for mergeAndDeleteCache, flagged by
     * EXTRA_MERGE_AND_DELETE, and normal results for startLoad. A normal LOADED is matched against
     * currentFileName, the other normal outcomes against loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0)
                    return;

                // Check if this is a merge/delete operation
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // The loaded map is looked up in the static table under fileName; if nothing is
                // there, the merge is skipped and nothing is broadcast. For example, with "a"
                // current and "b" merged, the active map's entries go into the map for "b", that
                // map becomes active and is filed under "a", the file for "b" is deleted, "b" is
                // flagged not found and its table entry removed.
                if (mergeAndDelete) {
                    boolean merged = false;

                    // A result for the name now active is ignored, since the steps below would
                    // delete the active cache's own file.
                    if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap tmpCache = getCache(fileName);
                        if (tmpCache != null) {
                            tmpCache.deleteListener = deleteCallback;
                            tmpCache.statusListener = statusCallback;
                            // The merge is skipped when the table entry already is the active map,
                            // which would otherwise merge a map into itself.
                            if (tmpCache != cache && cache != null) {
                                tmpCache.merge(cache);
                            }

                            cache = tmpCache;
                            putCache(currentFileName, cache);

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete result is ignored, and the not-found flag
                            // below is set either way, so later merges of this name are skipped.
                            File outputFile = getFileStreamPath(fileName);
                            String path = outputFile.getAbsolutePath();
                            if (outputFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) { }
                                });
                                deleteTask.execute(path);
                            }

                            setNotFound(AudioCacheService.this, fileName);

                            if (caches != null) {
                                caches.remove(fileName);
                            }

                            merged = true;
                        }
                    }

                    if (merged) {
                        // Stamping activity marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under currentFileName.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A normal load is applied only if its name is still current; a load for a
                    // name no longer active is dropped. The second switchCache call merges entries
                    // gathered during the load into the loaded map.
                    if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        // Clearing it lets a later startLoad request the same name again.
                        loadingFileName = "";
                    }
                }
            }

            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Callback to indicate map loading cancelled
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                broadcastCancelled(fileName);
                loadingFileName = "";
            }

            // For a merge, a missing file is flagged so mergeAndDeleteCache stops asking for it.
            // For a normal load, the fresh map set up by the first switchCache call stays active
            // and only a generic error is sent.
            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Check if this is a merge/delete operation
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                broadcastError();
                loadingFileName = "";
            }

            // Merge failures are dropped without a broadcast and without a not-found flag, so a
            // later mergeAndDeleteCache for that name will request it again.
            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Retrieve the data
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Check if this is a merge/delete operation
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete)
                    return;

                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * There is no current check here: the pending set alone decides whether foregroundCount is
     * lowered, and the active map is not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On SAVED, autoplay is sent if the broadcast carries the flag and a PendingIntent,
            // then DOWNLOADED is re-sent with the key and path taken from the updater's broadcast.
            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Retrieve the data
                String fromUri = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                String filePath = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                }

                // Check whether this download was counted as a foreground download
                boolean isForegroundDownload = isPending(fromUri);

                // Remove download from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                // Re-broadcast
                broadcastDownloaded(fromUri, filePath);

                // Release the foreground status if necessary
                if (isForegroundDownload) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Call saveIfChanged() here, since there are no further downloads taking place
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // CANCELLED and ERROR from the updater only release the pending key and the foreground
            // count; nothing is broadcast for them.
            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Callback to indicate cache update cancelled

                // Retrieve the data
                String fromUri = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Check whether this download was counted as a foreground download
                boolean isForegroundDownload = isPending(fromUri);

                // Remove download from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (isForegroundDownload) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Call saveIfChanged() here, since there are no further downloads taking place
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.garrivia.masteranlovebirdngekekjuara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Retrieve the data
                String fromUri = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Check whether this download was counted as a foreground download
                boolean isForegroundDownload = isPending(fromUri);

                // Remove download from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (isForegroundDownload) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Call saveIfChanged() here, since there are no further downloads taking place
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each helper builds a new intent with CATEGORY_DEFAULT, so a receiver's filter must include
     * that category to match it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FROM_URI, fromUri);
        aacIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FROM_URI, fromUri);
        aacIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_DELETED);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FROM_URI, fromUri);
        aacIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    void broadcastSaved(String fileName) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_SAVED);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_LOADED);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    void broadcastCancelled(String fileName) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_CANCELLED);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    /**
     * No key and no message: EXTRA_FILE is the empty string, so listeners cannot tell which item
     * or file failed.
     */
    void broadcastError() {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_ERROR);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    /**
     * Callers pass an item key as fileName, and it lands in EXTRA_FILE next to the message.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_ERROR);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aacIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        aacIntent.putExtra(EXTRA_FILE, fileName);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    void broadcastStatus(String key, CacheItem.Status status) {
        Intent aacIntent = new Intent();
        aacIntent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        aacIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so a listener can turn it back with
        // CacheItem.Status.valueOf.
        aacIntent.putExtra(EXTRA_STATUS, status.name());
        aacIntent.putExtra(EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(aacIntent);
    }

    /**
     * The accessors below delegate to the active map and fall back to a neutral value when cache
     * is null, which happens only after onDestroy: an empty item, false or an empty string.
     */
    public CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    public boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }

        return false;
    }

    public boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }

        return false;
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * The flag set here is the map's cached flag, the same one isCached reads and download checks.
     */
    public void setItemFlag(String fromUri, boolean flagged) {
        if (cache != null) {
            cache.setCached(fromUri, flagged);
        }
    }

    public void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public String getCachedPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }

        return "";
    }

    public String getItemTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }

        return "";
    }

    public String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    /**
     * Returns null for a null or empty name and before putCache has created the table.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }

        return null;
    }

    /**
     * A null map removes the entry; null or empty names are ignored, so a cache without a name is
     * never filed.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }
}
