/*
 * A player screen tied to PlaylistManager. The constructor hands AudioPlayerActivity that
 * manager's class, two strings and this player's resource ids. Each override forwards to the
 * manager's static method of the same name, so loading, the current playlist and the prefix all
 * come from that one manager.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Intent;

/**
 * An audio player whose playlist PlaylistManager keeps.
 */
public class Audioplayer_1616197638_3c8699a925 extends AudioPlayerActivity {

    public Audioplayer_1616197638_3c8699a925() {
        // The four arrays come in the order PlaylistExpander.addTracks takes its parameters:
        // files, titles, descriptions, types.
        super(PlaylistManager.class, "Audioplayer_1616197638_3c8699a925.playlist", "Audioplayer_1616197638_3c8699a925",
                R.string.Audioplayer_1616197638_3c8699a925_name,
                R.array.Audioplayer_1616197638_3c8699a925_files,
                R.array.Audioplayer_1616197638_3c8699a925_titles,
                R.array.Audioplayer_1616197638_3c8699a925_descriptions,
                R.array.Audioplayer_1616197638_3c8699a925_types);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getPrefix() {
        return PlaylistManager.getPrefix();
    }
}
