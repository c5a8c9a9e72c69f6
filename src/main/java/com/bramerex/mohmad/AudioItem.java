/*
 * Immutable record of one track: the grid shows its title and downloads the cache entry keyed by
 * its location.
 */
package com.bramerex.mohmad;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public final String location;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
