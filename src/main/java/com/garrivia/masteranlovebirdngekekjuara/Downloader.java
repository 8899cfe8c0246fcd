package com.garrivia.masteranlovebirdngekekjuara;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The player's way to the audio cache. It binds AudioCacheService, selects the player's cache map,
 * asks the cache to download a track's path and follows the cache's broadcasts for that URI. Every
 * listener call is made on the main thread.
 */
public class Downloader implements ServiceConnection {

    public interface DownloadListener {
        void onDownloadFinished(DownloadResult result);

        /**
         * code -1: the download failed, -2: it was cancelled, -3: it could not start (no network).
         */
        void onDownloadError(String error, int code);
    }

    /**
     * One download asked for. The URI is kept apart from the item, whose path becomes the cached
     * file once the download is finished.
     */
    private static final class Request {
        final String uri;
        final AudioItem item;
        final DownloadListener listener;

        Request(AudioItem item, DownloadListener listener) {
            this.uri = item.path;
            this.item = item;
            this.listener = listener;
        }
    }

    private final Context context;
    private final String cacheName;
    private final Runnable afterError;
    private final LocalBroadcastManager broadcastManager;
    private final CacheReceiver receiver = new CacheReceiver();
    /** Requests waiting for the binding, and then requests waiting for their outcome. */
    private final ArrayList<Request> queued = new ArrayList<>();
    private final ArrayList<Request> running = new ArrayList<>();
    private AudioCacheApi cache;
    /**
     * The key of the last STATUS_CHANGE to ERROR: the cache re-broadcasts the downloader's message
     * right after it, in an ERROR.
     */
    private String failedUri;
    private boolean closed;

    /**
     * @param cacheName  the name of the player's cache map, so that its downloads are saved and
     *                   found again
     * @param afterError run on the main thread after a listener was told of an error
     */
    public Downloader(Context context, String cacheName, Runnable afterError) {
        this.context = context.getApplicationContext();
        this.cacheName = cacheName;
        this.afterError = afterError;
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        this.context.bindService(new Intent(this.context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Downloads the item's path into the cache. Until the service is bound the request waits.
     */
    public void download(AudioItem item, DownloadListener listener) {
        if (closed)
            return;
        Request request = new Request(item, listener);
        if (cache == null) {
            queued.add(request);
        } else {
            start(request);
        }
    }

    /**
     * Stops following the cache and unbinds it. Outcomes that arrive later are not reported.
     */
    public void close() {
        if (closed)
            return;
        closed = true;
        broadcastManager.unregisterReceiver(receiver);
        context.unbindService(this);
        queued.clear();
        running.clear();
        cache = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (closed || !(binder instanceof ServiceBinder))
            return;
        cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
        cache.selectCache(cacheName);
        ArrayList<Request> waiting = new ArrayList<>(queued);
        queued.clear();
        for (Request request : waiting) {
            start(request);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    private void start(Request request) {
        // Registered before asking, so an answer that the cache gives at once is not missed.
        running.add(request);
        if (!cache.download(request.uri, false, false, null)) {
            running.remove(request);
            request.listener.onDownloadError(context.getString(R.string.download_no_network, request.item.title), -3);
            afterError.run();
        }
    }

    private void finished(String uri, String path) {
        for (Request request : take(uri)) {
            request.listener.onDownloadFinished(new DownloadResult(uri, path));
        }
    }

    private void failed(String uri, String message, int code) {
        ArrayList<Request> requests = take(uri);
        for (Request request : requests) {
            String error;
            if (code == -2) {
                error = context.getString(R.string.download_cancelled, request.item.title);
            } else {
                error = context.getString(R.string.download_failed, request.item.title);
                if (message != null && message.length() > 0) {
                    error = error + ": " + message;
                }
            }
            request.listener.onDownloadError(error, code);
        }
        if (!requests.isEmpty()) {
            afterError.run();
        }
    }

    /** Removes and returns the running requests for a URI. */
    private ArrayList<Request> take(String uri) {
        ArrayList<Request> result = new ArrayList<>();
        for (Iterator<Request> it = running.iterator(); it.hasNext(); ) {
            Request request = it.next();
            if (request.uri.equals(uri)) {
                result.add(request);
                it.remove();
            }
        }
        return result;
    }

    private final class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.BROADCAST_ACTION_DOWNLOADED.equals(action)
                    || AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null) {
                    finished(uri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
                }
            } else if (AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE.equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                if (uri == null)
                    return;
                // The message of an ERROR follows in the very next ERROR broadcast.
                failedUri = CacheItem.Status.ERROR.name().equals(status) ? uri : null;
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    failed(uri, null, -2);
                }
            } else if (AudioCacheService.BROADCAST_ACTION_ERROR.equals(action)) {
                // Other errors (a map that could not be saved or loaded) follow no STATUS_CHANGE
                // to ERROR and are not a download's.
                if (failedUri != null) {
                    String uri = failedUri;
                    failedUri = null;
                    failed(uri, intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), -1);
                }
            }
        }
    }
}
