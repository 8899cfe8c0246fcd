package com.garrivia.masteranlovebirdngekekjuara;

/**
 * The same steps as the track-info callback, but with artist, album and genre always empty.
 */
final class AudioPlayerActivity$18 implements Runnable {

    final AudioPlayerActivity this$0;
    final AudioItem        val$item;

    AudioPlayerActivity$18(AudioPlayerActivity activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        AudioPlayerActivity.access$5500(this$0);
        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.subtitle = "";
        this$0.path = val$item.path;
        AudioPlayerActivity.access$5100(this$0);
        this$0.pendingShow = true;
        this$0.showDialog(2);
    }

}
