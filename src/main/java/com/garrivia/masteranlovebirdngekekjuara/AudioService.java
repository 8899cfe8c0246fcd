package com.garrivia.masteranlovebirdngekekjuara;

/**
 * The audio service's hooks: the playlist managers hand it each playlist they load or expand.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
