/*
 * Keeps the device music library and the user's playlists in memory as a lazily created singleton,
 * and persists playlists and their tracks as JSON text files. The library is read from the
 * MediaStore into savedTracks, then sorted by title and searched by title or artist. Playlists are
 * read from list_playlists.dat and the tracks they reference from list_tracks.dat. loadSavedTracks
 * must run before loadPlaylists, because tracks are attached to playlists by looking them up in
 * playlistTracks. Each edit changes the in-memory lists at once and rewrites the files on a
 * background executor.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.vipmateplayer.app.DBFragmentActivity;
import com.vipmateplayer.app.R;
import com.vipmateplayer.app.utils.FileUtils;
import com.vipmateplayer.app.utils.Logger;
import com.vipmateplayer.app.utils.StorageUtils;
import com.vipmateplayer.app.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class PlaylistManager {
    public static final String TAG = PlaylistManager.class.getSimpleName();
    private static PlaylistManager instance;
    /**
     * Every music track found on the device, sorted by title; null until loadTracksFromMediaStore
     * or setSavedTracks runs.
     */
    private ArrayList<Track> savedTracks;
    private ArrayList<Track> pendingTracks;
    private ArrayList<Playlist> playlists;
    /**
     * Tracks held by any playlist, and the content of list_tracks.dat; addTrackToPlaylist keeps at
     * most one entry per id.
     */
    private ArrayList<Track> playlistTracks;

    /**
     * Creates the instance on first call, and again after release has dropped it.
     */
    public static PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    private PlaylistManager() {
    }

    /**
     * Each list is cleared before being dropped, so a caller still holding a list returned earlier
     * sees it empty; the old instance's getters then return null.
     */
    public void release() {
        if (savedTracks != null) {
            savedTracks.clear();
            savedTracks = null;
        }

        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }

        if (pendingTracks != null) {
            pendingTracks.clear();
            pendingTracks = null;
        }

        if (playlistTracks != null) {
            playlistTracks.clear();
            playlistTracks = null;
        }
        instance = null;
    }


    public ArrayList<Track> getSavedTracks() {
        return savedTracks;
    }

    /**
     * Stores the given list itself and sorts it in place by title, ignoring case; a null or empty
     * list is stored as is. Example: titles "beta", null, "Alpha" end up as null, "Alpha", "beta".
     */
    public void setSavedTracks(ArrayList<Track> tracks) {
        savedTracks = tracks;
        if (tracks != null && tracks.size() > 0) {
            Collections.sort(tracks, new Comparator<Track>() {
                @Override
                public int compare(Track lhs, Track rhs) {
                    return compareTracks(lhs, rhs);
                }

                // Tracks with a null title sort before all others.
                public int compareTracks(Track t1, Track t2) {
                    String text1 = t1.getTitle();
                    String text2 = t2.getTitle();
                    if (text1 != null && text2 != null) {
                        return text1.compareToIgnoreCase(text2);

                    } else {
                        return text1 == text2 ? 0 : (text1 == null ? -1 : 1);
                    }
                }
            });
        }
    }

    /**
     * Returns null, not an empty list, when no tracks are loaded. Otherwise it matches the keyword
     * as a case-insensitive substring of the title or artist, treating a missing field as empty;
     * keyword must not be null.
     */
    public ArrayList<Track> searchTracks(String keyword) {
        ArrayList<Track> searchResult = null;
        if (savedTracks != null && savedTracks.size() > 0) {
            searchResult = new ArrayList<>();
            // Locale.US keeps lowercasing independent of the device locale, so for example a
            // Turkish locale does not change how "I" is lowered.
            String search = keyword.toLowerCase(Locale.US);
            for (Track track : savedTracks) {
                String title = track.getTitle() == null ? "" : track.getTitle().toLowerCase(Locale.US);
                String artName = track.getArtist() == null ? "" : track.getArtist().toLowerCase(Locale.US);

                if (title.contains(search) || artName.contains(search)) {
                    searchResult.add(track);
                }
            }
        }
        return searchResult;
    }


    /**
     * A failed or empty query stores an empty list rather than null, but searchTracks still
     * answers such a list with null.
     */
    public void loadTracksFromMediaStore(Context context) {
        ArrayList<Track> tracks = queryTracks(context);

        // All songs
        setSavedTracks(tracks == null ? new ArrayList<Track>() : tracks);
        int size = tracks == null ? 0 : tracks.size();
        Logger.debug(TAG, "========>mListSavedTrackObject=" + size);
    }

    /**
     * Queries every column of external audio rows flagged as music, unsorted, and builds one Track
     * per row. Returns null when the cursor is null or has no rows; otherwise returns a list that
     * may be empty.
     */
    private ArrayList<Track> queryTracks(Context context) {
        // Define which URI to query
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Select columns to extract
        String[] projection = null;

        // The selection clause
        String selection = "is_music = 1";

        // Selection arguments (values to put in the selection)
        String[] selectionArgs = null;

        // Sort order (unsorted)
        String sortOrder = null;

        // Run the query
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, projection, selection, selectionArgs,
                sortOrder);
        Logger.debug(TAG, "Query finished. "
                + (c == null ? "Returned NULL." : "Returned a cursor."));
        if (c == null) {
            Logger.debug(TAG, "Failed to retrieve music: cursor is null :-(");
            return null;
        }
        // Besides detecting an empty result, this positions the cursor on the first row, which the
        // do-while below reads before advancing.
        if (!c.moveToFirst()) {
            // Nothing to query. There is no music on the device.
            Logger.debug(TAG, "Failed to move cursor to first row (no query results).");
            c.close();
            return null;
        }

        // Retrieve the indices of the columns where the ID, title, etc. of the song are
        int artistColumn = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int albumColumn = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int durationColumn = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int idColumn = c.getColumnIndex(MediaStore.Audio.Media._ID);
        int dataColumn = c.getColumnIndex(MediaStore.Audio.Media.DATA);
        int dateColumn = c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);


        ArrayList<Track> tracks = new ArrayList<>();
        do {
            Logger.debug(TAG, "ID: " + c.getString(idColumn) + " Title: "
                    + c.getString(titleColumn));
            // Get the field values
            long id = c.getLong(idColumn);
            String artist = c.getString(artistColumn);
            String title = c.getString(titleColumn);
            long duration = c.getLong(durationColumn);
            String album = c.getString(albumColumn);
            String path = c.getString(dataColumn);
            long dateModified = c.getLong(dateColumn);

            // Rows with no path, or whose path is missing or is a directory, are skipped, so the
            // list can be shorter than the cursor.
            if (!StringUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    // DATE_MODIFIED is in seconds and Date takes milliseconds, so 1,500,000,000
                    // becomes 1,500,000,000,000.
                    Date createdDate = new Date(dateModified * 1000);
                    Track track = new Track(id, title, createdDate, duration, artist, album, path);
                    tracks.add(track);
                }
            }
        } while (c.moveToNext());
        c.close();

        return tracks;
    }


    /**
     * When the file yields null or no playlists, an empty list is installed so later adds have a
     * list to append to. With no storage directory nothing changes, and if playlists is still
     * null, addPlaylist ignores adds.
     */
    public void loadPlaylists() {
        File directory = getTempDirectory();
        if (directory != null) {
            String filePath = FileUtils.getFilePath(directory.getAbsolutePath(), "list_playlists.dat");

            ArrayList<Playlist> playlists = ListStorage.readPlaylists(filePath);
            if (playlists != null && playlists.size() > 0) {
                setPlaylists(playlists);
            } else {
                playlists = new ArrayList<>();
                setPlaylists(playlists);
            }

            // Attach tracks
            for (Playlist playlist : playlists) {
                attachSavedTracks(playlist);
            }
        }
    }

    /**
     * For each stored id in order, adds the first track in playlistTracks with that id, passing
     * false to addTrack; ids with no matching track are skipped. The cost is ids times tracks
     * comparisons.
     */
    private void attachSavedTracks(Playlist playlist) {
        if (playlistTracks != null && playlistTracks.size() > 0) {
            ArrayList<Long> trackIds = playlist.getTrackIds();
            if (trackIds != null && trackIds.size() > 0) {
                for (Long trackId : trackIds) {
                    for (Track track : playlistTracks) {
                        // The Long is unboxed for comparison with the primitive id, so values are
                        // compared, not references.
                        if (track.getId() == trackId) {
                            playlist.addTrack(track, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * With no storage directory, playlistTracks is left untouched.
     */
    public void loadSavedTracks() {
        File directory = getTempDirectory();
        if (directory != null) {
            String filePath = FileUtils.getFilePath(directory.getAbsolutePath(), "list_tracks.dat");
            ArrayList<Track> tracks = ListStorage.readTracks(filePath);
            setPlaylistTracks(tracks == null ? new ArrayList<Track>() : tracks);
            int size = tracks == null ? 0 : tracks.size();
            Logger.debug(TAG, "========>mListSavedTrackObject=" + size);
        }
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }

    /**
     * A null playlist, or a playlist list that was never loaded, makes this a no-op. The
     * background write calls the synchronized savePlaylists, so it waits for any synchronized edit
     * running on this instance.
     */
    public synchronized void addPlaylist(final Context context, Playlist playlist) {
        if (playlists != null && playlist != null) {
            playlists.add(playlist);
            BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    savePlaylists(context);

                }
            });
        }
    }

    /**
     * Renames in place; a null or empty name is ignored.
     */
    public void renamePlaylist(final Context context, Playlist playlist, String name) {
        if (playlists != null && playlist != null && !StringUtils.isEmpty(name)) {
            playlist.setName(name);

            BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    savePlaylists(context);

                }
            });
        }
    }


    /**
     * A track is dropped from playlistTracks only when no remaining playlist holds its id. The
     * track list is only rewritten when at least one track was dropped.
     */
    public synchronized void deletePlaylist(final Context context, Playlist playlist) {
        if (playlists != null && playlists.size() > 0) {
            // Removed before the scan below, so the playlist being deleted does not count as
            // another playlist holding the track.
            playlists.remove(playlist);
            final ArrayList<Track> tracks = playlist.getTracks();
            boolean needUpdateTracks = false;
            // Remove Track from saved list
            if (tracks != null && tracks.size() > 0) {
                for (Track track : tracks) {
                    boolean notInOtherPlaylist = true;
                    for (Playlist list : playlists) {
                        if (list.containsTrack(track.getId())) {
                            notInOtherPlaylist = false;
                            break;
                        }
                    }

                    // Remove Track in saved list
                    if (notInOtherPlaylist) {
                        playlistTracks.remove(track);
                        needUpdateTracks = true;
                    }
                }
                // The deleted playlist's own track list is emptied only after the scan has used
                // it.
                tracks.clear();
            }
            // Copied into a final local so the background Runnable can read it.
            final boolean changedResult = needUpdateTracks;
            BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    savePlaylists(context);
                    if (changedResult) {
                        saveTracks();
                    }
                }
            });
        }
    }


    /**
     * Adds a copy of the track, carrying a fresh createdAt, only when the playlist lacks its id.
     * The copy also joins playlistTracks unless a track with that id is already there. The
     * listener is notified synchronously, a confirmation is posted to the UI thread, and both
     * files are saved in the background. A null track or playlist does nothing; a duplicate
     * changes nothing and only shows a message when showDuplicateMessage is true.
     */
    public synchronized void addTrackToPlaylist(final DBFragmentActivity context, final Track track, final Playlist playlist, boolean showDuplicateMessage, PlaylistCallback listener) {
        // Add Track to Special Playlist
        if (track != null && playlist != null) {
            if (!playlist.containsTrack(track.getId())) {
                // make copy
                final Track savedTrack = track.copy();
                playlist.addTrack(savedTrack, true);
                boolean add = true;
                for (Track t : playlistTracks) {
                    if (t.getId() == savedTrack.getId()) {
                        add = false;
                    }
                }
                if (add) {
                    playlistTracks.add(savedTrack);
                }
                if (listener != null) {
                    listener.onUpdated();
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The format string receives the original track's title, then the playlist
                        // name.
                        context.showMessage(String.format(context.getString(R.string.info_add_playlist), track.getTitle(), playlist.getName()));
                    }
                });

                BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
                    public void run() {
                        savePlaylists(context);
                        saveTracks();
                    }
                });
            } else {
                if (showDuplicateMessage) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            context.showMessage(R.string.info_song_already_playlist);
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes every track in playlistTracks as one JSON array, so a null or empty list writes "[]".
     */
    public synchronized void saveTracks() {
        File dir = getTempDirectory();
        if (dir != null) {
            JSONArray saveTrackObjects = new JSONArray();

            // Save all Playlist Track
            if (playlistTracks != null && playlistTracks.size() > 0) {
                for (Track track : playlistTracks) {
                    saveTrackObjects.put(track.toJson());
                }
            }

            Logger.debug(TAG, "=============>saveTrackObjects=" + saveTrackObjects.toString());
            FileUtils.writeFile(dir.getAbsolutePath(), "list_tracks.dat", saveTrackObjects.toString());
        }
    }


    public void setPlaylistTracks(ArrayList<Track> tracks) {
        this.playlistTracks = tracks;
    }

    /**
     * Writes all playlists as one JSON array, or "[]" when there are none, replacing the previous
     * file.
     */
    public synchronized void savePlaylists(Context context) {
        File dir = getTempDirectory();
        if (dir != null) {

            JSONArray savePlaylistObjects = new JSONArray();
            if (playlists != null) {
                for (Playlist playlist : playlists) {
                    savePlaylistObjects.put(playlist.toJson());
                }
            }


            Logger.debug(TAG, "=============>savePlaylistObjects=" + savePlaylistObjects.toString());
            FileUtils.writeFile(dir.getAbsolutePath(), "list_playlists.dat", savePlaylistObjects.toString());
        }
    }


    /**
     * Drops the track from playlistTracks only when no playlist still holds its id; unlike
     * deletePlaylist, both files are always rewritten. Needs playlists and playlistTracks to be
     * loaded.
     */
    public synchronized void removeTrackFromPlaylist(final DBFragmentActivity context, Track track, Playlist playlist, PlaylistCallback listener) {
        if (track != null && playlist != null) {

            playlist.removeTrack(track);
            boolean notInOtherPlaylist = true;
            for (Playlist list : playlists) {
                if (list.containsTrack(track.getId())) {
                    notInOtherPlaylist = false;
                    break;
                }
            }

            Logger.debug(TAG, "============>removeTrackToPlaylist=" + notInOtherPlaylist);

            if (notInOtherPlaylist) {
                playlistTracks.remove(track);
            }
            if (listener != null) {
                listener.onUpdated();
            }
            BackgroundExecutor.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    savePlaylists(context);
                    saveTracks();
                }
            });
        }
    }

    /**
     * Returns a "musicplayer" folder at the external storage root, or null when storage is
     * unavailable or an exception is thrown. The result of mkdirs is not checked, so the returned
     * folder may not exist.
     */
    public File getMusicDirectory() {
        // we use the standard external directory for files
        File dir = null;
        // on SD card
        if (StorageUtils.isExternalStorageAvailable()) {

            try {
                // to this path add a directory name
                File musicFolder = new File(
                        Environment.getExternalStorageDirectory(), "musicplayer");

                if (!musicFolder.exists()) {
                    musicFolder.mkdirs();
                }
                dir = musicFolder;
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return dir;
    }

    /**
     * Returns the hidden ".temp" folder holding both .dat files. It is null whenever
     * getMusicDirectory is null, which makes every load and save here do nothing.
     */
    public File getTempDirectory() {
        File dir = getMusicDirectory();
        File file = null;
        if (dir != null) {
            file = new File(dir, ".temp");
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return file;
    }
}
