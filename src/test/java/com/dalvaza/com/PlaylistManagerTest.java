/*
 * Exercises the PlaylistManager service through its action intents and checks the results in three
 * places: the local broadcasts it sends, the status read by getStatus, and the static current
 * playlist. Every send goes to one service instance, built on the first call, so later intents
 * queue behind earlier ones; the cancel test depends on this. The static current playlist is
 * cleared before each test, and the receiver and service are torn down after it. Tests that must
 * catch a load while it is running read from a named pipe, which holds the service in LOADING
 * until release writes the saved bytes into it.
 */
package com.dalvaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are built from this prefix as PREFIX + "action." + name and broadcast names as
     * PREFIX + "broadcast." + name, so they follow whatever getActionPrefix returns.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are a fixed literal rather than built from PREFIX, so a key renamed in the
     * service must also be renamed here.
     */
    private static final String EXTRA = "org.example.audioapp.PlaylistManager.extra.";

    /**
     * This application is the context for every file path, so saved playlists and named pipes all
     * live in its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlaylistManager> controller;
    private int startId;
    private Broadcasts broadcasts;

    @Before
    public void listen() {
        // The current playlist is static and outlives each test, so it is cleared here before any
        // intent is sent.
        PlaylistManager.setCurrentPlaylist(null);
        this.broadcasts = Broadcasts.listen(this.app, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void stop() {
        // Unregistering stops this test's receiver from collecting broadcasts sent during the next
        // test.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.broadcasts);
        if (this.controller != null) {
            this.controller.destroy();
        }
    }

    private void send(Intent intent) {
        if (this.controller == null) {
            // The service is built and created only once, on the first send; later sends reuse it
            // so their commands reach the same instance in order.
            this.controller = Robolectric.buildService(PlaylistManager.class, intent).create();
        }
        // The pre-increment gives the first command start id 1 and each later one a new id.
        this.controller.withIntent(intent).startCommand(0, ++this.startId);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(this.app);
    }

    /**
     * Each addTracks array is read by index, so track 0 is one.mp3, titled One, described as
     * First, of type music, and track 1 is two.mp3, Two, Second, talk.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Morning");
        expander.source = "radio";
        // The metadata holds a newline, an '=' and a ':', so every save-and-load round trip has to
        // keep those characters.
        expander.metadata = "a=b\nc: d";
        return expander.addTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"music", "talk"}).build();
    }

    /**
     * The loaded playlist is a new object, so the comparison goes field by field and track by
     * track in order.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.source, actual.source);
        assertEquals(expected.location, actual.location);
        assertEquals(expected.settings, actual.settings);
        assertEquals(expected.metadata, actual.metadata);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            assertEquals(expected.tracks.get(i).file, actual.tracks.get(i).file);
            assertEquals(expected.tracks.get(i).title, actual.tracks.get(i).title);
            assertEquals(expected.tracks.get(i).description, actual.tracks.get(i).description);
            assertEquals(expected.tracks.get(i).trackType, actual.tracks.get(i).trackType);
        }
    }

    /** A file whose reader waits until the test writes the saved playlist into it. */
    private File blockingFile(String filename) throws Exception {
        File fifo = this.app.getFileStreamPath(filename);
        // Exit code 0 means mkfifo created the pipe, which needs a host that has the mkfifo
        // command; a reader that opens the pipe blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        return fifo;
    }

    private void release(File fifo, Playlist playlist) throws Exception {
        // The playlist is saved through the normal loader first, so the pipe receives exactly the
        // bytes a real save would write.
        new Playlist.PlaylistLoader(playlist).save(this.app, "source.playlist");
        // Opening the pipe for writing waits for the service's reader, and closing it at the end
        // of the try block gives that reader end of file, which lets the load finish.
        try (OutputStream out = new FileOutputStream(fifo)) {
            out.write(Files.readAllBytes(this.app.getFileStreamPath("source.playlist").toPath()));
        }
    }

    @Test
    public void loadIntentMakesTheSavedPlaylistCurrent() throws Exception {
        Playlist saved = playlist();
        new Playlist.PlaylistLoader(saved).save(this.app, "load.playlist");
        send(PlaylistManager.createLoadIntent(this.app, "load.playlist"));
        Intent loaded = this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(saved, PlaylistManager.getCurrentPlaylist());
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(this.app, "old.playlist");
        // The 5 ms sleep makes the file at least 5 ms old, which is past the 1 ms
        // MAX_AGE_MILLISECS, so the load reports STALE instead of loading.
        Thread.sleep(5);
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        send(action("LOAD").putExtra(EXTRA + "FILENAME", "no-such.playlist"));
        assertEquals("NOT_FOUND", this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is expected on the ERROR broadcast, whereas the stale and missing
        // cases above come on PLAYLIST_NOT_LOADED.
        send(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", this.broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The current playlist was cleared before the test, so null here shows that none of the
        // three loads set one.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheNewCurrentPlaylistFromStringArraysAndSavesIt() throws Exception {
        Playlist old = playlist();
        PlaylistManager.setCurrentPlaylist(old);
        // The framework's string arrays serve as resources, and the files, titles, descriptions
        // and track types come from arrays of different lengths.
        send(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("list-1", this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = this.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] descriptions = this.app.getResources().getStringArray(android.R.array.organizationTypes);
        // The track count follows the files array. With four files and three descriptions, for
        // example, tracks 0 to 2 get descriptions and track 3 gets null.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).file);
        assertEquals(descriptions[0], expanded.tracks.get(0).description);
        assertNull(expanded.tracks.get(descriptions.length).description);  // Fewer descriptions than files.
        // Source and metadata are carried over from the previous current playlist, and so is the
        // id checked above.
        assertEquals(old.source, expanded.source);
        assertEquals(old.metadata, expanded.metadata);
        // Reading the file back shows that SAVE_AFTER_EXPANDING wrote the expanded playlist to
        // FILENAME.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.app, "expanded.playlist");
        assertSamePlaylist(expanded, new Playlist(loader, this.app));

        // With no current playlist there is nothing to expand, so the service reports
        // ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        send(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", this.broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist current = playlist();
        PlaylistManager.setCurrentPlaylist(current);
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertEquals("saved.playlist", this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.app, "saved.playlist");
        assertSamePlaylist(current, new Playlist(loader, this.app));

        // The current playlist is still set, so the error here comes from the missing FILENAME
        // extra.
        send(action("SAVE"));
        assertEquals("ERROR_SAVING", this.broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsALoadUnderWayAndTheExpansionQueuedBehindIt() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        File fifo = blockingFile("cancelled.playlist");
        send(PlaylistManager.createLoadIntent(this.app, "cancelled.playlist"));
        // Waiting for LOADING makes sure EXPAND and CANCEL reach the service while the load is
        // blocked reading the pipe.
        Broadcasts.until(() -> status() == PlaylistStatus.LOADING);
        send(action("EXPAND"));
        send(action("CANCEL"));
        // Without this write the load would stay blocked on the pipe and could never report its
        // cancellation.
        release(fifo, playlist());
        assertEquals("CANCELLED_LOADING", this.broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        Intent error = this.broadcasts.await(PREFIX + "broadcast.ERROR");
        // The queued expansion is reported as cancelled as well, and it names the playlist that
        // was current when it was queued.
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("list-1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The next error comes from the next intent: the cancelled expansion reports nothing more.
        send(action("SAVE"));
        assertEquals("ERROR_SAVING", this.broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-2", "Evening");
        // An expander cancelled before addTracks builds a playlist with no tracks, even though one
        // file is given.
        expander.cancel();
        assertTrue(expander.addTracks(new String[] {"one.mp3"}, new String[0], new String[0], new String[0]).build().tracks.isEmpty());
    }

    @Test
    public void statusCanBePolledWhileLoading() throws Exception {
        File fifo = blockingFile("slow.playlist");
        send(PlaylistManager.createLoadIntent(this.app, "slow.playlist"));
        Broadcasts.until(() -> status() == PlaylistStatus.LOADING);
        // Only the loading query is true while the load is blocked; both queries that involve
        // expanding or saving are false.
        assertTrue(PlaylistManager.isLoadingOrExpanding(this.app));
        assertFalse(PlaylistManager.isExpanding(this.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(this.app));

        release(fifo, playlist());
        this.broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(this.app));
    }
}
