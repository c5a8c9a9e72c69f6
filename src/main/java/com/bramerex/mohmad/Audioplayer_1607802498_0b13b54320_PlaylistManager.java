/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an age limit,
 * expanding the loaded playlist with tracks from string-array resources, saving it, and
 * cancelling. Each step is recorded through setStatus both in the instance field and in
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it without
 * the service instance. Results go out as local broadcasts. The static loadedPlaylist is set when
 * a load or expand succeeds and is read by later expand and save requests. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can flag the handler or expander that is
 * currently running.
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

public class Audioplayer_1607802498_0b13b54320_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent dispatches on; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    public final static String ACTION_LOAD = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.action.CANCEL";

    public final static String EXTRA_FILENAME = "com.bramerex.mohmad.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_TITLES_RES_ID = "com.bramerex.mohmad.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_FILES_RES_ID = "com.bramerex.mohmad.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.bramerex.mohmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.bramerex.mohmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.bramerex.mohmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.bramerex.mohmad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds the status enum name in error and not-loaded broadcasts, taken from the status field
     * when the broadcast is built.
     */
    public final static String EXTRA_STATUS = "com.bramerex.mohmad.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.bramerex.mohmad.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.broadcast.ERROR";

    private final static String SHARED_PREFERENCES_NAME = "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager";
    private final static String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Shared by every instance of the service; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it, and the EXPAND and SAVE actions read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.FileHandler playlistFile;
    private volatile Playlist.Expander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never cleared by this class, so later LOAD and EXPAND intents
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1607802498_0b13b54320_PlaylistManager() {
        super("Audioplayer_1607802498_0b13b54320_PlaylistManager");
    }

    /**
     * An age of 0 turns off the staleness test in loadPlaylist, because that test needs maxAge
     * greater than 0; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607802498_0b13b54320_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the handler reports cancellation or failure (status left unchanged), when
     * the file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING). For example,
     * with maxAge 3600000 and a file stamped two hours before now, age is 7200000, so the result
     * is STALE. A timestamp in the future gives a negative age and is also stale. Only a fresh
     * file is turned into a playlist and passed to AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAge){
        Playlist playlist = null;
        playlistFile = new Playlist.FileHandler();
        if(playlistFile!=null){
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if(playlistFile.isCancelled() || playlistFile.hasFailed()){return null;}

                long age = now-playlistFile.timestamp;
                if(maxAge>0L && (age<0 || age>maxAge)){
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }catch(FileNotFoundException fnfe){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the last status that setStatus committed, and falls back to UNKNOWN when nothing is
     * stored. If the stored name matches no constant, Enum.valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains(PREFERENCES_KEY_STATUS)){
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.bramerex.mohmad.Audioplayer_1607802498_0b13b54320.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist){
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, and the matching broadcast is sent after the
     * status is set.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist==null || filename==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.FileHandler(playlist);
        if(playlistFile!=null){
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit() writes synchronously, so when this returns, readStatus in any other component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607802498_0b13b54320_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers call setStatus before this to report the
     * right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607802498_0b13b54320_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename!=null){
            intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId!=null){
            intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading and also as saving in the two checks below.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)==PlaylistStatus.EXPANDING ;
    }

    static boolean isLoading(ContextWrapper contextWrapper){
        switch(readStatus(contextWrapper)){
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        switch(readStatus(contextWrapper)){
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the file handler is left alone, so destroying the service
        // does not mark a save as cancelled.
        if(status!=PlaylistStatus.SAVING && playlistFile!=null){
            if(playlistFile.isStarted() || playlistFile.isRunning()){
                playlistFile.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if(playlistBuilder!=null){
            if(playlistBuilder.isStarted() || playlistBuilder.isRunning()){
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) are treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename==null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrives mid-load wins even if a
                // playlist was produced, although loadPlaylist may already have passed it to
                // AudioService.
                if(cancelRequested||
                        (playlistFile!=null && playlistFile.isCancelled())||
                        (playlistBuilder!=null && playlistBuilder.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist!=null){
                    broadcastPlaylistLoaded(playlist, filename);
                }else{
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                if(playlist==null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the error broadcasts below can name the playlist.
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // A missing extra gives resource id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the non-empty test, for example when the flag is true but
                // no filename was given; savePlaylist then rejects it with ERROR_SAVING after the
                // expansion has already been reported.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelRequested){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }else if(playlist!=null){
                    Resources res = getResources();
                    if(res!=null){
                        playlistBuilder = new Playlist.Expander(playlist.id, playlist.name);
                        if(playlistBuilder!=null){
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist carries over these four fields from the loaded
                            // playlist; only the tracks come from the resources.
                            playlistBuilder.metadata = playlist.metadata;
                            playlistBuilder.options = playlist.options;
                            playlistBuilder.attributes = playlist.attributes;
                            playlistBuilder.extras = playlist.extras;
                            expandedPlaylist = playlistBuilder.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while addTracks or build is
                // running.
                if(playlistBuilder!=null && playlistBuilder.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist!=null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The broadcast carries it too and
                    // makes it the loaded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Saving follows the EXPANDED broadcast, so listeners see expansion complete
                // before any SAVING or SAVED status.
                if(save){savePlaylist(expandedPlaylist, filename);}
            } else if (ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again unless it rejects its arguments first.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }else if(ACTION_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so it can
        // reach the work already in progress. The super call still queues the intent, and
        // onHandleIntent then ignores it.
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())){
            cancelRequested = true;
            if(playlistFile!=null){
                playlistFile.state = Playlist.FileHandler.State.CANCELLED;
            }
            if(playlistBuilder!=null){
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607802498_0b13b54320_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename){
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607802498_0b13b54320_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is updated before sending, so a receiver that calls getLoadedPlaylist
        // gets the new playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist){
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1607802498_0b13b54320_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes the loaded one before any receiver runs.
        setLoadedPlaylist(playlist);
        intent.putExtra(Audioplayer_1607802498_0b13b54320_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
