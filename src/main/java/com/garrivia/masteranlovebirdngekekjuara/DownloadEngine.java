package com.garrivia.masteranlovebirdngekekjuara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP(S) GET behind FileDownloader. The body is written to a temporary file beside the
 * target, which replaces the target only once the whole body arrived, so a failed or stopped
 * download leaves the target as it was.
 */
final class DownloadEngine {

    /** Redirects are followed by hand, so that http to https (and back) is followed too. */
    private static final int MAX_REDIRECTS = 10;

    /** The temporary file is the target's name with this suffix, in the same folder. */
    static final String TEMP_SUFFIX = ".part";

    /** Sizes the chunks and hears the progress; onProgress answers true to stop the download. */
    interface DownloadCallback {
        int bufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long bytesRead);
    }

    private DownloadEngine() {
    }

    /**
     * Downloads fromUri into toFile. Returns normally when the download completed or was stopped
     * through the callback; throws, with a readable message, for an answer outside 2xx, a content
     * type in unacceptableMimeTypes (compared without its parameters), or a body cut short.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        HttpURLConnection connection = connect(fromUri, acceptHeader);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                String reason = connection.getResponseMessage();
                throw new IOException("Unable to download " + fromUri + ": HTTP " + code
                        + (reason != null && reason.length() > 0 ? " " + reason : ""));
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is matched as "text/html"
                String mediaType = contentType.split(";", 2)[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(refused))
                        throw new IOException("Unable to download " + fromUri + ": content type " + contentType + " is not accepted");
                }
            }

            // -1 when the server gives no length
            long totalBytes = connection.getContentLength();
            callback.setTotalBytes(totalBytes);

            File tempFile = new File(toFile.getAbsoluteFile().getParentFile(), toFile.getName() + TEMP_SUFFIX);
            boolean moved = false;
            try {
                long bytesRead = copy(connection.getInputStream(), tempFile, callback);
                if (bytesRead >= 0) {
                    if (totalBytes >= 0 && bytesRead != totalBytes)
                        throw new IOException("Unable to download " + fromUri + ": connection closed after "
                                + bytesRead + " of " + totalBytes + " bytes");
                    if (!tempFile.renameTo(toFile))
                        throw new IOException("Unable to move " + tempFile + " to " + toFile);
                    moved = true;
                }
            } finally {
                if (!moved)
                    tempFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Opens fromUri and follows its redirects; the connection returned has its answer. */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol()))
                throw new IOException("Unable to download " + url + ": not an HTTP or HTTPS address");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect || location == null)
                return connection;
            connection.disconnect();
            if (redirects == MAX_REDIRECTS)
                throw new IOException("Unable to download " + fromUri + ": too many redirects");
            url = new URL(url, location);
        }
    }

    /**
     * Copies the body in chunks of bufferSize(), reporting after each. Returns the bytes read, or
     * -1 when the callback stopped the copy.
     */
    private static long copy(InputStream in, File tempFile, DownloadCallback callback) throws IOException {
        byte[] buffer = new byte[callback.bufferSize()];
        long bytesRead = 0;
        OutputStream out = new FileOutputStream(tempFile);
        try {
            int chunk;
            while ((chunk = fill(in, buffer)) > 0) {
                out.write(buffer, 0, chunk);
                bytesRead += chunk;
                if (callback.onProgress(bytesRead))
                    return -1;
            }
        } finally {
            // The body stream is closed by disconnect()
            out.close();
        }
        return bytesRead;
    }

    /** Reads until the buffer is full or the body ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int n;
        while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1)
            filled += n;
        return filled;
    }
}
