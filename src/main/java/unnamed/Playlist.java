/*
 * Keeps two lists for a playlist: the Track objects held in memory and the ids written by toJson.
 * A playlist read from disk can therefore carry ids before any Track exists for them.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named list of tracks. trackIds are the ids that are saved for the playlist; tracks are the
 * Track instances attached to them.
 */
public class Playlist {

    private String name;
    private ArrayList<Track> tracks = new ArrayList<>();
    private ArrayList<Long> trackIds = new ArrayList<>();

    public Playlist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public ArrayList<Long> getTrackIds() {
        return trackIds;
    }

    /**
     * Answers from the ids, not from tracks, so it already works on a playlist that has only been
     * read back.
     */
    public boolean containsTrack(long id) {
        return trackIds.contains(id);
    }

    /**
     * newTrack is true for a track added to the playlist, whose id then joins the saved ids, and
     * false for a restored track whose id was read with the playlist.
     */
    public void addTrack(Track track, boolean newTrack) {
        tracks.add(track);
        if (newTrack) {
            trackIds.add(track.getId());
        }
    }

    public void removeTrack(Track track) {
        tracks.remove(track);
        // The long is boxed to a Long, so List.remove(Object) is chosen and the first equal id is
        // dropped, not the element at that index.
        trackIds.remove(track.getId());
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            // The ids are written in list order, the order in which tracks are attached again on
            // load.
            jsonObject.put("track_ids", new JSONArray(trackIds));
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put hands the caller null instead of a half-filled object.
            jsonObject = null;
        }
        return jsonObject;
    }
}
