package com.bramerex.mohmad;

/**
 * Told a track's metadata, or null when its audio has none.
 */
public interface MetadataCallback {
    void onMetadata(TrackInfo trackInfo);
}
