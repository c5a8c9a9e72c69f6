package com.bramerex.mohmad;

/**
 * One entry of an AudioCacheMap: where the file for a key is kept, its display name, its state,
 * whether the file is in the cache, and how many bytes of it were read.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String name = "";
    public CacheState state = CacheState.READY;
    public boolean cached;
    public int progress;

    /**
     * The item reported for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
