/*
 * Downloads one URL to a file for each queued intent and reports each stage as a local broadcast:
 * DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED. As an IntentService it runs
 * onHandleIntent for one intent at a time on a worker thread, while onStartCommand runs on the
 * main thread. This split is what lets a CANCEL intent stop the current download: it checks its
 * URI and timestamp against the volatile fields set for the running job. Each broadcast copies the
 * request's extras so receivers can tell jobs apart. ProgressListener carries the cancel flag into
 * DownloadEngine's callbacks.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching CANCEL or by onDestroy. onHandleIntent reads it after the download
     * returns, so it reports CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the job in progress. They are written on the worker thread and read on
     * the main thread when a CANCEL arrives, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Listener of the current download, replaced for each job. onStartCommand and onDestroy set
     * its flag so that its onProgress starts returning true in the middle of a transfer.
     */
    volatile ProgressListener listener;

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the FROM_URI put next wins over any value they
        // held.
        if (intent != null && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a download still in progress when
        // the service is destroyed stops sending progress.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.action.CANCEL")) {
                String fromUriToCancel = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI");
                long timestampOfCancelRequest = intent.getLongExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TIMESTAMP", 0L);
                // A zero on either side skips the check; otherwise an older cancel is ignored. For
                // example, a job started at 1000 is cancelled by a request stamped 1200 but not by
                // one stamped 900.
                boolean timestampOk = (timestampOfCancelRequest == 0L || timestamp == 0L || timestampOfCancelRequest >= timestamp);
                // A cancel with no FROM_URI stops whatever is running, and an empty one never
                // matches. Otherwise it must equal the current URI and pass the timestamp test.
                if (fromUriToCancel == null || (fromUriToCancel.length() > 0 && fromUriToCancel.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // stopSelf() is given no start id, so the service is asked to stop regardless
                    // of other queued requests.
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL intents included, which is
        // why onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; one that matched nothing is not a download.
        if ("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in the shared fields before any check, so a CANCEL arriving during the download
        // can compare against them.
        fromUri = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garrivia.masteranlovebirdngekekjuara.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true. With false, an existing target is returned without downloading and is
        // still reported as DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra("com.garrivia.masteranlovebirdngekekjuara.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel wins even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means an IOException was already broadcast as ERROR, so nothing more is
        // sent.
        if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TO_PATH", result.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock for the transfer, announces DOWNLOADING and
     * runs DownloadEngine with a new ProgressListener. Returns the file, or null after
     * broadcasting an IOException as ERROR.
     */
    private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toLocation = new File(toPath);
        // A directory target gets a name guessed from the URL. For example, a link ending in
        // /files/song.mp3 is saved in that directory as song.mp3.
        if (toLocation.isDirectory()) {
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toLocation = new File(toLocation, name);
        }

        if (!overwrite && toLocation.exists())
            return toLocation;

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Continue the download without the lock
                    e.printStackTrace();
                }
            }

            // Announce download start
            Intent broadcast = new Intent();
            broadcast.setAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TO_PATH", toLocation.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);

            // A new listener for each job, holding a copy of the request intent, replaces the
            // previous one in the shared field that cancel requests reach.
            listener = new ProgressListener(fromUri, new Intent(originalIntent));
            DownloadEngine.download(fromUri, toLocation, acceptHeader, unacceptableMimeTypes, listener);
            return toLocation;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs after success, an IOException or any other exception, so the lock is let go
            // whichever way the download ends.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Turns DownloadEngine callbacks into PROGRESS broadcasts and hands the cancel flag back
     * through onProgress.
     */
    final class ProgressListener implements DownloadEngine.DownloadCallback {
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;
        private String fromUri;
        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        /**
         * For example, a 100 MB file gives a 5 MB buffer, and a 10 MB file's 512 KB is raised to 2
         * MB. Before setTotalBytes is called, totalBytes is 0, so 2 MB is used.
         */
        @Override
        public int bufferSize() {
            // 5% of the total file size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        @Override
        public boolean onProgress(long bytesRead) {
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.garrivia.masteranlovebirdngekekjuara.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.PROGRESS_BYTES", bytesRead);
                broadcast.putExtra("com.garrivia.masteranlovebirdngekekjuara.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }
}
