package com.garrivia.masteranlovebirdngekekjuara;

/**
 * Download callbacks for a single item. The item is captured when the listener is created.
 */
final class AudioPlayerActivity$16 implements Downloader.DownloadListener {

    final AudioPlayerActivity this$0;
    final AudioItem        val$item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult result) {
        AudioPlayerActivity.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onDownloadError(final String error, final int code) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this$0.errorMessage = error;
        }
    }

}
