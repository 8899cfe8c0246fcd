package com.garrivia.masteranlovebirdngekekjuara;

/**
 * Told the tags of a track; null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
