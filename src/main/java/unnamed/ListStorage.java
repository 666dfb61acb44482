/*
 * Turns the saved JSON arrays back into objects: readArray loads and parses the whole file, and
 * each reader builds one object per element that is a JSON object.
 */
package unnamed;

import com.vipmateplayer.app.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads back list_tracks.dat and list_playlists.dat, the JSON arrays that
 * PlaylistManager.saveTracks() and savePlaylists() write. Both return null for a missing or
 * unreadable file.
 */
public class ListStorage {

    public static ArrayList<Track> readTracks(String filePath) {
        JSONArray array = readArray(filePath);
        if (array == null) {
            return null;
        }
        ArrayList<Track> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an element that is not an object, and that element is
            // skipped rather than failing the whole read.
            JSONObject json = array.optJSONObject(i);
            // A missing id or duration reads as 0, and a missing title, artist, album or path
            // reads as null. The date pattern keeps only whole seconds; a missing or unparseable
            // date gives null.
            if (json != null) {
                // Track.toJson() keeps the artist under "username".
                tracks.add(new Track(json.optLong("id"), json.optString("title", null),
                        DateUtils.parse(json.optString("created_at"), "yyyy/MM/dd HH:mm:ss"),
                        json.optLong("duration"), json.optString("username", null),
                        json.optString("album", null), json.optString("path", null)));
            }
        }
        return tracks;
    }

    /**
     * The playlists come back with their names and track ids; PlaylistManager attaches the tracks.
     */
    public static ArrayList<Playlist> readPlaylists(String filePath) {
        JSONArray array = readArray(filePath);
        if (array == null) {
            return null;
        }
        ArrayList<Playlist> playlists = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                Playlist playlist = new Playlist(json.optString("name", null));
                JSONArray trackIds = json.optJSONArray("track_ids");
                // A missing track_ids array leaves no ids, and an entry that is not a number reads
                // as 0.
                for (int j = 0; trackIds != null && j < trackIds.length(); j++) {
                    playlist.getTrackIds().add(trackIds.optLong(j));
                }
                playlists.add(playlist);
            }
        }
        return playlists;
    }

    private static JSONArray readArray(String filePath) {
        try {
            // A read error, or text that is not a JSON array, also ends in the catch.
            return new JSONArray(new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
