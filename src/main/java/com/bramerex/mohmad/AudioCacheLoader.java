/*
 * Loads a saved audio cache map on a background worker and reports the outcome as a local
 * broadcast. The FILENAME extra names a file in the app's private file storage; AudioCacheMap.read
 * parses it, and AudioCacheService.registerCacheMap makes the map available under that same name.
 * The broadcast action ends with the result word and carries the filename and the MERGE_AND_DELETE
 * flag, so a receiver can decide what to do with the loaded map.
 */
package com.bramerex.mohmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, registers the map with AudioCacheService under that name and
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED (the service was destroyed while
 * reading) otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
        // Stays ERROR for a null or empty filename and for a read that throws IOException.
        String result = "ERROR";
        if ((filename != null) && (filename.length() > 0)) {
            final File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);
                    // Checked after the read, so a map finished while the service was being
                    // destroyed is not registered.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCacheMap(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final Intent broadcast = new Intent("com.example.audio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed even when it was null, so receivers must allow for that.
        broadcast.putExtra("com.example.audio.extra.FILENAME", filename);
        broadcast.putExtra("com.example.audio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
