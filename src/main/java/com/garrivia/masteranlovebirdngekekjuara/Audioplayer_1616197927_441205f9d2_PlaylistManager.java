/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so the static isLoading, isExpanding
 * and isSaving checks can read it from any ContextWrapper. A loaded or expanded playlist becomes
 * the static current playlist, and ACTION_EXPAND and ACTION_SAVE work from it, so they find
 * nothing unless a load, an expand or setCurrentPlaylist has set it first. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the running store or expander while
 * the worker is still busy.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616197927_441205f9d2_PlaylistManager extends IntentService {

    // Intent Actions
    private static final String prefix = "com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197927_441205f9d2.PlaylistManager.";

    private static final String ACTION_LOAD = prefix + "action.LOAD";

    private static final String ACTION_EXPAND = prefix + "action.EXPAND";

    private static final String ACTION_SAVE = prefix + "action.SAVE";

    private static final String ACTION_CANCEL = prefix + "action.CANCEL";

    // Intent Broadcasts
    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

    // Intent Extras
    private static final String extraPrefix = "com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.";

    /**
     * Maximum accepted age of the stored playlist; readPlaylist accepts any age when this is zero
     * or negative.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    // Shared preferences holding the last status
    private static final String preferencesName = "com.garrivia.masteranlovebirdngekekjuara.Audioplayer_1616197927_441205f9d2.PlaylistManager";

    /**
     * Static, so it is shared by every instance of the service and outlives a single instance for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses the store on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by ACTION_CANCEL and never cleared within this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Passes a max age of 0, which readPlaylist treats as no age limit; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616197927_441205f9d2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the store opens without being cancelled or failing and the file
     * is young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status unchanged if the store was cancelled or failed while opening. Example:
     * with a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, so it
     * sets STALE and returns null.
     */
    private Playlist readPlaylist(String playlistFilename, long maxPlaylistAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before open, so time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, playlistFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    // When a limit is set, a negative age (a timestamp later than now) also counts
                    // as stale.
                    if (maxPlaylistAgeMilliseconds <= 0L || playlistAge >= 0L && playlistAge <= maxPlaylistAgeMilliseconds) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status last persisted by setStatus. valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        return PlaylistStatus.UNKNOWN;
    }

    public static String getPrefix() {
        return Audioplayer_1616197927_441205f9d2_PlaylistManager.prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1616197927_441205f9d2_PlaylistManager() {
        super("Audioplayer_1616197927_441205f9d2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need this, and onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is reading or writing is marked cancelled unless a save is in progress, so
        // a save in flight is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
            playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the error
     * broadcast carries no playlist id.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    // On success the status becomes SAVED and the saved broadcast follows; an
                    // IOException instead gives ERROR_SAVING and an error broadcast.
                    playlistStore.write(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(outputFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outputFilename, null);
                }
            }
        }
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so load, expand
     * and save never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only when the caller left the extra out.
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    final Playlist playlist = readPlaylist(playlistFilename, maxPlaylistAgeMilliseconds);
                    // Cancellation is checked after the read, so a cancel that arrives during
                    // loading turns even a successful read into CANCELLED_LOADING.
                    if (this.cancelled || playlistStore != null && playlistStore.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null)
                        broadcastNotLoaded(playlistFilename);
                    else {
                        broadcastLoaded(playlist, playlistFilename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one plus the tracks listed in four
                // string-array resources, keeping its id and name.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    Playlist newPlaylist = null;
                    // All four resource ids must be supplied, because the default of 0 names no
                    // resource and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is true.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Carry the current playlist's settings over to the expanded one
                                    playlistExpander.currentIndex = playlist.currentIndex;
                                    playlistExpander.repeat = playlist.repeat;
                                    playlistExpander.shuffle = playlist.shuffle;
                                    playlistExpander.position = playlist.position;
                                    newPlaylist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // An expander cancelled during building takes precedence over a null result,
                    // so the broadcast reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastExpanded then makes the new
                        // playlist current before sending.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastExpanded(newPlaylist);
                        // The save runs on the same thread right after, so the status moves from
                        // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The extras carry the status name so receivers can tell which step failed; the filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist before sending, so receivers that call getCurrentPlaylist see the
     * new one.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Persists each change, so the static status checks in other components see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is stored before the worker moves
                // on to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled; the cancel intent is still queued and then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping leads to onDestroy, which again cancels any store or expander still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
