/*
 * Builds the player's main screen. onCreate registers for playlist broadcasts, asks
 * PlaylistManager to load the saved playlist and binds to AudioCacheService; when no playlist was
 * saved it installs one expanded from resource arrays and asks for it to be saved. The grid lists
 * the current playlist; a tap selects a track and asks the cache to download it. The track info
 * menu shows a progress dialog and starts a TrackDataFetcher, whose worker calls handleTrackData;
 * the metadata read there reaches the callbacks on the main thread, which fill the track fields
 * used by the info dialog and the share text.
 */
package com.bramerex.mohmad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramerex.mohmad.PlaylistManager.Intents;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen and launcher: shows the playlist's tracks in a grid, downloads a tapped
 * track into the audio cache, and shows its track info.
 */
public class Audioplayer_1607796892_601194f0ca extends Activity {

    /**
     * Used both for loading and as the file the expanded playlist is saved to, so the next start
     * loads what this one saved.
     */
    static final String PLAYLIST_FILE = "audioplayer.playlist";
    static final String CACHE_FILE = "audioplayer.cache";
    static final String PLAYLIST_ID = "audioplayer";

    /**
     * Start empty and are read by the info dialog, the subtitle and the share text.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoAvailable;
    /**
     * Shown in the not-available message when track data could not be fetched.
     */
    String trackInfoError;

    private TextView notAvailMessage;
    /**
     * Created with the activity so it exists before onCreate attaches it to the grid.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Compared by identity when binding, to highlight the selected cell.
     */
    private AudioItem selectedItem;
    /**
     * Null until refreshShareIntent runs, so until then the share item falls through to the
     * default handling.
     */
    private Intent shareIntent;
    /**
     * Null before the cache service connects and after it disconnects.
     */
    CacheManager cacheManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intents.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // no saved playlist yet: expand the app's own and save it for the next start
                PlaylistManager.setCurrentPlaylist(
                        new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).build());
                startService(new Intent(Intents.ACTION_EXPAND, null, context, PlaylistManager.class)
                        .putExtra(Intents.EXTRA_FILENAMES_RES_ID, R.array.playlist_files)
                        .putExtra(Intents.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Intents.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Intents.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Intents.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Intents.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // Reached for both the loaded and the expanded broadcast; the tracks come from
                // PlaylistManager's current playlist, not from the intent.
                adapter.tracks = PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("unchecked")
            ServiceBinder<CacheManager> binder = (ServiceBinder<CacheManager>) service;
            cacheManager = binder.getService();
            // Chosen as soon as the connection exists, before any download a tap may start.
            cacheManager.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        notAvailMessage = findViewById(R.id.track_info_not_available);
        RecyclerView grid = findViewById(R.id.track_grid);
        // Two columns of track cells.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Intents.ACTION_PLAYLIST_LOADED);
        filter.addAction(Intents.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Intents.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so its result broadcast cannot arrive before a
        // receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE starts the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_track_info, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, R.string.share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Needs a selected track; without one the item is passed on to the default handling.
        if ((item.getItemId() == R.id.menu_track_info) && (selectedItem != null)) {
            // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
            showDialog(3);
            new TrackDataFetcher(cacheManager).fetch(selectedItem,
                    new AudioplayerTrackInfoCallback(this, selectedItem));
            return true;
        }
        if ((item.getItemId() == R.id.menu_share) && (shareIntent != null)) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each dialog id once and reuses it; the info text is set again in
        // onPrepareDialog each time it is shown.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // An empty message is set at creation so the dialog has a message view that later
            // setMessage calls can fill.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, trackTitle,
                    trackArtist, trackAlbum, trackYear, trackDescription, trackComment));
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Called by the TrackDataFetcher on its worker thread: reads the track's metadata there and
     * hands the result to the main thread. Null track data means it could not be fetched.
     */
    void handleTrackData(final AudioItem item, TrackData trackData) {
        // Both runnables go to the main thread queue and run in the order posted: first the toast,
        // then the message.
        if (trackData == null) {
            runOnUiThread(new AudioplayerErrorToastRunnable(this));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notAvailMessage.setText(trackInfoError);
                    notAvailMessage.setVisibility(View.VISIBLE);
                }
            });
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A local file is opened by path; anything else is opened as a URL with no extra
            // headers.
            if (trackData.isFile) {
                retriever.setDataSource(trackData.source);
            } else {
                retriever.setDataSource(trackData.source, new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Only when all three are missing is null passed on; otherwise missing fields become
            // empty strings, so artist "X" with no album or year gives TrackInfo("X", "", "").
            final TrackInfo trackInfo = ((artist == null) && (album == null) && (year == null))
                    ? null
                    : new TrackInfo(valueOf(artist), valueOf(album), valueOf(year));
            // This method runs on the fetcher's worker thread, so view work is posted to the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AudioplayerMetadataCallback(Audioplayer_1607796892_601194f0ca.this, item)
                            .onMetadata(trackInfo);
                }
            });
        } catch (RuntimeException e) {
            // A data source that cannot be opened or read throws a RuntimeException, which resets
            // the display for the item on the main thread.
            runOnUiThread(new AudioplayerResetRunnable(this, item));
        } finally {
            try {
                // Released on every path, including after an exception.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String valueOf(String metadata) {
        return (metadata != null) ? metadata : "";
    }

    void removeNotAvailMessage() {
        notAvailMessage.setVisibility(View.GONE);
    }

    void updateSubtitle() {
        getActionBar().setSubtitle(trackTitle);
    }

    void refreshShareIntent() {
        // Built from the track fields at the time of the call, so it must be refreshed after they
        // change.
        shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_text, trackTitle, trackArtist, trackAlbum));
    }

    /**
     * The playlist's tracks, one title a cell; a tap selects the track and downloads it into the
     * cache.
     */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Empty until the first playlist broadcast sets it.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding and margins are in pixels, not density-independent units.
            view.setPadding(24, 48, 24, 48);
            view.setTextColor(Color.BLACK);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 4, 4, 4);
            view.setLayoutParams(params);
            // An anonymous subclass, since the view holder class cannot be created directly.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final AudioItem track = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(track.title);
            // Light blue for the selected track, light grey for the others.
            view.setBackgroundColor((track == selectedItem) ? 0xFF90CAF9 : 0xFFE0E0E0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = track;
                    // Rebinds every cell so the previous selection loses its highlight.
                    notifyDataSetChanged();
                    // Before the cache service connects, the tap only selects and no download is
                    // started.
                    if (cacheManager != null) {
                        cacheManager.download(track.location);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
