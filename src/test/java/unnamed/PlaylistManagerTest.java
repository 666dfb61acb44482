/*
 * Drives the shared PlaylistManager through each of its jobs on a freshly launched activity. Each
 * test checks both the in-memory lists and the list_tracks.dat and list_playlists.dat files read
 * back through ListStorage. Writes run on BackgroundExecutor, so every file check first waits for
 * that queue. Toast and listener checks idle the main looper first, so anything posted to it has
 * run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.vipmateplayer.app.DBFragmentActivity;
import com.vipmateplayer.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of PlaylistManager, run on the launched app with external storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private DBFragmentActivity activity;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() runs onCreate, so each test starts with the launch's loads done and an empty
        // song list.
        activity = Robolectric.buildActivity(DBFragmentActivity.class).setup().get();
        manager = PlaylistManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting before release keeps a queued write from running after the manager is dropped
        // and reaching the next test's files.
        waitForWrites();
        PlaylistManager.getInstance().release();
    }

    private static void waitForWrites() throws Exception {
        // Blocks on the Future of an empty task; since the executor has one thread, every earlier
        // write has finished when get() returns.
        BackgroundExecutor.getInstance().getExecutor().submit(() -> { }).get();
    }

    private ArrayList<Track> tracksFile() throws Exception {
        waitForWrites();
        // The read goes through the app's own reader, so the check covers the written JSON, not
        // the in-memory list.
        return ListStorage.readTracks(new File(manager.getTempDirectory(), "list_tracks.dat").getPath());
    }

    private ArrayList<Playlist> playlistsFile() throws Exception {
        waitForWrites();
        return ListStorage.readPlaylists(new File(manager.getTempDirectory(), "list_playlists.dat").getPath());
    }

    private static Track track(long id, String title) {
        // The artist and path are derived from the id, so each field can be traced after a save
        // and load; for example, id 2 gives Artist 2.
        return new Track(id, title, new Date(), 1000, "Artist " + id, "Album", "/music/" + id + ".mp3");
    }

    private Playlist addPlaylist(String name, Track... tracks) {
        Playlist playlist = new Playlist(name);
        manager.addPlaylist(activity, playlist);
        for (Track track : tracks) {
            // false asks for no message and null gives no listener, so tracks added by the helper
            // show no toast.
            manager.addTrackToPlaylist(activity, track, playlist, false, null);
        }
        return playlist;
    }

    @Test
    public void loadTracksSortsTitlesIgnoringCaseAndSkipsMissingFiles() throws Exception {
        assertTrue(manager.getSavedTracks().isEmpty());

        AppStartTest.addSong("beta", "Ann", true);
        AppStartTest.addSong("Gone", "Cid", false);
        AppStartTest.addSong("Alpha", "Bob", true);
        // Loads again, because the launch load ran before any song was inserted.
        manager.loadTracksFromMediaStore(activity);

        ArrayList<Track> tracks = manager.getSavedTracks();
        // Gone has no file on disk, so only two of the three rows become tracks.
        assertEquals(2, tracks.size());
        assertEquals("Alpha", tracks.get(0).getTitle());
        assertEquals("beta", tracks.get(1).getTitle());
        // The 1700000000 seconds of DATE_MODIFIED times 1000 gives the milliseconds held in
        // createdAt.
        assertEquals(1700000000000L, tracks.get(0).getCreatedAt().getTime());
        // Neither the launch's empty query nor this one leaves its cursor open.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // ShadowCloseGuard collects reports of resources that were never closed; one naming
            // Cursor would mean a query cursor was left open.
            assertFalse(String.valueOf(open.getMessage()).contains("Cursor"));
        }
    }

    @Test
    public void searchTracksMatchesTitleOrArtistIgnoringCase() throws Exception {
        AppStartTest.addSong("Morning", "Zed", true);
        AppStartTest.addSong("Night", "Morna", true);
        AppStartTest.addSong("Noon", "Yan", true);
        manager.loadTracksFromMediaStore(activity);

        // MORN matches the title Morning and the artist Morna, while Noon matches neither; the two
        // results come back in the saved list's title order.
        ArrayList<Track> found = manager.searchTracks("MORN");
        assertEquals(2, found.size());
        assertEquals("Morning", found.get(0).getTitle());
        assertEquals("Night", found.get(1).getTitle());
        assertTrue(manager.searchTracks("xyz").isEmpty());
    }

    @Test
    public void loadedPlaylistsGetTheirSavedTracksInStoredOrder() throws Exception {
        // Id 2 is added before id 1, so the restored order can only come from the saved id list
        // and not from sorting.
        Playlist mix = addPlaylist("Mix", track(2, "Second"), track(1, "First"));
        // The playlist holds a copy with its own date, so the date is taken from the playlist's
        // track.
        Date createdAt = mix.getTracks().get(0).getCreatedAt();
        waitForWrites();
        // After release the next getInstance() starts empty and must rebuild everything from the
        // two files.
        manager.release();

        PlaylistManager restored = PlaylistManager.getInstance();
        // Saved tracks are loaded before playlists, as in onCreate, so the playlist finds its
        // tracks to attach.
        restored.loadSavedTracks();
        restored.loadPlaylists();

        Playlist back = restored.getPlaylists().get(0);
        assertEquals("Mix", back.getName());
        assertEquals(2, back.getTracks().size());
        Track second = back.getTracks().get(0);
        assertEquals(2, second.getId());
        assertEquals("Second", second.getTitle());
        assertEquals("Artist 2", second.getArtist());
        // Only whole seconds are compared, because the saved date text keeps no milliseconds.
        assertEquals(createdAt.getTime() / 1000, second.getCreatedAt().getTime() / 1000);
        assertEquals(1, back.getTracks().get(1).getId());
    }

    @Test
    public void loadPlaylistsLeavesOutIdsWithNoSavedTrack() throws Exception {
        Playlist old = addPlaylist("Old", track(8, "Kept"));
        // Id 7 has no saved track and goes in front of id 8; editing the id list directly does not
        // save it, so savePlaylists is called by hand.
        old.getTrackIds().add(0, 7L);
        manager.savePlaylists(activity);
        waitForWrites();
        manager.release();

        PlaylistManager restored = PlaylistManager.getInstance();
        restored.loadSavedTracks();
        restored.loadPlaylists();

        ArrayList<Track> tracks = restored.getPlaylists().get(0).getTracks();
        // Two ids are stored but only one track is attached.
        assertEquals(1, tracks.size());
        assertEquals(8, tracks.get(0).getId());
    }

    @Test
    public void withoutMountedStorageNothingIsWrittenOrLoaded() throws Exception {
        // Read while storage is still mounted, so the test knows where a file would have gone.
        File dir = manager.getTempDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The directory becomes null as soon as the state changes, so it is looked up on each
        // call.
        assertNull(manager.getTempDirectory());

        manager.addPlaylist(activity, new Playlist("Mix"));
        waitForWrites();
        assertFalse(new File(dir, "list_playlists.dat").exists());

        manager.release();
        PlaylistManager fresh = PlaylistManager.getInstance();
        fresh.loadSavedTracks();
        fresh.loadPlaylists();
        // With nothing loadable, the list stays null, unlike the empty list seen at a mounted
        // launch.
        assertNull(fresh.getPlaylists());
    }

    @Test
    public void addPlaylistSavesIt() throws Exception {
        addPlaylist("Mix");

        assertEquals(1, manager.getPlaylists().size());
        // The name reaches the file without any explicit save call.
        assertEquals("Mix", playlistsFile().get(0).getName());
    }

    @Test
    public void renamePlaylistSavesTheNewNameAndIgnoresAnEmptyOne() throws Exception {
        Playlist mix = addPlaylist("Mix");

        // An empty name is ignored and the playlist keeps Mix.
        manager.renamePlaylist(activity, mix, "");
        assertEquals("Mix", mix.getName());

        manager.renamePlaylist(activity, mix, "Road");
        assertEquals("Road", playlistsFile().get(0).getName());
    }

    @Test
    public void deletePlaylistDropsOnlyTracksNoOtherPlaylistHolds() throws Exception {
        // Track 1 is in both playlists; track 2 is only in First.
        Playlist first = addPlaylist("First", track(1, "Shared"), track(2, "Only"));
        addPlaylist("Second", track(1, "Shared"));

        // Track 1 must stay in list_tracks.dat because Second still holds it, while track 2, held
        // nowhere else, is dropped.
        manager.deletePlaylist(activity, first);

        ArrayList<Playlist> playlists = playlistsFile();
        assertEquals(1, playlists.size());
        assertEquals("Second", playlists.get(0).getName());
        ArrayList<Track> tracks = tracksFile();
        assertEquals(1, tracks.size());
        assertEquals(1, tracks.get(0).getId());
    }

    @Test
    public void addTrackToPlaylistAddsACopyShowsMessageCallsListenerAndSaves() throws Exception {
        Playlist mix = addPlaylist("Mix");
        Track track = track(1, "Alpha");
        int[] updates = {0};

        // true asks for the confirmation toast; the lambda counts onUpdated calls.
        manager.addTrackToPlaylist(activity, track, mix, true, () -> updates[0]++);
        shadowOf(Looper.getMainLooper()).idle();

        // The playlist holds a copy of the passed track, not the track itself, with the same id.
        assertNotSame(track, mix.getTracks().get(0));
        assertEquals(1, mix.getTracks().get(0).getId());
        // The expected text is built from the same format resource, filled with the track title
        // and the playlist name.
        assertEquals(activity.getString(R.string.info_add_playlist, "Alpha", "Mix"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, updates[0]);
        assertEquals(1, tracksFile().get(0).getId());
        assertEquals(Long.valueOf(1), playlistsFile().get(0).getTrackIds().get(0));
    }

    @Test
    public void addingADuplicateChangesNothingAndTellsOnlyWhenAsked() throws Exception {
        Track track = track(1, "Alpha");
        Playlist mix = addPlaylist("Mix", track);
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the toasts after the helper's add, which asked for no message.
        int toasts = ShadowToast.shownToastCount();
        int[] updates = {0};

        // A duplicate added with false shows no toast at all.
        manager.addTrackToPlaylist(activity, track, mix, false, () -> updates[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // With true the same duplicate shows the already-in-playlist message, adds nothing and
        // never calls the listener.
        manager.addTrackToPlaylist(activity, track, mix, true, () -> updates[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.info_song_already_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mix.getTracks().size());
        assertEquals(0, updates[0]);
    }

    @Test
    public void removeTrackKeepsItSavedWhileAnotherPlaylistHoldsIt() throws Exception {
        Playlist first = addPlaylist("First", track(1, "Shared"));
        Playlist second = addPlaylist("Second", track(1, "Shared"));

        // Removing the track from Second leaves it saved, because First still holds id 1.
        manager.removeTrackFromPlaylist(activity, second.getTracks().get(0), second, null);
        assertTrue(second.getTracks().isEmpty());
        assertEquals(1, tracksFile().size());

        // Once no playlist holds the track, it leaves the saved file and First's id list is empty
        // too.
        manager.removeTrackFromPlaylist(activity, first.getTracks().get(0), first, null);
        assertTrue(tracksFile().isEmpty());
        assertTrue(playlistsFile().get(0).getTrackIds().isEmpty());
    }

    @Test
    public void releaseEmptiesTheListsAndTheNextManagerIsFresh() throws Exception {
        addPlaylist("Mix");
        // Keeps the manager's own list object, to see that release empties it in place.
        ArrayList<Playlist> playlists = manager.getPlaylists();
        waitForWrites();

        manager.release();

        assertTrue(playlists.isEmpty());
        PlaylistManager fresh = PlaylistManager.getInstance();
        // After release, getInstance builds a new manager with nothing loaded, so both lists and
        // search give null.
        assertNotSame(manager, fresh);
        assertNull(fresh.getSavedTracks());
        assertNull(fresh.getPlaylists());
        assertNull(fresh.searchTracks("a"));
    }

    @Test
    public void trackGivesItsMediaStoreUriAndCopiesWithANewDate() throws Exception {
        Date createdAt = new Date(0);
        Track track = new Track(5, "Alpha", createdAt, 1000, "Ann", "Album", "/music/5.mp3");

        // The content Uri is the external audio media Uri with the id appended.
        assertEquals(Uri.parse("content://media/external/audio/media/5"), track.getContentUri());
        Track copy = track.copy();
        assertNotSame(track, copy);
        assertEquals(5, copy.getId());
        assertEquals("Alpha", copy.getTitle());
        assertEquals("/music/5.mp3", copy.getPath());
        // copy() keeps the id, title and path but gets a new creation date.
        assertFalse(createdAt.equals(copy.getCreatedAt()));
        Track clone = (Track) track.clone();
        assertNotSame(track, clone);
        assertEquals(5, clone.getId());
    }
}
