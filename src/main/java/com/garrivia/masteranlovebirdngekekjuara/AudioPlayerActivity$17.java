package com.garrivia.masteranlovebirdngekekjuara;

/**
 * Applies track info for the captured item and then shows dialog 2.
 */
final class AudioPlayerActivity$17 implements TrackInfoListener {

    final AudioPlayerActivity this$0;
    final AudioItem        val$item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        this$0.title = val$item.title;
        // With null info the fields are set to empty strings, so nothing carries over from the
        // previous track.
        if (info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.subtitle = "";
        this$0.path = val$item.path;
        AudioPlayerActivity.access$5100(this$0);
        // pendingShow is set before showDialog(2) is called.
        this$0.pendingShow = true;
        AudioPlayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }

}
