package com.bramerex.mohmad;

import com.bramerex.mohmad.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface CacheListener {
    void onStateChanged(String file, CacheState state);
}
