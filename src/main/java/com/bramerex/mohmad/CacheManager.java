/*
 * Cache operations addressed by key, the track's download location; the player calls
 * setCurrentFile with its cache file as soon as it connects and later asks for downloads by key.
 */
package com.bramerex.mohmad;

import com.bramerex.mohmad.CacheItem.CacheState;

/**
 * What a bound client may ask of the audio cache (AudioCacheService).
 */
public interface CacheManager {
    void setCurrentFile(String filename);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isItemPresent(String key);

    boolean isItemCached(String key);

    String getFilePath(String key);

    String getItemName(String key);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setItemAvailable(String key, boolean isAvailable);

    void setItemState(String key, CacheState state);

    void setItemProgress(String key, int bytesRead);

    void setItemProgressAndState(String key, int bytesRead, CacheState state);

    void requestMerge(String filename);
}
