/*
 * A single no-argument notice that carries no detail of which track or playlist changed.
 */
package unnamed;

/**
 * Handed in by callers of addTrackToPlaylist and removeTrackFromPlaylist; told when a playlist's
 * tracks changed.
 */
public interface PlaylistCallback {
    void onUpdated();
}
