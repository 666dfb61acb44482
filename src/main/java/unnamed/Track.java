/*
 * Holds one audio item's MediaStore id, title, artist, album, duration, file path and creation
 * date. It serialises itself to JSON for the saved track file and can be copied with the date
 * restamped.
 */
package unnamed;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import com.vipmateplayer.app.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Track {

    private long id;
    private String title;
    private Date createdAt;
    private long duration;
    private String artist;
    private String album;
    private String path;

    /**
     * Delegates to copy, so a clone carries the current time as createdAt rather than the
     * original's.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Track(long id, String title, Date createdAt, long duration, String artist, String album, String path) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
        this.duration = duration;
        this.artist = artist;
        this.album = album;
        this.path = path;
    }

    public long getId() {
        return id;
    }


    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    /**
     * Appends the id to the external audio content URI; an id of 42 gives that URI followed by
     * "/42".
     */
    public Uri getContentUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * A null album is written as "", but other null string fields drop their key, because
     * org.json's put with a null value removes the key. Returns null if any put throws.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("title", title);
            // The artist is stored under the key "username", so anything reading this JSON must
            // use that key.
            jsonObject.put("username", artist);
            jsonObject.put("created_at", DateUtils.format(createdAt, "yyyy/MM/dd HH:mm:ss"));
            jsonObject.put("duration", duration);
            jsonObject.put("album", album == null ? "" : album);
            jsonObject.put("path", path);

        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Copies every field but replaces createdAt with the current time, so the copy records when it
     * was made.
     */
    public Track copy() {
        Track track = new Track(id, title, createdAt, duration, artist, album, path);
        track.setCreatedAt(new Date());
        return track;
    }
}
