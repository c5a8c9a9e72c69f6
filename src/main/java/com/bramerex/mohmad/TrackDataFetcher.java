package com.bramerex.mohmad;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the audio of a track on a worker thread: its cached file when the cache holds it, else
 * its location, checked over HTTP. The callback is told on that thread: onTrackInfo with the
 * data, or onError and then onTrackInfo(null) when the audio can't be had.
 */
public class TrackDataFetcher {

    public interface TrackInfoCallback {
        void onTrackInfo(TrackData trackData);

        void onError(String cause, int errorCode);
    }

    /** The audio is not there: a missing file or an HTTP 404. */
    static final int ERROR_NOT_FOUND = -1;
    /** The server answered with another status. */
    static final int ERROR_HTTP = -2;
    /** Reading failed. */
    static final int ERROR_IO = -3;

    private final CacheManager cacheManager;

    public TrackDataFetcher(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void fetch(final AudioItem item, final TrackInfoCallback callback) {
        final String cachedPath = ((cacheManager != null) && cacheManager.isItemCached(item.location))
                ? cacheManager.getFilePath(item.location)
                : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackData trackData = (cachedPath != null)
                        ? checkFile(cachedPath, callback)
                        : checkUrl(item.location, callback);
                callback.onTrackInfo(trackData);
            }
        }, "TrackDataFetcher").start();
    }

    private static TrackData checkFile(String path, TrackInfoCallback callback) {
        if (new File(path).isFile()) {
            return new TrackData(path, true);
        }
        callback.onError("Missing file " + path, ERROR_NOT_FOUND);
        return null;
    }

    private static TrackData checkUrl(String location, TrackInfoCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            int code = connection.getResponseCode();
            if ((code >= 200) && (code < 300)) {
                return new TrackData(location, false);
            }
            callback.onError("HTTP " + code + ": " + location,
                    (code == HttpURLConnection.HTTP_NOT_FOUND) ? ERROR_NOT_FOUND : ERROR_HTTP);
        } catch (IOException e) {
            callback.onError(e.toString(), ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
