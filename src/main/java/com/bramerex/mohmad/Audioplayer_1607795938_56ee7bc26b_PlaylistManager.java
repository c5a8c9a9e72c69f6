/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread.
 * The result is shared through the static currentPlaylist, and outcomes are announced as local
 * broadcasts. Each step records a PlaylistStatus both in the volatile status field and in a
 * private SharedPreferences file, so other components can poll it through the static getStatus
 * helpers. A CANCEL intent is handled on the main thread in onStartCommand, where it marks the
 * current loader and expander cancelled; the worker checks this after its work returns. SAVE and
 * EXPAND both act on whatever currentPlaylist holds, so they depend on an earlier LOAD or
 * setCurrentPlaylist.
 */
package com.bramerex.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607795938_56ee7bc26b_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate, and every broadcast helper uses it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and each save; volatile because onStartCommand and onDestroy change
     * its state from the main thread while the worker uses it.
     */
    private volatile Playlist.FileHandler loader;
    /**
     * Set only during EXPAND and kept afterwards, so the LOAD branch's cancellation check also
     * looks at an expander left over from an earlier expand.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent and never reset in this class, so every later LOAD handled by this
     * instance reports CANCELLED_LOADING after loading, and every later EXPAND stops early.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; the error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives the service instance between intents; LOAD and EXPAND replace it only
     * on success.
     */
    private static Playlist currentPlaylist;


    /**
     * The string names the worker thread; status starts as UNKNOWN but nothing is persisted until
     * the first setStatus.
     */
    public Audioplayer_1607795938_56ee7bc26b_PlaylistManager() {
        super("Audioplayer_1607795938_56ee7bc26b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Action names, broadcast names and the preferences file name all come from this prefix; the
     * preferences name is the prefix without its trailing dot.
     */
    public static String getPrefix() {
        return "com.example.player.Audioplayer_1607795938_56ee7bc26b.PlaylistManager.";
    }


    /**
     * MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist, so this intent accepts a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audioplayer_1607795938_56ee7bc26b_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancellation or failure and the
     * timestamp passes the age check. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves LOADING in place when the loader is cancelled or fails without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.FileHandler();
        if (loader != null) {
            try {
                long timeLoaded = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the stored timestamp to the moment just before loading began.
                    // With maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE; a
                    // future timestamp gives a negative age, which is also STALE unless the check
                    // is off.
                    long age = timeLoaded - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it receives the playlist even when the load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch because it is a subclass; a missing file is
                // reported as NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * A null playlist, a null filename or an empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast, as does an IOException. Only success returns early,
     * after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy leaves it untouched while status is
            // SAVING, so the write is not marked cancelled.
            loader = new Playlist.FileHandler(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    /**
     * The field is set before it is persisted; commit writes synchronously, so the stored value is
     * current before the caller's next step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }


    /**
     * The enum is stored by name so that getStatus can rebuild it with valueOf; setStatus is the
     * only caller and always passes STATUS.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, value.name());
                settingsEditor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN until a status has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    private void sendSavedBroadcast(String filename) {
        // Carries only the file name; unlike the error broadcast it has no status extra.
        Intent resultIntent = new Intent();
        resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }


    /**
     * Callers pass a playlist id or null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(getPrefix() + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // One ERROR action serves every failure, so the status name tells receivers which stage
        // failed, for example ERROR_SAVING or CANCELLED_EXPANDING.
        resultIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when non-null, so receivers must allow for
        // either one being absent.
        if (filename != null) {
            resultIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }


    /**
     * The broadcast manager needs the service context, which is available here and not yet in the
     * constructor; onHandleIntent runs only after this.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread, possibly while the worker is still loading or expanding, and marks
     * that work cancelled. A loader used during SAVING is left alone.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
     * arrives, whereas onHandleIntent sees it only after the queued work ahead of it. The intent
     * is still passed to super, so it is also queued and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Static, so callers can read or replace the shared playlist without a service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * These helpers read the persisted status, not the volatile field, so any component with a
     * context can call them and gets the last committed value.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * IntentService delivers intents one at a time on its single worker thread, so LOAD, SAVE and
     * EXPAND never overlap; each branch sets its in-progress status first.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a limit of 86400000 ms, which is 24 hours;
                // createLoadIntent always puts 0, which turns the limit off.
                long maxAgeMillisecs = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty filename is an error before any file access, and the early
                // return skips the loaded and not-loaded broadcasts.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Cancellation is checked only after loading returns. A cancelled load therefore
                // ends as CANCELLED_LOADING here instead of publishing the playlist, even though
                // AudioService may already have received it.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on this path, so a stale, missing or failed
                        // file keeps the previous playlist.
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader failed without throwing.
                        resultIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist rather than one carried in the intent; with nothing
                // loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // All four ids are needed: a missing extra becomes 0, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point ends the expand without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source playlist's id, name, metadata,
                            // options, attributes and extras, and takes its tracks from the four
                            // resource arrays.
                            expander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.metadata = unexpandedPlaylist.metadata;
                                expander.options = unexpandedPlaylist.options;
                                expander.attributes = unexpandedPlaylist.attributes;
                                expander.extras = unexpandedPlaylist.extras;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation is tested before the result, so an expander cancelled during
                    // the build reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist changes
                        // and before PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                        // The save runs within this same intent after the broadcast, so status
                        // then moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

}
