/*
 * Declares the calls a bound client makes on the audio cache. They cover choosing or merging cache
 * maps by file name, and starting and cancelling downloads. They also cover reading or setting an
 * item's status, flag and progress, and asking for its cached, temporary and directory paths.
 * Every item call is keyed by the item's source URI string.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.PendingIntent;

/**
 * The audio cache's calls, as a bound client makes them.
 */
public interface AudioCacheApi {
    void selectCache(String fileName);

    void mergeAndDeleteCache(String fileName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean flagged);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

    String getCachedPath(String fromUri);

    String getItemTempPath(String fromUri);

    String getCacheDirectory();
}
