package com.garrivia.masteranlovebirdngekekjuara;

/**
 * One item of an audio cache map, keyed by its source URI.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key;
    public String fileName;
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item that stands for nothing: no key, no file, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
