/*
 * Keeps cache items by download URI in an access-ordered LinkedHashMap, so iteration runs from
 * least to most recently used. Setters create a missing item on demand through item(), and every
 * insertion goes through put, which evicts from the head while the map exceeds its capacity and
 * deletes each evicted cached file with a FileDeleteTask, reporting the result to the delete
 * listener. Getters never add entries; they return a fresh default item for unknown keys. read and
 * write turn the map into a JSON array and back in LRU order.
 */
package com.bramerex.mohmad;

import com.bramerex.mohmad.CacheItem.CacheState;
import com.bramerex.mohmad.FileDeleteTask.DeleteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the download URI), least recently used first. Past its capacity
 * the least recently used item is dropped and its cached file deleted. Its methods are
 * synchronized, because the saver writes it out on a worker thread.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean rc);
    }

    /**
     * Capacity zero: anything put into it is evicted again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener stateListener;
    public CacheMapListener deleteListener;

    private final int capacity;
    /**
     * Access order is on, so each get of a key moves it to the tail; containsKey does not change
     * order.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheMapListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a new default item that is not stored, so changing it has no effect
        // on the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheState state) {
        synchronized (this) {
            // The listener is called after the lock is released, so it does not run while holding
            // this map's monitor.
            item(key).state = state;
        }
        if (stateListener != null) {
            stateListener.onStateChanged(key, state);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public String getName(String key) {
        return getItem(key).name;
    }

    public synchronized void setProgress(String key, int bytesRead) {
        item(key).progress = bytesRead;
    }

    /**
     * Two separate locked steps: another thread may see the new progress before the new state.
     */
    public void setProgressAndState(String key, int bytesRead, CacheState state) {
        setProgress(key, bytesRead);
        setState(key, state);
    }

    /**
     * The app's folder for cached audio files.
     */
    public String getDirectory() {
        return new File(AudioplayerApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A file path in getDirectory() for the key: its hash, then its last path segment.
     */
    public String generatePath(String key) {
        // Example: a key ending in "/My Song.mp3?t=1" gives "<8 hex digits of its
        // hash>-My_Song.mp3"; a negative hash prints as its two's complement, so the prefix is
        // always eight digits.
        return new File(getDirectory(), String.format("%08x-%s", key.hashCode(), nameOf(key)))
                .getAbsolutePath();
    }

    /**
     * Takes in the other map's items that this one lacks, or that the other has cached and this
     * one has not.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock and released before this map is locked,
            // so the two monitors are never held together. The copied items are the same objects,
            // so after merging both maps share them.
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                // An existing key is replaced only when the other copy is cached and this one is
                // not; the replacing put also moves it to the tail.
                if ((mine == null) || (entry.getValue().cached && !mine.cached)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static String nameOf(String key) {
        // With no '/', lastIndexOf gives -1 and the whole key is used. The query is cut off and
        // every character outside letters, digits, '.', '_' and '-' becomes '_'.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return ((query >= 0) ? name.substring(0, query) : name).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Callers must hold this map's lock; every caller here is synchronized.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.name = nameOf(key);
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Runs from the head, the least recently used entry; with capacity zero the item just
        // added is removed too.
        while (items.size() > capacity) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            final CacheItem dropped = entry.getValue();
            // Only cached items with a non-empty path have a file to delete.
            if (dropped.cached && (dropped.path.length() > 0)) {
                // The listener is captured now, so one set later does not receive this result.
                final CacheMapListener listener = deleteListener;
                new FileDeleteTask(new DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        if (listener != null) {
                            listener.onFileDeleted(entry.getKey(), dropped.path, result);
                        }
                    }
                }).execute(dropped.path);
            }
        }
    }

    //----------------------------------------------------------------------

    /**
     * Reads a map written by write().
     */
    public static AudioCacheMap read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Reads until the buffer is full or the stream ends, since one read may return fewer
            // bytes.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            JSONArray array = new JSONArray(new String(data, 0, n, "UTF-8"));
            // The map gets the default capacity and no delete listener; a file with more entries
            // than that capacity loses its first ones here, and their cached files are deleted as
            // in put.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = o.getString("path");
                item.name = o.getString("name");
                // An unknown state name throws IllegalArgumentException, which is turned into an
                // IOException below.
                item.state = CacheState.valueOf(o.getString("state"));
                item.cached = o.getBoolean("cached");
                item.progress = o.getInt("progress");
                // Entries come in the order write produced, least recent first, so putting them in
                // turn rebuilds the same LRU order.
                map.put(o.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock covers only building the JSON, not the disk write.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("name", item.name).put("state", item.state.name())
                            .put("cached", item.cached).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writing to a sibling file and renaming it over the target keeps the old file intact if
        // writing fails.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // A failed rename leaves the temporary file behind and reports the failure as an
        // IOException.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
