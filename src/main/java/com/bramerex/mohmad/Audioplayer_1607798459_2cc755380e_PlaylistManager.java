/*
 * Runs playlist work as an IntentService: load, expand, save and cancel requests arrive as
 * intents, and onHandleIntent handles each one by calling loadPlaylist or savePlaylist, or by
 * building an expanded playlist from resource arrays. Each outcome goes through setStatus, which
 * stores it in a private SharedPreferences file that the static readStatus helpers read from other
 * components. Outcomes are also announced by a local broadcast carrying the filename, playlist ID
 * or status. The playlist from the last successful load or expand is kept in the static
 * loadedPlaylist, which expand and save read, so those actions need a prior load or
 * setLoadedPlaylist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the running loader and expander.
 */
package com.bramerex.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607798459_2cc755380e_PlaylistManager extends IntentService {
  /**
   * Prefix for action and broadcast names; getActionPrefix hands it to other classes.
   */
  private static final String ACTION_PREFIX =
      "com.janedoe.apps.Audioplayer_1607798459_2cc755380e.PlaylistManager.";
  private static final String SHARED_PREFS_NAME =
      "com.janedoe.apps.Audioplayer_1607798459_2cc755380e.PlaylistManager";
  private static final String EXTRA_PREFIX =
      "com.janedoe.apps.PlaylistManager.";

  /**
   * Preference key under which setStatus stores the status enum's name and readStatus reads it
   * back.
   */
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_ERROR = ACTION_PREFIX +
      "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
      "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
      "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
      "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
      "broadcast.PLAYLIST_EXPANDED";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX +
      "extra.FILENAME";
  /**
   * Carries the staleness limit in milliseconds that loadPlaylist compares against the file's
   * timestamp.
   */
  private static final String EXTRA_MAX_AGE = EXTRA_PREFIX +
      "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
      "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * These four carry resource IDs of string arrays read by the expand action; each defaults to 0
   * when absent.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
      "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
      "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
      "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
      "extra.TRACK_TYPES_RES_ID";
  /**
   * Read only by the expand action.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
      "extra.SAVE_AFTER_EXPANDING";

  /**
   * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
   * volatile; the SharedPreferences copy is what other components see.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and save, and marked cancelled from onStartCommand or onDestroy while
   * the worker thread is using it.
   */
  private volatile Playlist.FileHandler playlistLoader;
  private volatile Playlist.Expander playlistExpander;
  /**
   * Set by a cancel intent in onStartCommand and never cleared, so every later load or expand
   * handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives a single service instance; set by a successful load or expand and by
   * setLoadedPlaylist, and read by expand and save.
   */
  private static Playlist loadedPlaylist;

  public Audioplayer_1607798459_2cc755380e_PlaylistManager() {
    super("Audioplayer_1607798459_2cc755380e_PlaylistManager");

  }

 
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }


  /**
   * Builds a load intent with a max age of 0, so a playlist loaded through it is never reported as
   * stale.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1607798459_2cc755380e_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load finished uncancelled, without failure and within the
   * age limit; otherwise it returns null and leaves the reason in status. Example: maxAge 1000,
   * start time 5000 and file timestamp 3000 give loadAge 2000, which exceeds 1000, so status
   * becomes STALE and null is returned. A timestamp later than the start gives a negative age,
   * which is also STALE when a limit is set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;

    playlistLoader = new Playlist.FileHandler();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the age.
        long nowAtStart = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // When the loader was cancelled or failed without throwing, status keeps the LOADING value
        // set by the caller and null is returned.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long loadAge = nowAtStart - playlistLoader.timestamp;
          // A max age of zero or less accepts a playlist of any age
          if (maxAgeMilliSecs > 0 && (loadAge < 0 || loadAge > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the playlist before onHandleIntent broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
          }

        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Reads the status that was last committed, or UNKNOWN if none was stored yet. A stored name
   * that matches no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * These checks each read the stored status afresh, so from any component they reflect the last
   * value the service committed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  /**
   * Lets other code supply the playlist that the expand and save actions will use.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
   * broadcast, and nothing is written.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.FileHandler(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          // Status is SAVED before the broadcast, so receivers that call readStatus see the final
          // state.
          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(filename);

        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the in-memory field and the stored copy together; the broadcasts read the field.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus(KEY_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the next step on this
        // thread runs.
        editor.commit();
      }
    }
  }

  /**
   * Error broadcasts carry the current status name, so receivers can tell NOT_FOUND, ERROR_SAVING,
   * the CANCELLED states and the others apart; filename and ID are attached only when non-null.
   */
  private void broadcastError(String filename, String playListID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent
        .setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playListID != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListID);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent
        .setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Local broadcasts stay within the app's process. IntentService runs onCreate before it
    // handles any intent, so the manager exists for every broadcast.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so that a save in progress is not marked cancelled; a
    // started or running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isStarted()
          || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isStarted()
        || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * IntentService calls this on one worker thread, one intent at a time, so a cancel queued here
   * would only arrive after the work it was meant to stop; that is why cancellation is handled in
   * onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to 86400000 ms; createLoadIntent always sets 0, which turns
        // the check off.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
            86400000L);

        Playlist playlist = null;

        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
          return;
        }
        // Cancellation is checked after the load returns, so a cancel overrides a playlist that
        // did load: status becomes CANCELLED_LOADING and loadedPlaylist is not replaced.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);

          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent
              .setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
          loadedPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent
              .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent
              .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
          // loader was cancelled or failed without an exception.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from the last load or setLoadedPlaylist; without one,
        // the request ends as ERROR_EXPANDING with no filename or ID.
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;

          int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, since only the empty string is excluded;
          // savePlaylist then rejects it as ERROR_SAVING.
          boolean saveAfterExpanding = false;
          if (!"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }

          Playlist expandedPlaylist = null;

          // A cancel that arrived before expansion starts ends the request here, before any
          // resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              playlistExpander = new Playlist.Expander(playlist.id,
                  playlist.name);
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesID);
                String[] titles = res.getStringArray(titlesID);
                String[] descriptions = res.getStringArray(descriptionsID);
                String[] trackTypes = res.getStringArray(trackTypesID);
                // The expanded playlist keeps the source playlist's metadata, options, attributes
                // and extras.
                playlistExpander.metadata = playlist.metadata;
                playlistExpander.options = playlist.options;
                playlistExpander.attributes = playlist.attributes;
                playlistExpander.extras = playlist.extras;
                expandedPlaylist =
                    playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                        .build();
              }
            }
          }
          // The expander can be cancelled from the main thread while addTracks runs; in that case
          // any result that was built is discarded.
          if ((playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent
                .setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before the broadcast, so receivers that call getLoadedPlaylist get the
            // expanded playlist.
            loadedPlaylist = expandedPlaylist;

            broadcastIntent
                .putExtra(EXTRA_PLAYLIST_ID,
                    expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Saving follows the broadcast, so listeners receive EXPANDED first and then
            // PLAYLIST_SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVE writes whatever loadedPlaylist holds; a null playlist or filename ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = loadedPlaylist;
        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel takes
   * effect while earlier work is still inside onHandleIntent. The intent is still passed on to
   * super afterwards.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf stops the service, which leads to onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
