package com.garrivia.masteranlovebirdngekekjuara;

/**
 * A finished download: the source URI and the cached file's path.
 */
public class DownloadResult {
    public final String fromUri;
    public final String path;

    public DownloadResult(String fromUri, String path) {
        this.fromUri = fromUri;
        this.path = path;
    }
}
