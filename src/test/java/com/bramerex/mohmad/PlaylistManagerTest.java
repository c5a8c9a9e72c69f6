/*
 * Drives PlaylistManager the way the host would, through TestSupport: each run creates a fresh
 * service, calls its worker step directly and delivers the local broadcasts it sent. The tests
 * check the action and status each request ends with, the status kept in shared preferences, and
 * the static current playlist that expand, save and load share. setUp clears that playlist and
 * swaps in a new broadcast recorder before every test, so no state carries over from an earlier
 * one.
 */
package com.bramerex.mohmad;

import static com.bramerex.mohmad.TestSupport.app;
import static com.bramerex.mohmad.TestSupport.create;
import static com.bramerex.mohmad.TestSupport.handle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.bramerex.mohmad.PlaylistManager.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcasts of the watched actions, in the order they were delivered; a new list for each
     * test.
     */
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and outlives a test, so it is cleared before each one.
        PlaylistManager.setCurrentPlaylist(null);
        got = TestSupport.record(Intents.ACTION_PLAYLIST_LOADED, Intents.ACTION_PLAYLIST_NOT_LOADED,
                Intents.ACTION_PLAYLIST_SAVED, Intents.ACTION_PLAYLIST_EXPANDED, Intents.ACTION_ERROR);
    }

    /**
     * Runs the intent through a new PlaylistManager; returns the last broadcast.
     */
    private Intent run(Intent intent) throws Exception {
        handle(create(intent), intent);
        // Fails with an IndexOutOfBoundsException if the run sent none of the watched broadcasts.
        return got.get(got.size() - 1);
    }

    private static Intent expandIntent(String filename) {
        // The filenames, titles, descriptions and track types come from resource arrays, and
        // saving after expanding writes the result to the given file.
        return new Intent(Intents.ACTION_EXPAND, null, app(), PlaylistManager.class)
                .putExtra(Intents.EXTRA_FILENAMES_RES_ID, R.array.playlist_files)
                .putExtra(Intents.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Intents.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Intents.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Intents.EXTRA_FILENAME, filename)
                .putExtra(Intents.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        Intent result = run(PlaylistManager.createLoadIntent(app(), "missing.playlist"));
        assertEquals(Intents.ACTION_PLAYLIST_NOT_LOADED, result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(Intents.EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus((ContextWrapper) app()));
    }

    @Test
    public void expandSavesAndLoadGivesFreshThenStale() throws Exception {
        // Only an id and a name are given here; the tracks come from expanding.
        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id1", "My list").build());
        run(expandIntent("my.playlist"));
        assertTrue(TestSupport.has(got, Intents.ACTION_PLAYLIST_EXPANDED));
        // Saving follows expanding, so SAVED is the last broadcast and EXPANDED comes somewhere
        // before it.
        assertEquals(Intents.ACTION_PLAYLIST_SAVED, got.get(got.size() - 1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track two", expanded.tracks.get(1).title);
        // The expanded playlist must also be the very object in AudioService's static playlist
        // field, read by reflection.
        Field playback = AudioService.class.getDeclaredField("playlist");
        playback.setAccessible(true);
        assertSame(expanded, playback.get(null));

        // Cleared, so the load below has to read the playlist back from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(PlaylistManager.createLoadIntent(app(), "my.playlist"));
        assertEquals(Intents.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("id1", loaded.getStringExtra(Intents.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus((ContextWrapper) app()));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("My list", playlist.name);
        for (int i = 0; i < 3; i++) {
            assertEquals(expanded.tracks.get(i).location, playlist.tracks.get(i).location);
            assertEquals(expanded.tracks.get(i).description, playlist.tracks.get(i).description);
        }

        // After at least 50 ms the file is older than the 20 ms maximum age passed below, so the
        // load ends STALE.
        Thread.sleep(50);
        Intent stale = run(PlaylistManager.createLoadIntent(app(), "my.playlist")
                .putExtra(Intents.EXTRA_MAX_AGE_MILLISECS, 20L));
        assertEquals(Intents.ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(Intents.EXTRA_STATUS));
    }

    @Test
    public void saveWithoutACurrentPlaylistIsAnError() throws Exception {
        // With no current playlist, saving ends ERROR_SAVING and writes no file.
        Intent result = run(new Intent(Intents.ACTION_SAVE, null, app(), PlaylistManager.class)
                .putExtra(Intents.EXTRA_FILENAME, "none.playlist"));
        assertEquals(Intents.ACTION_ERROR, result.getAction());
        assertEquals("ERROR_SAVING", result.getStringExtra(Intents.EXTRA_STATUS));
        assertFalse(app().getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelEndsTheQueuedLoadCancelled() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id2", "Saved").build());
        run(new Intent(Intents.ACTION_SAVE, null, app(), PlaylistManager.class)
                .putExtra(Intents.EXTRA_FILENAME, "saved.playlist"));
        Intent load = PlaylistManager.createLoadIntent(app(), "saved.playlist");
        IntentService manager = create(load);
        // The cancel reaches the service before the queued load is handled, so handling that load
        // ends CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Intents.ACTION_CANCEL, null, app(), PlaylistManager.class), 0, 1);
        handle(manager, load);
        Intent result = got.get(got.size() - 1);
        assertEquals(Intents.ACTION_ERROR, result.getAction());
        assertEquals("CANCELLED_LOADING", result.getStringExtra(Intents.EXTRA_STATUS));
    }

    @Test
    public void statusHelpersFollowTheStoredStatus() {
        ContextWrapper context = (ContextWrapper) app();
        // Nothing is stored yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(context));
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding: EXPANDING gives
        // true for all three, FRESH gives false for all three.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true},
                {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // Writes STATUS straight into the preferences that readStatus reads; commit finishes
            // the write before the status is read back.
            context.getSharedPreferences(
                    "com.example.player.Audioplayer_1607796892_601194f0ca.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], PlaylistManager.readStatus(context).name());
            assertEquals(expected[i][0], PlaylistManager.isExpanding(context));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(context));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(context));
        }
    }
}
