/*
 * Holds a track's artist, album and genre in public fields that the constructor fills and that
 * callers may change later.
 */
package com.garrivia.masteranlovebirdngekekjuara;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
