/*
 * Updates a cache file other than the one in use after its download finished. It changes the map
 * registered under the file's name when there is one, otherwise the map read from the file, or a
 * new empty map when the file does not exist yet. It then writes the map back and sends a local
 * broadcast echoing the key, path and autoplay extras so a receiver can start playback.
 */
package com.bramerex.mohmad;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerex.mohmad.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY cached at PATH in AUDIO_CACHE_FILENAME (its registered map, else the file), saves the file
 * and broadcasts SAVED; ERROR or CANCELLED (the service was destroyed) otherwise. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's notification so the service meets the foreground requirement of
        // startForegroundService.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is ignored and sends no broadcast.
            return;
        }
        final String filename = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audio.extra.KEY");
        final String path = intent.getStringExtra("com.example.audio.extra.PATH");
        String result = "ERROR";
        // Checked once, before any work; a destruction during the write is not noticed.
        if (cancelled) {
            result = "CANCELLED";
        } else if ((filename != null) && (filename.length() > 0) && (key != null) && (path != null)) {
            try {
                final File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                // The state is set last, so a state listener sees the path and cached flag already
                // updated.
                map.setState(key, CacheState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent for every outcome, so key and path may be null on ERROR.
        final Intent broadcast = new Intent("com.example.audio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audio.extra.KEY", key);
        broadcast.putExtra("com.example.audio.extra.PATH", path);
        broadcast.putExtra("com.example.audio.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false));
        broadcast.putExtra("com.example.audio.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
