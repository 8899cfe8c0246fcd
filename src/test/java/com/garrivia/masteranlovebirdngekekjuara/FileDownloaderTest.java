/*
 * Runs the FileDownloader service directly through start intents built the way AudioCacheService
 * builds them, against a local HTTP server, and checks the order of its broadcasts. The receiver
 * appends the last segment of each broadcast's action to acts, so a whole sequence such as
 * DOWNLOADING PROGRESS DOWNLOADED is compared as one string. The server redirects /go, answers
 * /missing with 404, serves /page as HTML, and holds /slow after 2 MB until release completes,
 * which tearDown always does. Tests cover a redirect, a file kept without overwrite, error
 * reports, and which cancel requests take effect.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.*;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * E is the prefix of every extra the downloader reads and writes.
     */
    private static final String P = "com.garrivia.masteranlovebirdngekekjuara.", E = P + "extra.";
    Context app = RuntimeEnvironment.getApplication();
    ServiceHost host = new ServiceHost();
    File dir = app.getCacheDir();
    List<Intent> got = new ArrayList<>();
    byte[] song = "ID3 song".getBytes();
    /**
     * Completed to let /slow send its last 1 MB; join blocks the handler thread until then.
     */
    CompletableFuture<Object> release = new CompletableFuture<>();
    String acts = "";
    /**
     * Accept header of the last request other than /slow; volatile because the server thread
     * writes it and the test thread reads it.
     */
    volatile String accept;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "))
            filter.addAction(P + "FileDownloader.broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                got.add(i);
                // Keeps only the text after the last dot of the action, so a PROGRESS broadcast
                // adds PROGRESS, with single spaces between entries.
                acts = (acts + " " + i.getAction().replaceAll(".*\\.", "")).trim();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.complete(null);
        host.stopAll();
        server.stop(0);
    }

    void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        OutputStream body = x.getResponseBody();
        // Every response carries a Location header, but only the 302 from /go makes a client
        // follow it to /song.mp3.
        x.getResponseHeaders().add("Location", "/song.mp3");
        x.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.equals("/slow")) { // one 2 MB chunk, the rest once released
            x.sendResponseHeaders(200, 3 << 20);
            body.write(new byte[2 << 20]);
            body.flush();
            release.join();
            body.write(new byte[1 << 20]);
        } else {
            accept = x.getRequestHeaders().getFirst("Accept");
            // /go gives 302, /missing gives 404 and any other path gives 200, each with the song
            // bytes as its body.
            x.sendResponseHeaders(path.equals("/go") ? 302 : path.equals("/missing") ? 404 : 200, song.length);
            body.write(song);
        }
        x.close();
    }

    /** Starts a download as AudioCacheService does. */
    void send(String fromUri, String toPath) {
        // The TIMESTAMP of 500 is what the cancel tests compare against, and OVERWRITE false keeps
        // any file already at the destination.
        app.startService(new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", fromUri)
                .putExtra(E + "TO_PATH", toPath).putExtra(E + "ACCEPT_HEADER", "audio/*")
                .putExtra(E + "AUDIO_CACHE_FILENAME", "map1").putExtra(E + "TIMESTAMP", 500L).putExtra(E + "OVERWRITE", false)
                .putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
    }

    void cancel(String fromUri, long stamp) {
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(E + "FROM_URI", fromUri).putExtra(E + "TIMESTAMP", stamp));
    }

    /** Runs until the broadcasts so far are these. */
    void await(String expected) {
        // Waits up to 10 seconds and then asserts, so a mismatch reports the sequence that did
        // arrive.
        host.runUntil(() -> acts.equals(expected), 10000);
        assertEquals(expected, acts);
    }

    String extra(int i, String key) {
        return got.get(i).getStringExtra(E + key);
    }

    @Test
    public void downloadsThroughRedirect() throws IOException {
        // /go redirects to /song.mp3; the third broadcast, DOWNLOADED, carries the destination,
        // and every broadcast echoes the cache map name.
        send(base + "go", dir + "/a.mp3");
        await("DOWNLOADING PROGRESS DOWNLOADED");
        for (Intent i : got)
            assertEquals("map1", i.getStringExtra(E + "AUDIO_CACHE_FILENAME"));
        assertEquals(dir + "/a.mp3", extra(2, "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(Paths.get(dir + "/a.mp3")));
        assertEquals("audio/*", accept);
    }

    @Test
    public void keepsFileInFolderWithoutOverwrite() throws IOException {
        Files.write(Paths.get(dir + "/song.mp3"), new byte[] {7});
        // Given a folder as TO_PATH, the name comes from the URI; since song.mp3 already exists
        // and overwrite is off, DOWNLOADED is sent without any request, so accept stays null.
        send(base + "song.mp3", dir.getPath());
        await("DOWNLOADED");
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(Paths.get(extra(0, "TO_PATH"))));
        assertNull(accept);
    }

    @Test
    public void errorsAreBroadcast() {
        // A null destination fails before DOWNLOADING with the invalid-parameters message, while
        // the 404 and the HTML type each fail after DOWNLOADING and name the status or the type,
        // at indices 2 and 4.
        send(base + "song.mp3", null);
        send(base + "missing", dir + "/x.mp3");
        send(base + "page", dir + "/x.mp3");
        await("ERROR DOWNLOADING ERROR DOWNLOADING ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), extra(0, "ERROR_MESSAGE"));
        assertTrue(extra(2, "ERROR_MESSAGE").contains("404"));
        assertTrue(extra(4, "ERROR_MESSAGE").contains("text/html; charset=utf-8"));
        // None of the failed downloads leaves a file behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelRules() {
        send(base + "slow", dir + "/s.mp3");
        await("DOWNLOADING PROGRESS");
        cancel(base + "slow", 400L); // older than the download
        // An empty URI with timestamp 0 matches nothing either.
        cancel("", 0L);
        // runFor gives the ignored cancels time to act before checking that nothing more was sent.
        host.runFor(300);
        assertEquals("DOWNLOADING PROGRESS", acts);
        // A cancel newer than the download's timestamp of 500 stops it.
        cancel(base + "slow", 600L);
        await("DOWNLOADING PROGRESS CANCELLED");
        release.complete(null);
        // stopped at its next chunk: reported again, no file left
        await("DOWNLOADING PROGRESS CANCELLED CANCELLED");
        assertEquals(0, dir.list().length);
        // a cancel that matched nothing is not run as a download of its own afterwards
        send(base + "song.mp3", dir + "/b.mp3");
        cancel(base + "other.mp3", 400L);
        await("DOWNLOADING PROGRESS CANCELLED CANCELLED DOWNLOADING PROGRESS DOWNLOADED");
        host.runFor(300);
        assertEquals("DOWNLOADING PROGRESS CANCELLED CANCELLED DOWNLOADING PROGRESS DOWNLOADED", acts);
        // a cancel of everything may come with no extras at all
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        await("DOWNLOADING PROGRESS CANCELLED CANCELLED DOWNLOADING PROGRESS DOWNLOADED CANCELLED");
    }
}
