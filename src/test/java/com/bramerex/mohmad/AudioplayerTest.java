/*
 * Drives the Audioplayer_1607796892_601194f0ca activity under Robolectric, with a local HTTP
 * server and a cache service obtained from TestSupport. The tests check playlist start-up, caching
 * a track by tapping it, and the track-info and share menus. Each test clears the static current
 * playlist and the recorded broadcasts first, so every launch starts from the same state. launch
 * builds the activity through setup and then runs every queued service, so playlist and cache work
 * is finished before any assertion.
 */
package com.bramerex.mohmad;

import static com.bramerex.mohmad.TestSupport.app;
import static com.bramerex.mohmad.TestSupport.runAllServices;
import static com.bramerex.mohmad.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so without this reset a playlist left by an earlier test
        // would be shown instead of loaded.
        PlaylistManager.setCurrentPlaylist(null);
        TestSupport.resetBroadcasts();
        server = TestSupport.serve(folder.getRoot(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = TestSupport.provideAudioCache();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Audioplayer_1607796892_601194f0ca launch() throws Exception {
        Audioplayer_1607796892_601194f0ca player =
                Robolectric.buildActivity(Audioplayer_1607796892_601194f0ca.class).setup().get();
        runAllServices();
        return player;
    }

    private static RecyclerView grid(Audioplayer_1607796892_601194f0ca player) {
        return player.findViewById(R.id.track_grid);
    }

    /**
     * Saves the app's playlist file with tracks on the test server, as a first start would.
     */
    private void savePlaylist(String... files) throws Exception {
        // Titles, descriptions and types have three entries each; fewer files simply ignore the
        // extras, and more than three would get empty fields. Saving under the activity's
        // PLAYLIST_FILE makes the next launch load these tracks.
        Playlist playlist = new Playlist.Expander("test", "Test").addTracks(files,
                new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"},
                new String[] {"audio", "audio", "audio"}).build();
        new Playlist.FileHandler(playlist).save(app(), Audioplayer_1607796892_601194f0ca.PLAYLIST_FILE);
    }

    @Test
    public void firstStartExpandsAndSavesTheArraysSecondStartLoadsThem() throws Exception {
        // With no saved file, the first launch expands the built-in arrays into three tracks, the
        // first shown as "Track one", and saves them, ending SAVED. After the in-memory playlist
        // is cleared, the second launch reads that file and reports FRESH.
        RecyclerView grid = grid(launch());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus((ContextWrapper) app()));

        PlaylistManager.setCurrentPlaylist(null);
        grid = grid(launch());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus((ContextWrapper) app()));
        assertEquals("Track three", ((TextView) grid.getChildAt(2)).getText().toString());
    }

    @Test
    public void tapDownloadsTheTrackIntoTheCache() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        Files.write(new File(folder.getRoot(), "one.wav").toPath(), audio);
        savePlaylist(base + "one.wav");
        Audioplayer_1607796892_601194f0ca player = launch();
        // Tapping the first cell requests a download; runAllServices runs the downloader, after
        // which the cached file must hold exactly the served bytes.
        grid(player).getChildAt(0).performClick();
        runAllServices();
        assertTrue(cache.isItemCached(base + "one.wav"));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(base + "one.wav")).toPath()));
    }

    private static void trackInfo(Audioplayer_1607796892_601194f0ca player, int position) {
        // Selects the track at that position and then opens its track-info menu item.
        grid(player).getChildAt(position).performClick();
        shadowOf(player).clickMenuItem(R.id.menu_track_info);
    }

    @Test
    public void trackInfoShowsMetadataOrFallsBackOrFails() throws Exception {
        Files.write(new File(folder.getRoot(), "one.wav").toPath(), new byte[] {1});
        Files.write(new File(folder.getRoot(), "two.wav").toPath(), new byte[] {2});
        savePlaylist(base + "one.wav", base + "two.wav", base + "gone.wav");
        // one.wav gets an artist, album and year from the shadow retriever, and reading two.wav
        // throws IllegalArgumentException. gone.wav is never written, so the server answers 404
        // for it.
        ShadowMediaMetadataRetriever.addMetadata(base + "one.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "one.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(base + "one.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "two.wav"), new IllegalArgumentException());
        final Audioplayer_1607796892_601194f0ca player = launch();

        trackInfo(player, 0);
        // Metadata arrives off the main thread, so the test polls. The subtitle takes the track's
        // title, and the dialog shows its album.
        waitFor(() -> player.trackInfoAvailable);
        assertEquals("An artist|An album|1999", player.trackArtist + "|" + player.trackAlbum + "|" + player.trackYear);
        assertEquals("One", player.getActionBar().getSubtitle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("An album"));
        shadowOf(player).clickMenuItem(R.id.menu_share);
        // The share chooser wraps the text intent, whose text is the title, artist and album
        // joined by ", ".
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("One, An artist, An album", share.getStringExtra(Intent.EXTRA_TEXT));

        // For two.wav the metadata read fails, yet the title and description still come from the
        // playlist while artist, album and year stay empty, giving "||" and "Two, , ".
        trackInfo(player, 1);
        waitFor(() -> "Two".equals(player.trackTitle));
        assertEquals("Second", player.trackDescription);
        assertEquals("||", player.trackArtist + "|" + player.trackAlbum + "|" + player.trackYear);
        shadowOf(player).clickMenuItem(R.id.menu_share);
        share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Two, , ", share.getStringExtra(Intent.EXTRA_TEXT));

        // For gone.wav the fetch fails with HTTP 404: a toast shows, trackInfoError holds a
        // message containing the code, and the not-available view shows that same text.
        trackInfo(player, 2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(player.trackInfoError.contains("404"));
        TextView message = (TextView) player.findViewById(R.id.track_info_not_available);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(player.trackInfoError, message.getText().toString());
    }
}
