/*
 * Drives the two playlist managers as started services through ServiceHost and checks what they
 * broadcast on the local bus. Each test starts an intent, waits until a matching broadcast has
 * landed in got, then reads its STATUS or PLAYLIST_ID extra or the managers' static current
 * playlist. Both managers keep their current playlist in static state, so setUp clears it and each
 * test sets the one it needs. A playlist is compared through describe, which flattens tracks and
 * settings into one string so one equality check covers them all.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built as prefix + "action.NAME" and prefix +
     * "broadcast.NAME"; each manager supplies its own prefix.
     */
    private static final String P1 = PlaylistManager.getPrefix();
    private static final String P2 = Audioplayer_1616197927_441205f9d2_PlaylistManager.getPrefix();
    /**
     * Extra keys use this one prefix for both managers, so the same X-based names are sent to and
     * read from either of them.
     */
    private static final String X = "com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.";
    // files, titles, descriptions, types: platform arrays of 8, 8, 4, 3
    private static final int[] ARRAYS = {android.R.array.phoneTypes, android.R.array.imProtocols,
            android.R.array.emailAddressTypes, android.R.array.organizationTypes};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Intents arrive on the main looper, so got fills only while ServiceHost idles that looper.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so the default category is added to
        // let broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers for all five broadcast names under both prefixes, ten actions in all, so one
        // receiver serves every test.
        for (String p : new String[] {P1, P2})
            for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
                filter.addAction(p + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The static current playlists would otherwise carry over from the previous test.
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616197927_441205f9d2_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Destroys services still running so none outlives its test.
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void playerOneExpandsSavesAndLoads() {
        PlaylistManager.setCurrentPlaylist(playlist());
        // carries artist, album, genre, year
        expandSaveAndLoad(P1, PlaylistManager.class, PlaylistManager.createLoadIntent(app, "saved.json"),
                PlaylistManager::getCurrentPlaylist, "/0falsefalse0ArtistAlbumGenre1999");
        // After the load of saved.json the stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    public void playerTwoExpandsSavesAndLoads() {
        Audioplayer_1616197927_441205f9d2_PlaylistManager.setCurrentPlaylist(playlist());
        // carries currentIndex, repeat, shuffle, position
        expandSaveAndLoad(P2, Audioplayer_1616197927_441205f9d2_PlaylistManager.class,
                Audioplayer_1616197927_441205f9d2_PlaylistManager.createLoadIntent(app, "saved.json"),
                Audioplayer_1616197927_441205f9d2_PlaylistManager::getCurrentPlaylist, "/2truetrue5000nullnullnullnull");
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1616197927_441205f9d2_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception {
        // A file that does not exist yields PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty
        // name yields an ERROR broadcast with ERROR_LOADING.
        assertEquals("NOT_FOUND", status(run(PlaylistManager.createLoadIntent(app, "none.json"), P1 + "broadcast.PLAYLIST_NOT_LOADED")));
        assertEquals("ERROR_LOADING", status(run(PlaylistManager.createLoadIntent(app, ""), P1 + "broadcast.ERROR")));
        new Playlist.PlaylistStore(playlist()).write(app, "old.json");
        // After this sleep the file is at least 20 ms old, beyond the 5 ms MAX_AGE_MILLISECS given
        // below, so the load reports STALE.
        Thread.sleep(20);
        Intent stale = PlaylistManager.createLoadIntent(app, "old.json").putExtra(X + "MAX_AGE_MILLISECS", 5L);
        assertEquals("STALE", status(run(stale, P1 + "broadcast.PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void saveNeedsACurrentPlaylist() {
        Intent save = new Intent(P2 + "action.SAVE", null, app, Audioplayer_1616197927_441205f9d2_PlaylistManager.class)
                .putExtra(X + "FILENAME", "current.json");
        // With no current playlist set, SAVE yields ERROR with ERROR_SAVING; once one is set, the
        // same intent yields PLAYLIST_SAVED and the file appears in the app's files directory.
        assertEquals("ERROR_SAVING", status(run(save, P2 + "broadcast.ERROR")));
        Audioplayer_1616197927_441205f9d2_PlaylistManager.setCurrentPlaylist(playlist());
        run(save, P2 + "broadcast.PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("current.json").exists());
    }

    @Test
    public void afterCancelLoadAndExpandEndCancelled() {
        // Both managers get a current playlist before the cancel runs.
        PlaylistManager.setCurrentPlaylist(playlist());
        Audioplayer_1616197927_441205f9d2_PlaylistManager.setCurrentPlaylist(playlist());
        cancelThenExpandAndLoad(P1, PlaylistManager.class);
        cancelThenExpandAndLoad(P2, Audioplayer_1616197927_441205f9d2_PlaylistManager.class);
    }

    /** EXPAND with SAVE_AFTER_EXPANDING, then the given LOAD of the saved file. */
    private void expandSaveAndLoad(String prefix, Class<? extends IntentService> manager, Intent load,
            Supplier<Playlist> current, String settings) {
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(X + "FILENAME", "saved.json")
                .putExtra(X + "FILES_RES_ID", ARRAYS[0]).putExtra(X + "TITLES_RES_ID", ARRAYS[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", ARRAYS[2]).putExtra(X + "TRACK_TYPES_RES_ID", ARRAYS[3])
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // run waits for PLAYLIST_SAVED; the check below then needs PLAYLIST_EXPANDED to have come
        // first among the collected broadcasts.
        run(expand, prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        Playlist p = current.get();
        String expected = "p1 Mix";
        // For i = 0 the expected string gains entry 0 of each of the four arrays as path, title,
        // description and type, so three tracks add twelve segments after "p1 Mix".
        for (int i = 0; i < 3; i++) // a track per entry of the shortest array
            for (int a : ARRAYS)
                expected += "|" + app.getResources().getStringArray(a)[i];
        // Expanding keeps some of playlist()'s settings and resets others, which is why each test
        // passes its own settings tail.
        assertEquals(expected + settings, describe(p));
        // handed the expanded playlist
        assertSame(p, AudioService.getPlaylist());

        assertEquals("p1", run(load, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        // handed the loaded playlist
        assertSame(current.get(), AudioService.getPlaylist());
        // The loaded playlist is a different object from the expanded one, yet describes the same,
        // so tracks and settings survive the save and load.
        assertEquals(describe(p), describe(current.get()));
    }

    /** On one instance: CANCEL, then EXPAND and LOAD; each ends cancelled, with one ERROR. */
    private void cancelThenExpandAndLoad(String prefix, Class<? extends IntentService> manager) {
        got.clear();
        // The service is built here directly rather than through ServiceHost, so all three start
        // commands, with ids 1, 2 and 3, go to one instance.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        int id = 0;
        for (String action : new String[] {"CANCEL", "EXPAND", "LOAD"})
            controller.withIntent(new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", "a.json")).startCommand(0, ++id);
        // LOAD is last: with its broadcast, all of EXPAND's are in
        host.runUntil(() -> statuses().contains("CANCELLED_LOADING"), 10000);
        // Exactly two statuses are expected, so CANCEL itself sends none of the watched
        // broadcasts.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), statuses());
        // This instance is not tracked by ServiceHost, so stopAll would not destroy it.
        controller.destroy();
    }

    private Intent run(Intent intent, String action) {
        // Clearing first means find sees only broadcasts caused by this intent.
        got.clear();
        // The start is only recorded here; ServiceHost delivers it to the service when runUntil
        // runs.
        app.startService(intent);
        // The action name is the failure message, so a timeout shows which broadcast never came.
        assertTrue(action, host.runUntil(() -> find(action) != null, 10000));
        return find(action);
    }

    private Intent find(String action) {
        return got.stream().filter(intent -> intent.getAction().equals(action)).findFirst().orElse(null);
    }

    private List<String> statuses() {
        // Broadcasts without a STATUS extra map to null here.
        return got.stream().map(PlaylistManagerTest::status).collect(Collectors.toList());
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(X + "STATUS");
    }

    private static Playlist playlist() {
        // Every setting is given a non-default value, so describe shows which ones an expand or
        // load keeps.
        Playlist p = new Playlist("p1", "Mix");
        p.currentIndex = 2;
        p.repeat = p.shuffle = true;
        p.position = 5000;
        p.artist = "Artist";
        p.album = "Album";
        p.genre = "Genre";
        p.year = "1999";
        return p;
    }

    /** "id name|path|title|description|type...", then "/" and the settings. */
    private static String describe(Playlist p) {
        String text = p.id + " " + p.name;
        for (AudioItem t : p.tracks)
            text += "|" + t.path + "|" + t.title + "|" + t.description + "|" + t.type;
        // Settings are concatenated with no separators: booleans print as true or false and unset
        // strings as null, as in "/2truetrue5000nullnullnullnull".
        return text + "/" + p.currentIndex + p.repeat + p.shuffle + p.position + p.artist + p.album + p.genre + p.year;
    }
}
