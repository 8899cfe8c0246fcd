/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome to the rest of the app through local broadcasts. Callers send LOAD, EXPAND,
 * SAVE or CANCEL actions. The worker thread handles the first three in onHandleIntent, while
 * CANCEL is caught earlier in onStartCommand so it can flag running work at once. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so static helpers
 * can check progress without a service instance. The playlist being worked on is kept in a static
 * field shared with other components.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each queued intent is handled on the single worker thread that IntentService provides; the
 * volatile fields below are written there and read or cancelled from the main thread.
 */
public class PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Store used by the latest load or save; it is replaced on each call to loadPlaylist or
     * savePlaylist, and marked cancelled by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Expander created by the latest EXPAND request, kept in a field so another thread can cancel
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance; set by the loaded and expanded broadcasts and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcasts copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; nothing in this class resets it, so it affects every later request
     * handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super("Audioplayer_1616197638_3c8699a925_PlaylistManager");
    }

// -----------------------------------------------------
// Static methods
// -----------------------------------------------------

    public static String getPrefix() {
        // Shared prefix of the action, broadcast and preference names used below.
        return "com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD intent for the given file. MAX_AGE_MILLISECS is set to 0, which loadPlaylist
     * treats as no age limit, so the stored timestamp is not checked for intents built here.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        result.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored yet. It
     * reads preferences rather than the service, so it works whether or not the service is
     * running.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = "STATUS";
            if (prefs.contains(statusName)) {
                String status = prefs.getString(statusName, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored text is not the name
                // of a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is recorded as in progress; each call reads preferences
     * once.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Same check for saving or expanding; savePlaylist records SAVING before the store writes the
     * file.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

// -----------------------------------------------------
// Overrides
// -----------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // get the broadcast manager used for notifications
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, including after stopSelf from a CANCEL. A store that is
     * mid-save is left alone so the file write can finish; any other read or write, and any
     * running or pending expansion, is cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel work that is still in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets the status before it
     * broadcasts, because broadcastError and the not-loaded broadcast copy the status field into
     * their STATUS extra.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME");
                // If the extra is missing the default 86400000 is used; createLoadIntent always
                // supplies 0, so the default applies only to intents built elsewhere.
                final long expirationTime = intent.getLongExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, expirationTime);
                    // Cancellation can show up in the flag, in the store or in an expander left
                    // from an earlier request, since onStartCommand may mark any of them while
                    // loadPlaylist runs. Any one of them turns the result into CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            sendPlaylistLoadedBroadcast(filename, playlist);
                        } else {
                            // A null playlist is reported through its own broadcast rather than as
                            // an error. Its STATUS extra gives the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING as set by loadPlaylist, or still LOADING if the store
                            // failed when opening.
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist last stored in the static field; if there is
                // none, the request ends as ERROR_EXPANDING with neither filename nor id.
                final Playlist playlist = PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // The four resource ids default to 0 when absent. The arrays read from them
                    // are passed to the expander together, in the order files, titles,
                    // descriptions, types.
                    final int filesResourceId = intent.getIntExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResourceId = intent.getIntExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check, so saveAfter can be true with
                    // no name; savePlaylist then reports ERROR_SAVING instead of writing.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point stops the request before any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander starts from the current playlist's id and name and
                            // copies its artist, album, genre and year, then appends the tracks
                            // from the resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(typesResourceId);
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expander.year = playlist.year;
                                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The expander may be cancelled from onStartCommand or onDestroy while
                    // addTracks runs; in that case any built result is dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The order matters here. The status becomes EXPANDED, the audio service is
                    // told, and then the broadcast makes the new playlist the static current one.
                    // Only after that is it saved, which moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        sendPlaylistExpandedBroadcast(newPlaylist);
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker thread is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still running unless a save is under way.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

// -----------------------------------------------------
// Members
// -----------------------------------------------------

    private void setStatus(final PlaylistStatus status) {
        // The field and the preference are updated together so that instance code and the static
        // queries agree.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes to storage before returning, so the status is persisted before the
                // following broadcast goes out.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Makes the loaded playlist the static current one before sending, so it is already in place
     * when receivers get the PLAYLIST_ID.
     */
    private void sendPlaylistLoadedBroadcast(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME", filename);
            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Sends one ERROR broadcast for all three operations; the STATUS extra tells them apart, and
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like the loaded broadcast, it replaces the static current playlist before sending and
     * carries only the playlist id.
     */
    private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
        if (playlist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename at the start. Otherwise a new store
     * wraps the playlist and writes it. Success gives SAVED and a saved broadcast; an IOException
     * gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well because EXPAND calls this method after setting EXPANDED;
        // onDestroy checks for this status so that the write can finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reached only after a successful write, whose filename savePlaylist has already checked.
     */
    private void broadcastSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197638_3c8699a925.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.FILENAME", filename);						// not null
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Opens the file first and reads it only when the open neither failed nor was cancelled and
     * the stored timestamp is within the allowed age. In every other case it returns null, and the
     * status tells why.
     */
    private Playlist loadPlaylist(final String filename, final long expirationTime) {
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // The file is read only when the load was not cancelled and did not fail. Otherwise
                // null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long timestamp = loader.timestamp;
                    long duration = now - timestamp;
                    // A positive expirationTime sets a maximum age, and 0 or less turns the check
                    // off. For example, with expirationTime 3600000 and a timestamp 5000000 ms
                    // ago, duration is 5000000, which exceeds the limit, so the status is STALE
                    // and nothing is read. A timestamp later than now gives a negative duration
                    // and also counts as stale.
                    if ((expirationTime > 0) && ((duration < 0) || (duration > expirationTime))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The audio service is told on the worker thread before onHandleIntent
                        // sends the loaded broadcast.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND; FileNotFoundException has to be caught before
                // IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
