package com.garrivia.masteranlovebirdngekekjuara;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by source URI, least recently used first. Past its capacity the least recently used
 * item is dropped and its file deleted. The loader, saver and updater read and write maps on their
 * worker threads, so every method holds the map's lock. A map file is a JSON array of items in
 * that order.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The app's files folder, set by AudioCacheService.onCreate; downloads go to its "audio" folder.
     */
    static File root;

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                dropped(eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(final CacheItem item) {
        if (!item.cached || item.fileName == null)
            return;
        final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The item for a key, created with status READY if the map lacks it.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    /**
     * statusListener is told only when the status changes.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * CacheItem.empty() for a key the map lacks.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The item's file in getDirectory(), or "" while it has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * The file beside getPath() that DownloadEngine writes before moving it into place.
     */
    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + DownloadEngine.TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        return new File(root, "audio").getAbsolutePath();
    }

    /**
     * A new unique name that keeps the extension of the URI's last path segment.
     */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * Takes the other map's items that this map lacks, as its most recently used.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("key", item.key);
                object.put("fileName", item.fileName);
                object.put("cached", item.cached);
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.fileName = object.optString("fileName", null);
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                map.items.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
