package com.garrivia.masteranlovebirdngekekjuara;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast. Title, path and the other fields are left as they were.
 */
final class AudioPlayerActivity$19 implements Runnable {

    final AudioPlayerActivity this$0;

    AudioPlayerActivity$19(final AudioPlayerActivity activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
