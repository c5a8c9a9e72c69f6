/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. Each outcome
 * goes out as a local broadcast, and the latest status is kept both in a field and in private
 * shared preferences, so other components can query it through the static helpers. A load reads a
 * local copy through Playlist.FileHandler and keeps it in the static currentPlaylist. An expand
 * builds a fuller playlist from currentPlaylist plus four string-array resources through
 * Playlist.Expander, and may then save it. A save writes currentPlaylist to a file, so expand and
 * save need an earlier load or setCurrentPlaylist. Cancel intents are caught on the main thread in
 * onStartCommand and flag the loader, the expander and the cancelled field, which the worker
 * thread checks.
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

/**
 * IntentService hands intents to onHandleIntent one at a time, in arrival order, on a single
 * worker thread, so a load, an expand and a save never run at the same time within one instance.
 */
public class Audioplayer_1607798204_3c0b172c51_PlaylistManager extends IntentService
{
    // extras
    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses 86400000 ms, that is 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers learn why a request
     * ended.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // actions
    private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1607798204_3c0b172c51.PlaylistManager.action.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "CANCEL";

    // broadcast intents
    private static final String BROADCAST_PREFIX = "com.example.audioapp.Audioplayer_1607798204_3c0b172c51.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // shared preferences
    private static final String PREF_MANAGER_KEY = "com.example.audioapp.Audioplayer_1607798204_3c0b172c51.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the latest status.
     */
    static final String PREF_STATUS = "STATUS";

    /**
     * Updated only through setStatus, which also writes it to preferences; broadcastError and the
     * not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile
     * for visibility.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy cancel through it.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance and is shared across requests: a load sets it, an
     * expand reads and replaces it, and a save reads it.
     */
    private static Playlist currentPlaylist;

