package com.bramerex.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * An {@link IntentService} for loading, expanding and saving playlist files.
 * 
 * Loading of an existing playlist file is requested via Intent extras
 *	(see static method createLoadIntent).
 * Status changes are written to shared preferences and results are sent
 * as local broadcasts (see {@link Intents}).
 *
 */
public class PlaylistManager extends IntentService {

	/**
	 * Actions and extras understood by the PlaylistManager, and the actions it broadcasts.
	 * An action is specified by setting the "action" field of the Intent used to invoke the PlaylistManager,
	 * e.g.
	 * <code> 
	 * 		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
	 * 		startService(loadIntent);
	 * </code>
	 *
	 */
	public static class Intents {
		public static final String ACTION_LOAD =
			"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.action.LOAD";
		public static final String ACTION_EXPAND =
			"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.action.EXPAND";
		public static final String ACTION_SAVE =
			"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.action.SAVE";
		public static final String ACTION_CANCEL =
			"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.action.CANCEL";
		/**
		 * Holds the file to load for ACTION_LOAD and the target file for ACTION_SAVE, and for
		 * ACTION_EXPAND when saving afterwards. Broadcasts echo it back.
		 */
		public static final String EXTRA_FILENAME =
				"com.example.player.PlaylistManager.extra.FILENAME";
		/**
		 * Read only by ACTION_LOAD. A value of 0 or less turns the age check off.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS =
				"com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
			
		/**
		 * Put on NOT_LOADED and ERROR broadcasts, set to the name of the status at the moment of
		 * sending.
		 */
		public static final String EXTRA_STATUS =
			"com.example.player.PlaylistManager.extra.STATUS";
		/**
		 * The four resource ids below are read only by ACTION_EXPAND, and each must name a string
		 * array resource.
		 */
		public static final String EXTRA_FILENAMES_RES_ID =
				"com.example.player.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID =
				"com.example.player.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID =
				"com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		
		public static final String EXTRA_TRACK_TYPES_RES_ID =
				"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
		public static final String EXTRA_PLAYLIST_ID =
				"com.example.player.PlaylistManager.extra.PLAYLIST_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING =
				"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			

		/**
		 * Broadcast actions sent by the service; the actions above are requests sent to it.
		 */
		public static final String ACTION_PLAYLIST_LOADED =
				"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String ACTION_PLAYLIST_NOT_LOADED =
				"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String ACTION_PLAYLIST_SAVED =
				"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ACTION_ERROR =
				"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.broadcast.ERROR";
		public static final String ACTION_PLAYLIST_EXPANDED =
			"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	}
	
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; setCurrentPlaylist sets it, and each
	 * successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent updates it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the file handler of the current load or save; onStartCommand and onDestroy cancel it
	 * from the main thread.
	 */
	private volatile Playlist.FileHandler loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set by ACTION_CANCEL on the main thread and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by writeStatus and readStatus, which both open it with MODE_PRIVATE.
	 */
	private static final String SHARED_PREFERENCES_NAME =
			"com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager";
	
	/**
	 * Every ACTION_ constant in Intents begins with this prefix; the extras use a different one.
	 */
	public static String getActionPrefix() { return "com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager."; }
	
