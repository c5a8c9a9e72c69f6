package com.bramerex.mohmad;

/**
 * Where a track's audio can be read: a cached file's path, or the track's URL.
 */
public class TrackData {

    public final String source;
    public final boolean isFile;

    public TrackData(String source, boolean isFile) {
        this.source = source;
        this.isFile = isFile;
    }
}
