/*
 * Starts the player activity from the package's launcher intent under Robolectric, with
 * ServiceHost answering binds to AudioCacheService, and checks what the track list shows. start
 * waits until the adapter and the view both hold three tracks and PlaylistManager reports SAVED or
 * FRESH, so each test begins with the playlist settled. Tests then reach tracks through
 * PlaylistManager's current playlist, point their paths at a loopback HTTP server or give them
 * fake tags through the shadow metadata retriever, click rows, and wait on ServiceHost until the
 * UI shows the result.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player as Android starts it (the launcher intent), with the services that it starts run by
 * ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * Bytes served as the audio body; a finished download must hold exactly these.
     */
    private static final byte[] AUDIO = "ID3 lovebird audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Kept so tearDown can pause, stop and destroy whatever activity a test left running.
     */
    private ActivityController<Audioplayer_1616197638_3c8699a925> controller;
    private HttpServer server;

    @Before
    public void setUp() {
        // The current playlist is static, so it is reset here; otherwise a playlist from an
        // earlier test would carry into this one.
        PlaylistManager.setCurrentPlaylist(null);
        host.serveBindings(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity and set controller to null.
        if (controller != null)
            controller.pause().stop().destroy();
        host.stopAll();
        if (server != null)
            server.stop(0);
    }

    /** Starts the first launcher activity and waits until it lists its playlist. */
    private RecyclerView start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the launcher entry is the activity under test and not some other activity in
        // the package.
        assertEquals(Audioplayer_1616197638_3c8699a925.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity from create through to visible, as a launch would.
        controller = Robolectric.buildActivity(Audioplayer_1616197638_3c8699a925.class, launch).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        // Shown, and the manager done (the expanded playlist saved, or the saved one loaded).
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3
                && (PlaylistManager.getStatus(app) == PlaylistStatus.SAVED
                || PlaylistManager.getStatus(app) == PlaylistStatus.FRESH));
        return list;
    }

    private void waitFor(BooleanSupplier condition) {
        assertTrue(host.runUntil(condition, 10000));
    }

    /**
     * Tracks are read from the manager's current playlist, so a test can change a track's path
     * before clicking its row.
     */
    private static AudioItem track(int index) {
        return PlaylistManager.getCurrentPlaylist().tracks.get(index);
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    @Test
    public void listsTheExpandedPlaylistThenTheSavedOne() {
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1616197638_3c8699a925_titles);
        RecyclerView list = start();
        // After the first start the expanded playlist is saved; a new activity, with the static
        // playlist cleared, then loads the saved copy and reports FRESH.
        assertEquals(titles[1], text(list.getChildAt(1), R.id.track_title).getText().toString());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));

        controller.pause().stop().destroy();
        PlaylistManager.setCurrentPlaylist(null);
        list = start();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertEquals(titles[2], text(list.getChildAt(2), R.id.track_title).getText().toString());
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        // Port 0 on loopback picks a free port; .html paths get a page and any other path gets the
        // audio bytes.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        RecyclerView list = start();
        AudioItem item = track(0);
        // Points the first track at the local server, so its download goes through the cache
        // service.
        item.path = base + "morning_chirp.mp3";

        list.getChildAt(0).findViewById(R.id.track_download).performClick();
        // The download is done once the track's path has been replaced by a local file path and
        // its download button is disabled.
        waitFor(() -> !item.path.startsWith("http") && !list.getChildAt(0).findViewById(R.id.track_download).isEnabled());
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(item.path)));
        assertEquals(app.getString(R.string.downloaded), text(list.getChildAt(0), R.id.track_download).getText().toString());

        // The cache refuses a web page: the downloader's message is kept and shown.
        AudioItem page = track(1);
        page.path = base + "page.html";
        list.getChildAt(1).findViewById(R.id.track_download).performClick();
        String failed = app.getString(R.string.download_failed, page.title);
        // The message starts with the download_failed text for the track followed by a colon, is
        // also the latest toast, and the track's path stays the web URL.
        waitFor(() -> controller.get().errorMessage != null);
        assertTrue(controller.get().errorMessage.startsWith(failed + ": "));
        assertEquals(controller.get().errorMessage, ShadowToast.getTextOfLatestToast());
        assertTrue(page.path.startsWith("http"));

        // No network: the message is kept and shown at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioItem offline = track(2);
        // There is no waitFor here: the message must already be set when performClick returns.
        list.getChildAt(2).findViewById(R.id.track_download).performClick();
        String noNetwork = app.getString(R.string.download_no_network, offline.title);
        assertEquals(noNetwork, controller.get().errorMessage);
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void showsATracksTagsOrSaysItCannot() {
        RecyclerView list = start();
        AudioItem item = track(0);
        // Tags are keyed by the track's path; no album is given, so the album row must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kiwi");
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Birdsong");

        list.getChildAt(0).performClick();
        // A progress dialog is shown while the tags are read, and the wait ends once another
        // dialog has replaced it as the latest.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertEquals(item.title, text(info.getWindow().getDecorView(), R.id.info_title).getText().toString());
        assertEquals("Kiwi", text(info.getWindow().getDecorView(), R.id.info_subtitle).getText().toString());
        assertEquals(app.getString(R.string.track_info_genre, "Birdsong"),
                text(info.getWindow().getDecorView(), R.id.info_genre).getText().toString());
        assertEquals(View.GONE, info.getWindow().getDecorView().findViewById(R.id.info_album).getVisibility());
        // pendingShow must be cleared once the info dialog is up.
        assertFalse(controller.get().pendingShow);

        // Reading the tags fails: the progress dialog goes and a toast says so.
        AudioItem broken = track(1);
        // An exception registered for this track's data source makes reading its tags fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.path), new IllegalArgumentException("unreadable"));
        list.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void aWideScreenGetsMoreColumns() {
        RecyclerView list = start();
        // With the 1600dp-wide mdpi qualifier, the list is 1600 px wide and the grid uses three
        // columns.
        assertEquals(1600, list.getWidth());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // attached again, it counts from the span count asked for, not from the one it chose
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the list detaches and reattaches it, and the span count must
        // still be 3 afterwards.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void leavingTheScreenDropsTheListsAdapter() {
        RecyclerView list = start();
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity must clear the adapter from a list that outlives it.
        assertNull(list.getAdapter());
    }
}
