/*
 * The same wiring as the other player class, but against its own manager,
 * Audioplayer_1616197927_441205f9d2_PlaylistManager. The constructor passes that class, the
 * player's two strings and its resource ids to AudioPlayerActivity. The four overrides call the
 * manager's static counterparts, so this player never shares a manager with the first one.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Intent;

/**
 * An audio player whose playlist Audioplayer_1616197927_441205f9d2_PlaylistManager keeps.
 */
public class Audioplayer_1616197927_441205f9d2 extends AudioPlayerActivity {

    public Audioplayer_1616197927_441205f9d2() {
        // Files, titles, descriptions and types follow PlaylistExpander.addTracks's parameter
        // order. If they reach it, tracks are built only up to the shortest of the four arrays.
        super(Audioplayer_1616197927_441205f9d2_PlaylistManager.class, "Audioplayer_1616197927_441205f9d2.playlist", "Audioplayer_1616197927_441205f9d2",
                R.string.Audioplayer_1616197927_441205f9d2_name,
                R.array.Audioplayer_1616197927_441205f9d2_files,
                R.array.Audioplayer_1616197927_441205f9d2_titles,
                R.array.Audioplayer_1616197927_441205f9d2_descriptions,
                R.array.Audioplayer_1616197927_441205f9d2_types);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1616197927_441205f9d2_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1616197927_441205f9d2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616197927_441205f9d2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected String getPrefix() {
        return Audioplayer_1616197927_441205f9d2_PlaylistManager.getPrefix();
    }
}
