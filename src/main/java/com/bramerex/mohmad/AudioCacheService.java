package com.bramerex.mohmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.bramerex.mohmad.AudioCacheMap.CacheMapListener;
import com.bramerex.mohmad.CacheItem.CacheState;
import com.bramerex.mohmad.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheManager methods near the end delegate to cacheMap and return neutral defaults (empty
 * string, false, CacheItem.empty()) once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Capacity handed to every AudioCacheMap this class creates: the field initializer,
     * switchCurrentFile when no map is registered for a name, and onCreate when the map is missing
     * or is AudioCacheMap.EMPTY.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Static registry of maps by cache file name, shared by every instance of the service and by
     * the static getCacheMap caller; it stays null until the first registerCacheMap call with a
     * non-empty name, so getCacheMap must treat null as "nothing registered".
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file the active cacheMap belongs to; empty until switchCurrentFile first
     * runs, and setCurrentFile treats empty as "no previous file" and merges the current map's
     * entries into the new file's map instead of saving them.
     */
    private String currentFileName = "";
    /**
     * A load request waiting for a save to finish; each of the three saver replies calls
     * startLoading for it, and it is emptied once a load for that name has been started.
     */
    private String pendingFileName = "";
    /**
     * Optional second recipient of item state changes; statusListener calls it after broadcasting,
     * and only when it is non-null.
     */
    private CacheListener listener;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty; startSaving refuses to start another save of the
     * same name while it is set, and the saver receiver ignores replies whose file name does not
     * match it.
     */
    private String savingFileName;
    /**
     * Wall-clock time of the last SAVED reply from the saver; cancelled or failed saves leave it
     * unchanged, so the map still counts as changed afterwards.
     */
    private long lastSaveTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty; startLoading will not start a second load of the
     * same name while it is set, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and
     * ERROR replies against it.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Null stands for an empty set: every removal that empties it resets it to null, and
     * addPendingDownload creates a new ArraySet on demand, so isPendingDownload must check for
     * null first.
     */
    private Set<String> pendingDownloads; // collection of downloads we started

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped by every item state change and after a load or merge; hasChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Given to each map this service creates or adopts, it turns the map's file-deletion results
     * into a DELETED broadcast with key and path, or an ERROR broadcast carrying the localized
     * "unable to delete" message with the path filled in.
     */
    private CacheMapListener deleteListener = new CacheMapListener() {
        @Override
        public final void onFileDeleted(final String key, final String path,
                final boolean rc) {
            if (rc) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. Field initializers run in declaration order, so statusListener, declared
     * further down, is still null here; that is why onCreate and switchCurrentFile attach the
     * state listener separately. Merges and file switches replace this object, and onDestroy sets
     * it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(
            AudioCacheService.getDefaultCapacity(), deleteListener);
    /**
     * Assigned in onCreate; every broadcast sent and every receiver registered by this service
     * goes through it, so none of them can be used before onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;

    //----------------------------------------------------------------------

    void startLoading(final String filename) {
        // don't reload if already loaded
        if ((filename != null) && (filename.length() > 0) && !filename
                .equals(loadingFileName)) {
            // Starts AudioCacheLoader for the name; recording it in loadingFileName first makes a
            // repeated request for the same name a no-op until a loader reply clears the field.
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audio.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // keep track of any that are pending
            if (filename.equals(pendingFileName)) {
                // The parked request is now in flight, so the saver receiver must not start it a
                // second time.
                pendingFileName = "";
            }
        }
    }

    /**
     * Attached as stateListener to each map made active; every state change stamps lastChangeTime,
     * so the next saveCacheIfChanged writes the map, and is re-sent as a STATUS_CHANGE broadcast.
     */
    private CacheListener statusListener = new CacheListener() {
        @Override
        public void onStateChanged(String file, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.example.audio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so a receiver can rebuild it with
            // CacheState.valueOf.
            intent.putExtra("com.example.audio.extra.STATUS", state.name());
            intent.putExtra("com.example.audio.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStateChanged(file, state);
            }
        }
    };

    /**
     * A null map removes the name's entry and a null or empty name is ignored; these guards matter
     * because ConcurrentHashMap rejects null keys and null values.
     */
    public static void registerCacheMap(final String filename,
            final AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            // create multimap if not done before
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and for names
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if ((filename == null) || (filename.length() <= 0)
                || (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    //----------------------------------------------------------------------

    private static void markNotFound(final Context context,
            final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences pref = context
                    .getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (pref != null) {
                // remember this file so that it isn't looked for again
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    // The flag is stored under "notfound_" plus the file name in the private
                    // "AudioCacheService" preferences, the same key requestMerge reads, so once it
                    // is set no merge load for that name is started again; apply writes it
                    // asynchronously.
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    //----------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A download concerns this service when the cache file name it was queued under equals
         * currentFileName (isCurrent) or the active map already has its key. DOWNLOADED, CANCELLED
         * and ERROR each end a download and give back one foreground hold when the download was
         * current or pending; DOWNLOADING and PROGRESS only update state and the notification.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent
                    .getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
            // queueDownload stamps currentFileName into each request, so once setCurrentFile has
            // switched files, earlier downloads stop counting as current even if their key is
            // still known.
            final boolean isCurrent =
                    (filename != null) && (filename.equals(currentFileName));

            // if a download is in progress then mark it as downloading
            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && ((isCurrent) || cacheMap.hasItem(key))) {
                    final String path = intent
                            .getStringExtra("com.example.audio.extra.TO_PATH");
                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    // Marking the key pending makes its later DOWNLOADED, CANCELLED or ERROR reply
                    // release a foreground hold; the release clamps the counter at zero.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            // if the download completed then update item state
            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrent) || cacheMap.hasItem(key)) {
                        final String path = intent
                                .getStringExtra("com.example.audio.extra.TO_PATH");
                        // The item is flagged as having a local file before its state moves to
                        // DOWNLOADED.
                        cacheMap.setCached(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        final boolean autoplay = intent
                                .getBooleanExtra("com.example.audio.extra.AUTOPLAY",
                                        false);
                        // Fires the PendingIntent supplied when the download was queued; a
                        // CanceledException only means there is nothing left to start, so it is
                        // ignored.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the key is removed from pendingDownloads below;
                        // afterwards isPendingDownload would always be false and a queued download
                        // for a non-current file would never release its hold.
                        boolean notify = isCurrent || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Releases one hold. Example: two downloads queued leave the count at 2;
                        // the first DOWNLOADED drops it to 1 and the service stays in the
                        // foreground; the second drops it to 0, which saves the map if it changed
                        // and removes the notification.
                        if (notify) {
                            if ((--foregroundCount) <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if the download was for a cache file that is
                    // not currently active then hand it to AudioCacheUpdater
                    if (!isCurrent) {
                        final String path = intent
                                .getStringExtra("com.example.audio.extra.TO_PATH");
                        // Hands a download queued under another cache file to AudioCacheUpdater. A
                        // key that is also in the active map has already been updated above, and
                        // then both happen.
                        if ((filename != null) && !filename.isEmpty()
                                && (key != null) && !key.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later, which expects the started service to call
                            // startForeground soon; the updater's replies arrive at
                            // AudioCacheUpdaterReceiver.
                            final Intent i = new Intent(
                                    "com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) { // copy autoplay extras
                                // Copies every extra of the downloader broadcast, including the
                                // autoplay ones; the putExtra calls below then set the file name,
                                // key and path under the updater's own keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(
                                    "com.example.audio.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            i.putExtra("com.example.audio.extra.KEY", key);
                            i.putExtra("com.example.audio.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // if the download is in progress then update the notification
            if ("com.example.audio.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.FROM_URI");
                if (((key != null) && (key.length() > 0)) && (isCurrent || cacheMap.hasItem(key))) {
                    final long progressBytes = intent
                            .getLongExtra("com.example.audio.extra.PROGRESS_BYTES",
                                    0);
                    final long totalBytes = intent
                            .getLongExtra("com.example.audio.extra.TOTAL_BYTES", 0);

                    final String path = intent
                            .getStringExtra("com.example.audio.extra.TO_PATH");
                    String displayName = "";
                    if (path != null) {
                        // The display name is the last path segment after '/', or after '\' when
                        // there is no '/'. Example: "/data/files/track.mp3" gives "track.mp3", and
                        // a path with neither separator is shown whole.
                        int p = path.lastIndexOf('/');
                        if (p < 0) {
                            p = path.lastIndexOf('\\');
                        }
                        if (p < 0) {
                            displayName = path;
                        } else {
                            displayName = path.substring(p + 1);
                        }
                    }
                    // The shared builder keeps the channel, icon and ongoing settings, so only
                    // text and progress change. Byte counts are cast to int for setProgress, so
                    // values above Integer.MAX_VALUE wrap.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager
                            .notify(R.id.audio_download_notification,
                                    notification);
                }
            }

            // if the download was cancelled through the FileDownloader then
            // update item state
            if ("com.example.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && ((isCurrent) || cacheMap.hasItem(key))) {
                    // The item stays in CANCELLED; unlike DOWNLOADED there is no hand-off to the
                    // updater for other cache files.
                    cacheMap.setState(key, CacheState.CANCELLED);
                    // Taken before the key is removed below, for the same reason as in the
                    // DOWNLOADED branch.
                    boolean notify = (isCurrent) || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (notify) {
                        if ((--foregroundCount) <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    // do not re-broadcast CANCELLED messages
                }
            }

            // if an error occurred then update item state
            if ("com.example.audio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrent) || (cacheMap.hasItem(key))) {
                        // The error is reported even when no hold is released, as long as the key
                        // is current or known to the active map.
                        cacheMap.setState(key, CacheState.ERROR);
                        final String errorMessage = intent
                                .getStringExtra("com.example.audio.extra.ERROR_MESSAGE");
                        // With a message from the downloader it is forwarded with the key in FILE;
                        // without one, broadcastError sends a generic error whose FILE is empty,
                        // so listeners cannot tell which item failed.
                        if ((errorMessage != null) && (errorMessage.length()
                                > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.audio.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.audio.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Taken before the key is removed below, as in the other terminal
                        // branches.
                        boolean notify = isCurrent || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (notify) {
                            if ((--foregroundCount) <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three saver replies act only when the file name equals savingFileName; each clears
         * it and starts any parked load, so a load requested during a save runs once that save
         * ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Setting this to now makes hasChangedSinceSave false until the next state
                    // change stamps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    // process parked request (if any)
                    if ((pendingFileName != null) && (pendingFileName.length()
                            > 0)) {
                        // pendingFileName is emptied afterwards even when startLoading skips the
                        // request because that name is already loading.
                        startLoading(pendingFileName);
                        pendingFileName = ""; // clear pending request
                    }
                }
            }

            if ("com.example.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // lastSaveTime is left alone, so the map still counts as changed and the next
                    // hold release or ONLY_IF_CHANGED request saves it again.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // process parked request (if any)
                    if ((pendingFileName != null) && (pendingFileName.length()
                            > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = ""; // clear pending request
                    }
                }
            }

            if ("com.example.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // As with a cancelled save, lastSaveTime stays unchanged so a later save is
                    // still attempted.
                    broadcastError();

                    savingFileName = "";

                    // process parked request (if any)
                    if ((pendingFileName != null) && (pendingFileName.length()
                            > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = ""; // clear pending request
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED arrives in two kinds: MERGE_AND_DELETE replies, from loads started by
         * requestMerge, fold another file's map into the active one; plain replies finish a
         * startLoading for the current file. requestMerge does not set loadingFileName, so the
         * merge path leaves that field alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean mergeAndDelete = intent
                            .getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE",
                                    false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                // The map registered under the merged file's name; when there is
                                // none, or the name is the current file, nothing is merged and no
                                // LOADED broadcast is sent.
                                final AudioCacheMap sourceMap = AudioCacheService.getCacheMap(filename);
                                if (sourceMap != null) {
                                    // Listeners are rewired before the map is adopted, so its
                                    // state changes and deletions reach this service.
                                    sourceMap.deleteListener = deleteListener;
                                    sourceMap.stateListener = statusListener;
                                    if ((sourceMap != cacheMap) && (cacheMap
                                            != null)) {
                                        // The active map is merged into the loaded one and the
                                        // loaded object then becomes the active map; whichever
                                        // entry AudioCacheMap.merge keeps for a duplicate key
                                        // decides the result.
                                        sourceMap.merge(cacheMap);
                                    }
                                    cacheMap = sourceMap;
                                    // Re-registers under the current name so the registry entry
                                    // points at the new active object; with an empty
                                    // currentFileName, registerCacheMap ignores the call.
                                    registerCacheMap(currentFileName,
                                            cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the merged file is deleted in the
                                    // background and the result is not used.
                                    final File file = getFileStreamPath(
                                            filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(
                                                new DeleteCallback() {
                                                    @Override
                                                    public void onDeleteResult(
                                                            boolean result) {
                                                        // nothing to do
                                                    }
                                                }).execute(path);
                                    }
                                    // Marked even though its content now lives in the active map,
                                    // so requestMerge will not load this name again once the file
                                    // is gone.
                                    markNotFound(AudioCacheService.this,
                                            filename);
                                    if (cacheMaps != null) {
                                        // remove sourceMap from multimap since it's been
                                        // merged
                                        cacheMaps.remove(filename);
                                    }
                                    // Only this path sets merged, so the change stamp and LOADED
                                    // broadcast below happen only after an actual merge.
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // The stamp makes the next save write the merged content under the
                            // current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A plain LOADED for a name other than currentFileName is ignored.
                        if (filename.equals(currentFileName)) {
                            // If a map is registered under this name it is adopted, and the
                            // current map is merged into it when the two differ. If none is
                            // registered, a new empty map is made and its startLoading call does
                            // nothing, because loadingFileName still holds this name.
                            switchCurrentFile(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after switchCurrentFile, so the startLoading inside it
                            // is still blocked for this name.
                            loadingFileName = "";
                        } // filename==currentFileName
                    }
                }
            }
            if ("com.example.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");

                if ((filename != null) && (filename.equals(loadingFileName))) {
                    // A cancelled load changes no map; it only frees loadingFileName for the next
                    // request.
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }

            if ("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");
                final boolean mergeAndDelete = intent
                        .getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE",
                                false);
                // A missing merge source is remembered so requestMerge never asks for it again,
                // while a missing plain load is reported as a generic error. markNotFound ignores
                // a null or empty name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.example.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.example.audio.extra.FILENAME");
                final boolean mergeAndDelete = intent
                        .getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE",
                                false);
                // Merge failures are dropped without marking the name, so a later requestMerge
                // tries it again.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies for downloads handed to AudioCacheUpdater. A download queued here whose
         * key was not in the active map skipped the release in FileDownloaderReceiver and is still
         * pending, so its hold is given back here; if the key was in the map it was released there
         * and only the DOWNLOADED broadcast is sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent
                            .getStringExtra("com.example.audio.extra.PATH");

                    final boolean autoplay = intent
                            .getBooleanExtra("com.example.audio.extra.AUTOPLAY",
                                    false);
                    // The extras were copied from the downloader broadcast, so this fires the
                    // PendingIntent supplied when the download was queued.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // Same release rule as the downloader receiver: at zero the count resets,
                        // a changed map is saved and the notification is removed.
                        if ((--foregroundCount) <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // if the update was cancelled then release the pending download
            if ("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if ((--foregroundCount) <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // if an error occurred then release the pending download
            if ("com.example.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent
                        .getStringExtra("com.example.audio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if ((--foregroundCount) <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate and used for progress updates and for the channel created on Android O
     * and later.
     */
    private NotificationManager notificationManager;
    /**
     * Number of outstanding foreground holds. Every decrement that reaches zero or below resets it
     * to 0 and is the only point that saves the map and leaves the foreground, so extra releases
     * cannot push it negative.
     */
    private int foregroundCount;

    /**
     * Built once and reused; callers set content text and progress on this shared object and those
     * settings carry over to the next build, which is why queueDownload sets the text to empty
     * each time. Its "audio_cache" channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = notificationBuilder;
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache").
                                setContentTitle(getString(R.string.status_downloading)).
                                setCategory(Notification.CATEGORY_SERVICE).
                                setSmallIcon(android.R.drawable.stat_sys_download).
                                setTicker("").
                                setOnlyAlertOnce(true).
                                setOngoing(true).
                                setShowWhen(false);

            notificationBuilder = builder;
        }
        return builder;
    }

    /**
     * Each call adds one hold that a download's completion, cancellation or error gives back, or
     * queueDownload itself when it starts no download. The id is shared with the progress
     * notification.
     */
    private void startForegroundNotification(final Notification notification) {
        ++foregroundCount;
        // Each call with the same id replaces the notification already shown instead of adding
        // one.
        startForeground(R.id.audio_download_notification, notification);
    }

    //----------------------------------------------------------------------

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as an empty string and no message, so a receiver cannot tell which item or file
     * the error came from.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(final String filename,
            final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audio.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument is sent as FROM_URI and the path as TO_PATH, the same keys the download
     * broadcasts use; callers pass the item key.
     */
    void broadcastDeleted(final String filename, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", filename);
        intent.putExtra("com.example.audio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String filename, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", filename);
        intent.putExtra("com.example.audio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", key);
        intent.putExtra("com.example.audio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by queueDownload, when the item is cached, overwrite is off and its file exists.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", key);
        intent.putExtra("com.example.audio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------

    private boolean hasChangedSinceSave() {
        // Compares wall-clock milliseconds, and equal stamps count as unchanged. Example: a change
        // at 2000 after a save at 1500 returns true; a save at 2500 makes it false again.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCacheIfChanged() {
        // Saves under currentFileName; while that is empty, startSaving does nothing.
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(final String filename) {
        // Starts a save whether or not anything changed; used by SAVE_CACHE and by setCurrentFile
        // before it leaves a file.
        startSaving(filename, cacheMap);
    }

    private void startSaving(final String filename, final AudioCacheMap map) {
        // don't save if already saved
        if ((filename != null) && (filename.length() > 0) && (map != null)
                && !filename.equals(savingFileName)) {
            // The map is registered under the name before the saver starts, and the intent carries
            // only the name. savingFileName is set so another request for the same name is skipped
            // until a saver reply clears it.
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.example.audio.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void switchCurrentFile(final String filename,
            final boolean mergeCurrent) {
        // With no map registered for the name, a fresh map is made, registered and loaded, and
        // mergeCurrent has no effect, so the previous map's entries are not carried over.
        // Otherwise the registered map gets this service's listeners, receives the current map's
        // entries when mergeCurrent is true, and becomes active. currentFileName is updated last
        // on both paths.
        AudioCacheMap m = getCacheMap(filename);
        if (m == null) {
            cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(), deleteListener);
            // The delete listener is already passed to the constructor; only the state listener
            // has to be set by hand.
            cacheMap.stateListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            m.deleteListener = deleteListener;
            m.stateListener = statusListener;
            if ((mergeCurrent) && (cacheMap != null) && (m != cacheMap)) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        currentFileName = filename;
    }

    //----------------------------------------------------------------------

    private void addPendingDownload(final String key) {
        // Created on demand because every removal that empties the set resets it to null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    //----------------------------------------------------------------------

    boolean isPendingDownload(final String key) {
        // A null key is never pending; a null set stands for an empty one.
        return (pendingDownloads != null) && (key != null) && (
                pendingDownloads.contains(key));
    }

    //----------------------------------------------------------------------

    public boolean queueDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // is this already a pending download?
        if (isPendingDownload(key)) {
            // A duplicate request takes no hold and sends no new request, so it cannot leave the
            // counter one too high.
            return true;
        }

        // run in the foreground and show the download notification
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The hold is taken before any check; each path that starts no download (already cached,
        // no map, empty key, no network) gives it back before returning.
        startForegroundNotification(notification);

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (!overwrite) {
                // Skips the download only when the item is flagged cached and its recorded file
                // still exists; if the file is gone, it falls through and downloads again.
                if (cacheMap.isCached(key)) {
                    // file is already in cache
                    final String path = cacheMap.getPath(key);
                    if ((new File(path)).exists()) {
                        // Returns true after releasing the hold, the same result as a started
                        // download, so callers only see false when nothing was done and no network
                        // or map was available.
                        cacheMap.setState(key, CacheState.READY);
                        broadcastAlreadyInCache(key, path);
                        if ((--foregroundCount) <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            // When NetworkUtils reports no network, nothing is queued and the code falls through
            // to release the hold and return false.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setState(key, CacheState.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();
                // The generated path is stored in the map first, and TO_PATH is read back from the
                // map, so the downloader and the cache agree on where the file goes.
                final String toPath = cacheMap.generatePath(key);
                cacheMap.setPath(key, toPath);
                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.example.audio.extra.FROM_URI", key);
                i.putExtra("com.example.audio.extra.TO_PATH", cacheMap.getPath(key));
                i.putExtra("com.example.audio.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.example.audio.extra.AUTOPLAY", autoplay);
                // This name later decides isCurrent in FileDownloaderReceiver and whether a
                // completed download is handed to AudioCacheUpdater.
                i.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                i.putExtra("com.example.audio.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.example.audio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.example.audio.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.example.audio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(i);
                // Marking the key pending is what lets the later terminal broadcast release the
                // hold taken above.
                addPendingDownload(key);
                return true;
            }
        }
        // no download was started, so the hold taken above is given back
        if ((--foregroundCount) <= 0) {
            foregroundCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
        return false;
    }

    //----------------------------------------------------------------------

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients call
        // the CacheManager methods.
        return new ServiceBinder<>(this);
    }

    //----------------------------------------------------------------------

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when a client binds again
        // after all have unbound.
        return true;
    }

    //----------------------------------------------------------------------

    @Override
    public void onCreate() {
        // The order matters: the broadcast manager must exist before any receiver is registered,
        // and the notification manager before the channel is created.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // create notificationChannel (Android O or later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance makes no sound; with lock screen visibility secret and no badge,
            // lights or vibration, the download notification stays quiet. The id must match the
            // one used in getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel
                    .setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel
                    .setShowBadge(false);
            notificationChannel
                    .enableLights(false);
            notificationChannel
                    .enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // make sure there's a usable cache map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCapacity(), deleteListener);
        }
        cacheMap.stateListener = statusListener;

        // Each receiver is created and registered once per instance, so onCreate cannot register
        // the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading names start empty once their receiver is registered, so
                // the first request for any name is not skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    //----------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //----------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply runs during teardown; a save started below
        // will therefore finish without this instance hearing the result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set; startSaving also registers the map in the static
        // registry, where it outlives this instance.
        saveCacheIfChanged();

        // Detaching the listeners keeps the map, which may remain in the static registry, from
        // calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    //----------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned below, means Android does not restart this service with a
        // null intent after killing it, so intent and action come from a caller's startService.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service, or keeping it started.
        if (action.equals("com.example.audio.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.audio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.example.audio.extra.FILENAME");
            // replace blank or null filename with name of currently loaded file
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length()
                    > 0)) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save happens only when a state change came after the
            // last successful save; without it, every request saves. An empty name with no current
            // file reaches saveCache and is ignored by startSaving.
            if (!intent.getBooleanExtra(
                    "com.example.audio.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.example.audio.extra.FILENAME");
            // replace blank or null filename with name of currently loaded file
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length()
                    > 0)) {
                filename = currentFileName;
            }

            startLoading(filename);
        } else if (action.equals("com.example.audio.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.audio.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent extra is read with the type inferred from queueDownload's
            // parameter; the boolean result is not used here.
            queueDownload(intent.getStringExtra("com.example.audio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.audio.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.audio.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    //----------------------------------------------------------------------

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //----------------------------------------------------------------------

    @Override
    public void setCurrentFile(final String filename) {
        // Switching to the same file does nothing. With a previous file, its map is registered and
        // saved under the old name, then the new name gets its own registered map or a new one
        // that is loaded. With no previous file, the current map's entries are merged into the new
        // file's map when one is registered. A null cacheMap skips straight to the switch.
        if (filename.length() > 0) {
            if (cacheMap != null) { // need to save cache map first
                if (filename.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName != null) &&
                        (currentFileName.length() > 0)) {
                    // save map for previous file
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    // no previous file, so keep what the current map holds
                    switchCurrentFile(filename, true);
                    return;
                } // currentFileName
            } // cacheMap

            // if map exists for new filename we'll use that; otherwise create new map
            switchCurrentFile(filename, false);
        }
    }

    //----------------------------------------------------------------------

    @Override
    public String getCacheDirectory() {
        // These getters answer from the active map and fall back to empty results when onDestroy
        // has cleared it.
        return (cacheMap != null)
                ? cacheMap.getDirectory()
                : "";
    }

    @Override
    public CacheItem getItem(final String key) {
        return (cacheMap != null)
                ? cacheMap.getItem(key)
                : CacheItem.empty();
    }

    @Override
    public boolean isItemPresent(final String key) {
        return (cacheMap != null)
                ? cacheMap.hasItem(key)
                : false;
    }

    @Override
    public boolean isItemCached(final String key) {
        return (cacheMap != null)
                ? cacheMap.isCached(key)
                : false;
    }

    @Override
    public String getFilePath(final String key) {
        return (cacheMap != null)
                ? cacheMap.getPath(key)
                : "";
    }

    @Override
    public String getItemName(final String key) {
        return (cacheMap != null)
                ? cacheMap.getName(key)
                : "";
    }

    @Override
    public boolean download(final String key) {
        // A plain download: an existing cached file is reused, there is no autoplay and no
        // PendingIntent.
        return queueDownload(key, false, false, null);
    }

    @Override
    public void cancelDownload(final String key) {
        // Only items in QUEUED or DOWNLOADING state get a CANCEL request; the hold is given back
        // later, when the downloader's CANCELLED broadcast arrives, not here.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            final CacheState state = cacheMap.getState(key);
            if ((state == CacheState.QUEUED) || (state
                    == CacheState.DOWNLOADING)) {
                final Intent i = new Intent(
                        "com.example.audio.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.example.audio.extra.FROM_URI", key);
                i.putExtra("com.example.audio.extra.TIMESTAMP",
                        System.currentTimeMillis());
                i.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(i);
            }
        }
    }

    @Override
    public boolean deleteItem(final String key) {
        // Returns true whenever the map flags the item as cached, even if the path is empty or the
        // deletion later fails. The outcome comes through the callback: on success the item is
        // uncached and set to READY with a DELETED broadcast, on failure an error message is sent.
        // When the file is already missing, the flags are reset without a broadcast.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    if ((new File(path)).exists()) {
                        new FileDeleteTask(new DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setState(key, CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(
                                            R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setState(key, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This setter and the three after it pass straight to the active map and do nothing once it
     * has been cleared.
     */
    @Override
    public void setItemAvailable(String key, boolean isAvailable) {
        if (cacheMap != null) {
            cacheMap.setCached(key, isAvailable);
        }
    }

    @Override
    public void setItemState(final String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void setItemProgress(final String key, int bytesRead) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, bytesRead);
        }
    }

    @Override
    public void setItemProgressAndState(final String key, int bytesRead, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, bytesRead, state);
        }
    }

    @Override
    public void requestMerge(String filename) {
        // Names already marked not found and the current file are skipped; otherwise
        // AudioCacheLoader is started with MERGE_AND_DELETE, and its reply is handled by the merge
        // path of AudioCacheLoaderReceiver. loadingFileName is not set, so merge requests neither
        // block nor are blocked by startLoading.
        if (filename.length() > 0) {
            // if we haven't already looked for this
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                // check whether this file was already marked as not found
                final SharedPreferences pref = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    markedNotFound = pref.getBoolean("notfound_".concat(filename), false);
                }
            }
            // if the file hasn't been marked then we should check
            if (!markedNotFound) {
                // if file is current active file then don't do anything
                if (!filename.equals(currentFileName)) {
                    final Intent intent = new Intent(this,
                            AudioCacheLoader.class);
                    intent.putExtra("com.example.audio.extra.FILENAME", filename);
                    intent.putExtra("com.example.audio.extra.MERGE_AND_DELETE",
                            true);
                    startService(intent);
                }
            }
        }
    }
}