    // creates an intent to invoke the load action on a playlist file
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Names this class explicitly, so the intent reaches only this service.
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1607798204_3c0b172c51_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 makes the maxAgeMillis > 0 test in loadPlaylist false, so any local copy is accepted
        // whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1607798204_3c0b172c51_PlaylistManager()
    {
        super(Audioplayer_1607798204_3c0b172c51_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // do not cancel the loader while saving
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            // cancel in progress saves and loads
            if (loader.isStarted() || loader.isRunning())
                loader.state = Playlist.FileHandler.State.CANCELLED;
        }

        // cancel in progress expands
        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        Playlist playlist;

        // A null intent is ignored and nothing is broadcast.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            // retrieve the filename to load
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // do the actual load
            if (filename != null && !"".equals(filename))
                playlist = loadPlaylist(filename, maxAgeMillis);
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // abandon request?
            if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // notify subscribers
            if (playlist != null)
            {
                final Intent loadedIntent = new Intent();

                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so a receiver that calls getCurrentPlaylist sees
                // the new playlist; the status stays as set by loadPlaylist, FRESH on success.
                currentPlaylist = playlist;

                // send the extras
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            else
            {
                final Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // set the extras
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            // do the actual expand
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on whatever playlist an earlier load or setCurrentPlaylist left
            // here.
            playlist = currentPlaylist;

            if (playlist != null)
            {
                final String playlistID = playlist.id;
                // Callers are expected to supply all four resource ids; a missing extra yields 0,
                // which getStringArray cannot resolve.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean expandAndSave = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                playlist = expandPlaylist(playlist, filesResID, titlesResID, descriptionsResID, trackTypesResID);

                // a cancel that came before expanding started was already reported by expandPlaylist
                if (cancelled && (playlist == null))
                    return;

                // abandon request?
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // notify subscribers
                if (playlist != null)
                {
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;

                    // send the extras
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (expandAndSave)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else
            {
                // No playlist was loaded, so there is no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself, and a null currentPlaylist or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL_PLAYLIST.equals(action))
        {
            // handled by onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // gracefully terminate loading or expanding
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())))
        {
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so the
            // cancel takes effect mid-request instead of waiting in the queue.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.FileHandler.State.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // handler still started or running.
            stopSelf();
        }

        // The cancel intent is still queued by super, so it later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // retrieves the details of the playlist
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        long lastModified;
        long ageMillis;
        Playlist playlist = null;

        // initialize loader state
        loader = new Playlist.FileHandler();
        if (loader == null)
            return null;

        try
        {
            // check to see if there is a local copy of the playlist
            final long startTimeMillis = System.currentTimeMillis();
            // The start time is taken before the load, so the age is measured from when the
            // request began.
            loader.load(this, filename);

            // continue only if the loader was neither cancelled nor failed
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
                lastModified = loader.timestamp;
                ageMillis = startTimeMillis - lastModified;

                // mark the playlist as stale if the local copy is too old
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    // load the playlist from the local copy
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (final FileNotFoundException fileNotFoundException)
        {
            // no local copy
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException ioException)
        {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // assembles and packages the entire playlist
    private Playlist expandPlaylist(final Playlist skinny, final int filesResID, final int titlesResID,
                                    final int descriptionsResID, final int trackTypesResID)
    {
        Resources resources;
        String[] filesArray;
        String[] titlesArray;
        String[] descriptionsArray;
        String[] typesArray;
        Playlist fatPlaylist = null;

        // An early cancel is reported here and returns null; onHandleIntent recognises that pair
        // and returns without a second report.
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, skinny.id);
            return null;
        }

        if (skinny == null)
            return null;

        resources = getResources();
        if (resources == null)
            return null;

        // initialize expander state
        expander = new Playlist.Expander(skinny.id, skinny.name);
        // The loaded playlist's id and name go to the constructor, and its other fields are copied
        // next, so the expander starts from the same data before tracks are added.
        if (expander != null)
        {
            filesArray = resources.getStringArray(filesResID);
            titlesArray = resources.getStringArray(titlesResID);
            descriptionsArray = resources.getStringArray(descriptionsResID);
            typesArray = resources.getStringArray(trackTypesResID);

            // copy the skinny fields into the Expander
            expander.metadata = skinny.metadata;
            expander.options = skinny.options;
            expander.attributes = skinny.attributes;
            expander.extras = skinny.extras;

            // call the expander
            fatPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
        }

        return fatPlaylist;
    }

    // sets the status and stores it in the PlaylistManager preferences
    private void setStatus(final PlaylistStatus playlistStatus)
    {
        // The field and the preference are updated together, so in-process readers and getStatus
        // agree.
        status = playlistStatus;

        // save the status
        saveStatus(PREF_STATUS, playlistStatus);
    }

    // stores the status in the PlaylistManager preferences
    private void saveStatus(final String statusName, final PlaylistStatus playlistStatus)
    {
        // save the status
        final SharedPreferences preferences = getSharedPreferences(PREF_MANAGER_KEY, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(statusName, playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component reads the new value.
                editor.commit();
            }
        }
    }

    // broadcast an error message
    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // send the extras
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(errorIntent);
    }

    // saves the playlist
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Nothing is written without both a playlist and a non-empty filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load handler; while the status is SAVING, onDestroy leaves this handler
        // alone.
        loader = new Playlist.FileHandler(playlist);
        if (loader == null)
            return;

        try
        {
            // save the playlist
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (final IOException ioException)
        {
            // notify subscribers
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // retrieves the current status from the shared preferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_MANAGER_KEY, Context.MODE_PRIVATE);
        // Without a stored key, the result stays UNKNOWN; a stored string that names no constant
        // makes valueOf throw IllegalArgumentException.
        if ((preferences != null) && (preferences.contains(PREF_STATUS)))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    public static String getIntentPrefix()
    {
        // Equals PREF_MANAGER_KEY plus a trailing dot, which is how the action and broadcast
        // prefixes begin.
        return "com.example.audioapp.Audioplayer_1607798204_3c0b172c51.PlaylistManager.";
    }

    // returns the currentPlaylist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // sets the currentPlaylist
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // broadcast that the playlist has been saved
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // indicates if the PlaylistManager is expanding the current playlist
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // indicates if the PlaylistManager is loading a playlist
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus managerStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand
        // isExpanding, isLoading and isSaving all return true.
        return ((managerStatus == PlaylistStatus.LOADING) || (managerStatus == PlaylistStatus.EXPANDING));
    }

    // indicates if the PlaylistManager is saving a playlist
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus managerStatus = getStatus(contextWrapper);
        return ((managerStatus == PlaylistStatus.SAVING) || (managerStatus == PlaylistStatus.EXPANDING));
    }
}
