/*
 * Checks a cold start end to end under Robolectric. Songs are inserted into the media store with
 * small files at their paths, the activity is built so that onCreate runs its loads, and then the
 * shared PlaylistManager is inspected. The @After release drops the singleton, so the next test
 * starts with a fresh manager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.vipmateplayer.app.DBFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app: Robolectric launches the launcher activity on a device whose external storage
 * is mounted and whose media store lists audio files made for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Adds a music row to Robolectric's media store; with a file, a few bytes are written at the
     * row's _data path, which the provider chose.
     */
    static Uri addSong(String title, String artist, boolean withFile) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, "Album");
        values.put(MediaStore.Audio.Media.DURATION, 180000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // DATE_MODIFIED is in seconds; the loaded track reports it in milliseconds, as
        // 1700000000000, which PlaylistManagerTest checks.
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, 1700000000L);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (withFile) {
            // The _data path is read back rather than built, because the provider fills it in on
            // insert; a row with no file there is left out by the loader.
            try (Cursor c = resolver.query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                File file = new File(c.getString(0));
                // The parent folders of the chosen path may not exist yet; Files.write then
                // creates the file itself.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), new byte[] {1, 2, 3});
            }
        }
        return uri;
    }

    @After
    public void tearDown() {
        PlaylistManager.getInstance().release();
    }

    @Test
    public void launchLoadsSongsSavedTracksAndPlaylists() throws IOException {
        ShadowLog.stream = System.out;
        // Without a mounted state the manager has no temp directory, and nothing is saved or
        // loaded from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addSong("Yellow Moon", "Ana", true);
        addSong("blue sky", "Ben", true);
        addSong("Green Field", "Cleo", true);

        // setup() takes the activity through create, start and resume, so all three loads have run
        // before the checks.
        Robolectric.buildActivity(DBFragmentActivity.class).setup();

        PlaylistManager manager = PlaylistManager.getInstance();
        assertEquals(3, manager.getSavedTracks().size());
        // Titles sort ignoring case: blue sky comes first even though a case-sensitive sort would
        // put both capitalised titles ahead of it.
        assertEquals("blue sky", manager.getSavedTracks().get(0).getTitle());
        assertEquals("Yellow Moon", manager.getSavedTracks().get(2).getTitle());
        // With storage mounted and no playlist read, the list is empty rather than null.
        assertTrue(manager.getPlaylists().isEmpty());
        for (Track track : manager.getSavedTracks()) {
            System.out.println("Loaded song: " + track.getTitle() + " by " + track.getArtist());
        }
    }
}