	/**
	 * Creates an Intent for the PlaylistManager to load a particular playlist.
	 * 
	 * @param context
	 * @param filePath
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(Intents.ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(Intents.EXTRA_FILENAME, filePath);
		//A max age of 0 disables the staleness check when loading
		intent.putExtra(Intents.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1607796892_601194f0ca_PlaylistManager");
    }
	
	/**
	 * Reads the current status of the PlaylistManager from shared preferences.
	 * May be used to retrieve the status while the playlist manager is running,
	 * without having to wait for a broadcast telling that the status has changed.
	 * 
	 * @param contextWrapper
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The stored value must be a PlaylistStatus name, because valueOf throws
		// IllegalArgumentException otherwise.
		if (null != sharedPref && sharedPref.contains("STATUS"))
			retval = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return retval;
	}
	
	/**
	 * Convenience method for determining whether the PlaylistManager is
	 * currently expanding a playlist.
	 * 
	 * @param contextWrapper
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method for determining whether the PlaylistManager is
	 * currently loading or expanding a playlist.
	 * Useful for example for displaying a wait dialog while the PlaylistManager
	 * is busy and the user requests to open a new playlist.
	 * 
	 * @param contextWrapper
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method for determining whether the PlaylistManager is
	 * currently saving or expanding a playlist. Useful to force the user to wait and
	 * ensure data safety.
	 * 
	 * @param contextWrapper
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Sets the current playlist. For example, to have it expanded or
	 * written out to file.
	 * 
	 * @param newPlaylist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Lifecycle callback.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, since every broadcast method goes through this
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Lifecycle callback; cancels a running load or expansion when the
	 * service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to run; only a load is marked cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.FileHandler.State.CANCELLED;
		
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Handles all intents received by the PlaylistManager
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			Playlist playlist;
			
			if (Intents.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				playlist = null;
				
				filename = intent.getStringExtra(Intents.EXTRA_FILENAME);
				// Intents without this extra get 86,400,000 ms (24 h); createLoadIntent passes 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(Intents.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or at LOADING
					// if the loader was cancelled or failed. The NOT_LOADED broadcast reports that
					// status.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Cancellation wins over a result: even a playlist that did load is reported
					// as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist)
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Intents.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept for its id in error broadcasts, because playlist is replaced by the built one.
					Playlist oldPlaylist = playlist;
					// A missing id reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras must be set.
					int filenamesResId = intent.getIntExtra(Intents.EXTRA_FILENAMES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Intents.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Intents.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Intents.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(Intents.EXTRA_FILENAME);
					// Only an empty string is tested. A missing filename passes, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterwards = !"".equals(saveFilename)
						&& intent.getBooleanExtra(Intents.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.Expander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filenamesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original metadata, options,
								// attributes and extras; its tracks come from the four arrays.
								expander.metadata = playlist.metadata;
								expander.options = playlist.options;
								expander.attributes = playlist.attributes;
								expander.extras = playlist.extras;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
							else 
								playlist = null;
						}
						else 
							playlist = null;					
					}
									
					// Checked after build, so a cancel during addTracks is reported instead of the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (null != playlist) {
						// Status and broadcast come before the save; savePlaylist then moves the
						// status on to SAVING, and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterwards)
							savePlaylist(playlist, saveFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Intents.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(Intents.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Intents.ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here because onStartCommand runs on the main thread straight away, while
			// queued intents wait until the current one finishes.
			if (Intents.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.FileHandler.State.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Convenience method to save a playlist.
	 * Executed within the onHandleIntent thread.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.FileHandler(playlist); 
			if (loader == null) 
				return;
			
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Convenience method to load a playlist
	 * Executed within the onHandleIntent thread.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.FileHandler();
		if (loader == null) 
			return playlist;

		try {
			// Taken before loading, so time spent reading the file does not count towards the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) 
				return playlist;
				
			// Example: a timestamp 25 h old with a max age of 86,400,000 gives an age of
			// 90,000,000, so the playlist is STALE. A negative age means the timestamp lies in the
			// future, which is also STALE.
			long playlistAge = now - loader.timestamp;
			
			//Don't load a playlist older than maxAgeMillisecs
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);				
			
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	
		return playlist;
	}
	
	/**
	 * Sets the current status of the playlist manager
	 * and writes it to shared preferences so that it can be retrieved by other
	 * components via readStatus
	 * @param newStatus
	 */
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, then preferences, so later broadcasts and readStatus agree.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	/**
	 * Convenience method to write the current status to shared preferences
	 * @param key
	 * @param newStatus
	 */
	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != sharedPref) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so a component calling readStatus after a
				// broadcast sees the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an Intent to indicate the successful loading of a playlist
	 * 
	 * @param filename
	 * @param playlist
	 */
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent =  new Intent();
		intent.setAction(Intents.ACTION_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before broadcasting so receivers calling getCurrentPlaylist get this playlist.
	    currentPlaylist = playlist;
	    intent.putExtra(Intents.EXTRA_FILENAME, filename);
	    intent.putExtra(Intents.EXTRA_PLAYLIST_ID, playlist.id);	    
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an Intent to indicate the unsuccessful attempt to load a playlist
	 * @param filename
	 */
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent =  new Intent();
		intent.setAction(Intents.ACTION_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Intents.EXTRA_STATUS, status.name());
	    intent.putExtra(Intents.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an Intent to indicate that playlist has been expanded.
	 * 
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent =  new Intent();
		intent.setAction(Intents.ACTION_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before broadcasting so receivers calling getCurrentPlaylist get the expanded
	    // playlist.
	    currentPlaylist = playlist;
	    intent.putExtra(Intents.EXTRA_PLAYLIST_ID, playlist.id);	    
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an Intent to indicate that a playlist has been saved to file.
	 * 
	 * @param filename
	 */
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent =  new Intent();
		intent.setAction(Intents.ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Intents.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an Intent to indicate that some error has occured
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent =  new Intent();
		intent.setAction(Intents.ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Callers set the status first; this reports whatever status holds at the moment of
	    // sending.
	    intent.putExtra(Intents.EXTRA_STATUS, status.name());
	    // A null filename or id is left out of the Intent entirely.
	    if (filename != null)
	    	intent.putExtra(Intents.EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(Intents.EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
}
