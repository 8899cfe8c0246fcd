/*
 * Deletes one file per execute call on a new thread named FileDeleteTask. It posts File.delete's
 * result to the callback on the main looper, so the callback may touch views.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a thread of its own and reports the result on the main thread.
 */
public class FileDeleteTask {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False covers both a file that was absent and one that could not be removed; a
                // non-empty directory also gives false.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(success);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
