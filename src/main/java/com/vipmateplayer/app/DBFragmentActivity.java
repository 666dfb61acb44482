/*
 * On creation it drives the shared PlaylistManager through three loads in a fixed order: media
 * store songs, then saved tracks, then the playlists that refer to them. showMessage turns a
 * string resource id into text and shows it as a short toast.
 */
package com.vipmateplayer.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import unnamed.PlaylistManager;

/**
 * The launcher activity: loads the songs, the saved tracks and the playlists, and shows the
 * manager's messages to the user.
 */
public class DBFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlaylistManager manager = PlaylistManager.getInstance();
        manager.loadTracksFromMediaStore(this);
        // Saved tracks first: loadPlaylists() attaches only tracks that are already loaded.
        manager.loadSavedTracks();
        manager.loadPlaylists();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }
}
