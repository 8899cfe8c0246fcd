/*
 * Drives AudioCacheService under Robolectric, both through start intents and through the
 * AudioCacheApi it hands out when bound, with audio served by a local HTTP server on a free
 * loopback port. Every broadcast from the cache service and the file downloader is captured in
 * arrival order into one list, and tests wait on ServiceHost.runUntil until a wanted count of an
 * action appears there. setUp binds before each test so api is set. tearDown releases the held
 * /slow response before stopping the services and the server. Assertions check status sequences,
 * files in the cache directory and map files in app storage.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** AudioCacheService's intents and bound API, with audio from a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix that the broadcast actions of both services start with.
     */
    private static final String P = "com.garrivia.masteranlovebirdngekekjuara.";
    /**
     * Action prefixes for the cache service's and the downloader's broadcasts; the filter in setUp
     * appends the action suffixes to them.
     */
    private static final String AC = P + "AudioCache.broadcast.", FD = P + "FileDownloader.broadcast.";
    private static final String TO_PATH = AudioCacheService.EXTRA_TO_PATH;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every matching broadcast in arrival order; count, last and statuses scan all of it, and it
     * is never cleared within a test, so counts are cumulative.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Filled from a fixed seed in setUp, so each run serves the same 50000 bytes and a finished
     * download can be compared byte for byte.
     */
    private final byte[] song = new byte[50000];
    /**
     * Holds back the last 1 MB of /slow until counted down, either by a test or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        new Random(3).nextBytes(song);
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow handler block on release without stalling the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(FD + "PROGRESS");
        filter.addAction(FD + "CANCELLED");
        // If the broadcasts carry CATEGORY_DEFAULT, a filter without it would not match them, so
        // the category is added alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED"})
            filter.addAction(AC + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // ServiceHost is given the service class before binding, and the runOnce at the end of
        // setUp runs it once more so the connection callback can set api.
        host.serveBindings(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is a ServiceBinder in the same process, and the service it holds is
                // cast to the API the tests call.
                api = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.runOnce();
    }

    @After
    public void tearDown() {
        // Counting down first frees a /slow handler that is still waiting, so its thread is not
        // left blocked for up to 20 seconds after the test.
        release.countDown();
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** /slow sends 2 MB of its 3 MB, then waits for the test; /page is HTML. */
    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // Only /page is HTML, which the cache refuses; every other path claims to be MP3 audio.
        x.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
        if (path.equals("/slow")) {
            // Declares 3 MB (3 << 20 = 3145728 bytes) but sends only 2 MB until release, so a test
            // can act while the download is still in progress.
            x.sendResponseHeaders(200, 3 << 20);
            x.getResponseBody().write(new byte[2 << 20]);
            x.getResponseBody().flush();
            try {
                // Waits at most 20 seconds; if not released by then, the rest is written anyway,
                // and an interrupt returns without writing the rest.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            x.getResponseBody().write(new byte[1 << 20]);
        } else {
            x.sendResponseHeaders(200, song.length);
            x.getResponseBody().write(song);
        }
        x.close();
    }

    private void start(String action, String fromUri) {
        // Explicit intent whose action selects what the service does and whose extra names the
        // source URI; tests pass null for actions that need none.
        Intent i = new Intent(action, null, app, AudioCacheService.class);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        app.startService(i);
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : got)
            if (i.getAction().equals(action))
                n++;
        return n;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : got)
            if (i.getAction().equals(action))
                found = i;
        return found;
    }

    /**
     * Returns, in order, the status strings from STATUS_CHANGE broadcasts for one URI, for example
     * QUEUED, DOWNLOADING, DOWNLOADED for a good download.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().equals(AC + "STATUS_CHANGE") && uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE)))
                list.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return list;
    }

    /**
     * Waits until exactly n broadcasts of the action have arrived and fails after 10 seconds,
     * putting everything received in the message; a count that has already passed n also fails.
     */
    private void await(String action, int n) {
        assertTrue(action + " x" + n + " in " + got, host.runUntil(() -> count(action) == n, 10000));
    }

    /** Downloads through the bound API and answers the cached file. */
    private File download(String uri) {
        // Counting first lets download be called several times in one test; it then waits for one
        // more DOWNLOADED and reads the cached path from the latest one.
        int before = count(AC + "DOWNLOADED");
        assertTrue(api.downloadItem(uri));
        await(AC + "DOWNLOADED", before + 1);
        return new File(last(AC + "DOWNLOADED").getStringExtra(TO_PATH));
    }

    @Test
    public void downloadsIntoCacheAndAnswersAlreadyInCacheAfter() throws IOException {
        String uri = base + "song.mp3";
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        await(AC + "DOWNLOADED", 1);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(last(AC + "DOWNLOADED").getStringExtra(TO_PATH));
        // The file lands directly in the cache directory and keeps the URI's .mp3 extension.
        assertEquals(api.getCacheDirectory(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // A second request for the same URI is answered from the cache with the same path, and
        // afterwards the service has left the foreground.
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        await(AC + "ALREADY_IN_CACHE", 1);
        assertEquals(file.getPath(), last(AC + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void refusedTypeGivesErrorAndNoNetworkRefusesDownload() {
        String page = base + "page";
        start(AudioCacheService.ACTION_DOWNLOAD, page);
        await(AC + "ERROR", 1);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(page));
        assertFalse(api.isCached(page));

        // With no active network the bound download call refuses at once, returning false and
        // adding no item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.download(base + "song.mp3", false, false, null));
        assertFalse(api.containsItem(base + "song.mp3"));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void cancelOfRunningDownloadGivesCancelled() {
        String uri = base + "slow";
        assertTrue(api.downloadItem(uri));
        // Waiting for the first PROGRESS makes sure the /slow transfer has started before it is
        // cancelled.
        await(FD + "PROGRESS", 1);
        api.cancelDownload(uri);
        // The item turns CANCELLED while the server is still holding back the rest of the body.
        assertTrue(host.runUntil(() -> statuses(uri).contains("CANCELLED"), 10000));
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(uri).status);
        // The download then stops at its next chunk and leaves no file behind
        release.countDown();
        // The count of two includes the CANCELLED sent when the cancel request was taken.
        await(FD + "CANCELLED", 2);
        assertEquals(0, new File(api.getCacheDirectory()).list().length);
        assertFalse(api.isCached(uri));
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() {
        String uri = base + "song.mp3";
        File file = download(uri);
        start(AudioCacheService.ACTION_DELETE, uri);
        await(AC + "DELETED", 1);
        assertEquals(file.getPath(), last(AC + "DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(api.isCached(uri));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillBroadcasts() {
        String uri = base + "song.mp3";
        File file = download(uri);
        assertTrue(api.deleteItem(uri));
        // Every service is stopped while the delete may still be pending; the DELETED broadcast
        // must arrive anyway and the file must be gone.
        host.stopAll();
        await(AC + "DELETED", 1);
        assertFalse(file.exists());
    }

    @Test
    public void savesAndLoadsMapButNeverSavedMapGivesError() throws InterruptedException {
        String uri = base + "song.mp3";
        // Selecting a map that was never saved gives one ERROR, and the item flagged next belongs
        // to the j4 map from then on.
        api.selectCache("j4");
        await(AC + "ERROR", 1);
        api.setItemFlag(uri, true);
        // A save with no URI writes the selected map to app storage under its own name, which
        // EXTRA_FILENAME then reports.
        start(AudioCacheService.ACTION_SAVE_CACHE, null);
        await(AC + "SAVED", 1);
        assertEquals("j4", last(AC + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("j4").exists());

        // Clearing the flag and then loading the saved file reads the stored cached flag back.
        api.setItemFlag(uri, false);
        start(AudioCacheService.ACTION_LOAD_CACHE, null);
        await(AC + "LOADED", 1);
        assertTrue(api.isCached(uri));

        // A change made once the file is written, before SAVED arrives, is saved by the next save
        start(AudioCacheService.ACTION_SAVE_CACHE, null);
        // One run starts the save; the loop then spins until the file's modification time has
        // changed and it is non-empty, that is, until the write has happened.
        host.runOnce();
        File saved = app.getFileStreamPath("j4");
        long written = saved.lastModified();
        long end = System.currentTimeMillis() + 10000;
        while ((saved.lastModified() == written || saved.length() == 0) && System.currentTimeMillis() < end)
            Thread.yield();
        // A short sleep keeps the change below from landing in the same millisecond as the write.
        Thread.sleep(5);
        api.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // The change arrived after the file was written, so the next save asked only if changed
        // still writes and sends a third SAVED.
        await(AC + "SAVED", 2);
        Intent ifChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
        app.startService(ifChanged.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        await(AC + "SAVED", 3);
    }

    @Test
    public void selectingTheFirstMapKeepsItemsSetBefore() throws IOException {
        // A map holding a.mp3 is written straight to app storage as j9, while b.mp3 is flagged in
        // the current map before j9 is first selected; both must be cached after loading.
        AudioCacheMap stored = new AudioCacheMap(4, null);
        stored.setCached(base + "a.mp3", true);
        stored.writeTo(app.getFileStreamPath("j9"));
        api.setItemFlag(base + "b.mp3", true);
        api.selectCache("j9");
        await(AC + "LOADED", 1);
        assertTrue(api.isCached(base + "a.mp3"));
        assertTrue(api.isCached(base + "b.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesStoredItemsDeletesFileAndRemembersIt() {
        String uri = base + "song.mp3";
        api.selectCache("j5old");
        await(AC + "ERROR", 1);
        api.setItemFlag(uri, true);
        start(AudioCacheService.ACTION_SAVE_CACHE, null);
        await(AC + "SAVED", 1);
        api.selectCache("j5new"); // saves j5old again: the loader below must not read it half written
        await(AC + "SAVED", 2);
        // j5new has no file, so selecting it gives a second ERROR, and the item from j5old is no
        // longer present.
        await(AC + "ERROR", 2);
        assertFalse(api.containsItem(uri));

        // Merging j5old loads its items into the current map and then deletes its file; a second
        // merge of the now missing file starts no service.
        api.mergeAndDeleteCache("j5old");
        await(AC + "LOADED", 1);
        assertTrue(api.isCached(uri));
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("j5old").exists(), 10000));
        api.mergeAndDeleteCache("j5old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishedUnderAnotherMapIsRecordedInItsFile() {
        String uri = base + "slow";
        api.selectCache("j6a");
        await(AC + "ERROR", 1);
        assertTrue(api.downloadItem(uri));
        await(FD + "PROGRESS", 1);
        // Switching maps while /slow is mid-download saves j6a; the download then finishes into
        // the cache but is recorded in j6a, not in j6b.
        api.selectCache("j6b");
        await(AC + "SAVED", 1);
        release.countDown();
        await(AC + "DOWNLOADED", 1);
        String path = last(AC + "DOWNLOADED").getStringExtra(TO_PATH);
        assertFalse(api.containsItem(uri));

        // A new process starts with an empty table, so j6a comes from its file
        AudioCacheService.putCache("j6a", null);
        api.selectCache("j6a");
        await(AC + "LOADED", 1);
        // The reloaded j6a shows the item DOWNLOADED with the same path, and the file holds the
        // full 3 MB (3145728 bytes).
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
        assertTrue(api.isCached(uri));
        assertEquals(path, api.getCachedPath(uri));
        assertEquals(3 << 20, new File(path).length());
    }

    @Test
    public void boundApiAnswersForDownloadedItem() {
        // The bound API is the service instance itself.
        assertSame(host.service(AudioCacheService.class), api);
        String uri = base + "song.mp3";
        File file = download(uri);
        CacheItem item = api.getItem(uri);
        assertEquals(uri, item.key);
        assertEquals(file.getName(), item.fileName);
        assertTrue(item.cached);
        assertTrue(api.isCached(uri));
        assertEquals(file.getPath(), api.getCachedPath(uri));
        assertFalse(api.isCached(base + "other.mp3"));
    }

    @Test
    public void pastCapacityLeastRecentlyUsedItemIsDroppedWithItsFile() {
        File a = download(base + "a.mp3");
        File b = download(base + "b.mp3");
        assertTrue(api.isCached(base + "a.mp3"));
        // Adding defaultCacheSize() - 1 items on top of a and b passes capacity by one, so one
        // item must go; the isCached check of a above leaves b as the least recently used, so b is
        // dropped along with its file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++)
            api.setItemFlag(base + "x" + i, true);
        await(AC + "DELETED", 1);
        assertEquals(b.getPath(), last(AC + "DELETED").getStringExtra(TO_PATH));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(api.containsItem(base + "b.mp3"));
        assertTrue(api.containsItem(base + "a.mp3"));
    }
}
