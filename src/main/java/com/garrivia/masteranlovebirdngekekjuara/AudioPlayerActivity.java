/*
 * Shows a playlist as a grid and lets the user download a track or read its tags. onCreate starts
 * the cache service and makes a Downloader on the playlist's cache map. It then asks the
 * subclass's playlist manager to load playlistFile. PlaylistReceiver either shows the loaded
 * playlist or, on PLAYLIST_NOT_LOADED, has the manager expand and save one from string arrays. A
 * track-info request opens a progress dialog and reads the tags on a background thread under a
 * five-second time-out. The lookup and lookupTimeout fields mark the live request, so the first
 * reply wins and later ones are dropped.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The audio player screen: a grid of the playlist's tracks, each with a Download button, and the
 * tags of a track when its row is tapped. Each player is a subclass that names its playlist
 * manager, its playlist and its string arrays.
 */
public abstract class AudioPlayerActivity extends Activity {

    /** How long a track-info lookup may take before the dialog is shown without tags. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Ids for the managed-dialog API. showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * all switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;
    private static final int MENU_STORE = Menu.FIRST;

    /**
     * Each expand extra is this prefix plus a name, for example EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.garrivia.masteranlovebirdngekekjuara.PlaylistManager.extra.";

    // Set by the download and track-info callbacks.
    String errorMessage;
    /**
     * These fields are written by the track-info callbacks on the main thread and copied into
     * dialog 2 by onPrepareDialog.
     */
    String title;
    String artist;
    String album;
    String genre;
    String subtitle;
    String path;
    /**
     * onPrepareDialog fills dialog 2 only while this is true and then clears it, so the fields are
     * copied once per request.
     */
    boolean pendingShow;

    /**
     * The Service class that receives the load and expand intents.
     */
    final Class<? extends Service> playlistManager;
    final String playlistFile;
    final String playlistId;
    /**
     * Resource ids; the four array ids are passed unchanged as extras of the expand intent.
     */
    final int playlistNameId;
    final int filesId;
    final int titlesId;
    final int descriptionsId;
    final int typesId;

    /**
     * Both the lookup thread's answer and the time-out run on this main-thread handler, so all
     * track-info state changes happen on one thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    final TrackAdapter adapter = new TrackAdapter();
    /**
     * showPlaylist replaces this list whole; the adapter reads it on every bind and count.
     */
    ArrayList<AudioItem> tracks = new ArrayList<>();
    Downloader downloader;
    /**
     * This is the identity of the live lookup; onTrackInfoRead ignores an answer from any other
     * instance. It is null when none is running.
     */
    TrackInfoLookup lookup;
    /**
     * The pending time-out runnable, kept so it can be removed; null when none is pending.
     */
    Runnable lookupTimeout;
    /** The content of info dialog 2, looked up when it is prepared. */
    View trackInfoView;

    /**
     * Android creates activities through a no-argument constructor, so each subclass passes its
     * fixed values up from its own constructor.
     */
    protected AudioPlayerActivity(Class<? extends Service> playlistManager, String playlistFile, String playlistId,
                                  int playlistNameId, int filesId, int titlesId, int descriptionsId, int typesId) {
        this.playlistManager = playlistManager;
        this.playlistFile = playlistFile;
        this.playlistId = playlistId;
        this.playlistNameId = playlistNameId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

// -----------------------------------------------------
// The player's playlist manager, named by each subclass
// -----------------------------------------------------

    protected abstract Intent createLoadIntent(String filename);

    /**
     * This is what PlaylistReceiver shows after PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * This is the prefix of the manager's actions and broadcasts. The receiver filter and the
     * expand intent both append to it, as in getPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    protected abstract String getPrefix();

// -----------------------------------------------------
// Called by the download and track-info callbacks
// -----------------------------------------------------

    /** The track's download finished: it now plays from the cached file. */
    static void onTrackDownloaded(AudioPlayerActivity activity, AudioItem item, DownloadResult result) {
        // Once the path is no longer a network URL, onBindViewHolder treats the row as downloaded.
        // For example, an http path replaced by a local file path shows the Downloaded label with
        // the button disabled.
        item.path = result.path;
        // AudioItem does not override equals, so this looks for the same instance. If the playlist
        // was replaced meanwhile, the result is -1 and no row is refreshed.
        int position = activity.tracks.indexOf(item);
        if (position >= 0) {
            activity.adapter.notifyItemChanged(position);
        }
    }

    /** Stops the running track-info lookup, its time-out and any late answer. */
    static void stopTrackInfoLookup(AudioPlayerActivity activity) {
        if (activity.lookupTimeout != null) {
            // Removing the posted runnable keeps the time-out from firing after the request has
            // ended.
            activity.handler.removeCallbacks(activity.lookupTimeout);
            activity.lookupTimeout = null;
        }
        // With lookup null, a late answer fails the done != lookup test in onTrackInfoRead and is
        // dropped.
        activity.lookup = null;
    }

    /** Makes the subtitle from artist and album, leaving out empty parts. */
    static void makeSubtitle(AudioPlayerActivity activity) {
        StringBuilder builder = new StringBuilder();
        // For example, artist "A" and album "B" give "A - B", artist "A" with an empty album gives
        // "A", and two empty or null parts give "".
        for (String part : new String[]{activity.artist, activity.album}) {
            if (part != null && part.length() > 0) {
                if (builder.length() > 0) {
                    builder.append(" - ");
                }
                builder.append(part);
            }
        }
        activity.subtitle = builder.toString();
    }

    /** Drops the old info dialog, so that showDialog(2) builds it from the new fields. */
    static void removeTrackInfoDialog(AudioPlayerActivity activity) {
        // Without this, the managed dialog would be reused; after it, the next showDialog(2)
        // inflates a fresh trackInfoView.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

// -----------------------------------------------------
// Overrides
// -----------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_list_span_count)));
        list.setAdapter(adapter);

        startService(new Intent(AudioCacheService.ACTION_ON_APPLAUNCH, null, this, AudioCacheService.class));
        // The map file name comes from the playlist id, so a playlist id of "p1" uses "p1.cache".
        // showDownloadError is passed as the Downloader's callback.
        downloader = new Downloader(this, playlistId + ".cache", this::showDownloadError);

        // The receiver is registered before the load intent is started, so a fast PLAYLIST_LOADED
        // broadcast cannot be missed.
        IntentFilter filter = new IntentFilter(getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Unregistering, closing the downloader and stopping the lookup here keep callbacks from
        // touching a destroyed activity. A running lookup thread still posts its answer, but
        // onTrackInfoRead drops it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        stopTrackInfoLookup(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_STORE, Menu.NONE, R.string.menu_store);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_STORE) {
            new Googleplay_1616198290_486cfbcf22().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate, because the lookup gives no progress; it is closed by removeDialog(3)
            // on every outcome.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Kept in a field so that setInfo can find the rows when onPrepareDialog runs.
            trackInfoView = getLayoutInflater().inflate(R.layout.dialog_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Other ids fall through to the platform default.
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && pendingShow) {
            pendingShow = false;
            setInfo(R.id.info_title, title);
            setInfo(R.id.info_subtitle, subtitle);
            // Each label line is empty when its value is empty, and setInfo then hides it; a track
            // with no artist tag shows no artist line.
            setInfo(R.id.info_artist, labelled(R.string.track_info_artist, artist));
            setInfo(R.id.info_album, labelled(R.string.track_info_album, album));
            setInfo(R.id.info_genre, labelled(R.string.track_info_genre, genre));
            setInfo(R.id.info_path, labelled(R.string.track_info_path, path));
        }
    }

// -----------------------------------------------------
// Members
// -----------------------------------------------------

    String labelled(int formatId, String value) {
        return (value == null || value.length() == 0) ? "" : getString(formatId, value);
    }

    /** An empty line is hidden. */
    void setInfo(int viewId, String text) {
        // Relies on onCreateDialog(2) having set trackInfoView, which holds because setInfo is
        // only called while preparing that dialog.
        TextView view = trackInfoView.findViewById(viewId);
        view.setText(text);
        view.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
    }

    void showPlaylist(Playlist playlist) {
        if (playlist == null)
            return;
        // A playlist with a null track list shows as an empty grid rather than failing in
        // getItemCount.
        tracks = (playlist.tracks != null) ? playlist.tracks : new ArrayList<AudioItem>();
        adapter.notifyDataSetChanged();
    }

    /**
     * No saved playlist: a new one is made current and expanded from the string arrays, and saved
     * so that the next start loads it.
     */
    void expandPlaylist() {
        // The new playlist is made current before the EXPAND intent starts, so the later
        // PLAYLIST_EXPANDED broadcast shows this object.
        setCurrentPlaylist(new Playlist(playlistId, getString(playlistNameId)));
        Intent intent = new Intent(getPrefix() + "action.EXPAND", null, this, playlistManager);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesId);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
        startService(intent);
    }

    void download(AudioItem item) {
        // Cleared first, so that a message kept from an earlier download is not shown for this
        // one.
        errorMessage = null;
        // Each request gets its own listener, so a finished download updates the item it was
        // started for.
        downloader.download(item, new ItemDownloadListener(this, item));
    }

    /** Shows the message that ItemDownloadListener kept, if it kept one. */
    void showDownloadError() {
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the track's tags off the main thread; the answer, a failure or the time-out reaches
     * the main thread, and whichever comes first stops the others.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(AudioItem item) {
        // Any earlier request is stopped first, so its time-out and its late answer cannot close
        // or fill this request's dialogs.
        stopTrackInfoLookup(this);
        showDialog(DIALOG_READING_TRACK_INFO);
        lookup = new TrackInfoLookup(item);
        lookupTimeout = new ShowWithoutTrackInfo(this, item);
        // The time-out is posted before the thread starts, so it is in place even if the lookup
        // answers at once.
        handler.postDelayed(lookupTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // This runs on its own thread, because reading tags, above all from a network URL, can
        // block for a long time.
        new Thread(lookup, "TrackInfoLookup").start();
    }

    /** On the main thread: the lookup's answer, unless it was stopped meanwhile. */
    void onTrackInfoRead(TrackInfoLookup done, TrackInfo info, boolean failed) {
        // A stale or stopped lookup is ignored here, after the time-out or a newer request has
        // taken over.
        if (done != lookup)
            return;
        if (failed) {
            // On failure only the toast appears; dialog 2 is not shown, and the last track's
            // fields stay as they were.
            stopTrackInfoLookup(this);
            new TrackInfoFailed(this).run();
        } else {
            new ShowTrackInfo(this, done.item).onTrackInfo(info);
        }
    }

    final class TrackInfoLookup implements Runnable {
        final AudioItem item;

        TrackInfoLookup(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            TrackInfo info = null;
            boolean failed = false;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Network paths go through the URL overload with no extra headers; anything else
                // is opened as a local path.
                if (URLUtil.isNetworkUrl(item.path)) {
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(item.path);
                }
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // info stays null when none of the three tags exists. ShowTrackInfo treats that as
                // empty tags, not as a failure.
                if (artist != null || album != null || genre != null) {
                    info = new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
                }
            } catch (RuntimeException e) {
                // Unreadable sources surface as runtime exceptions from setDataSource or
                // extractMetadata; they mark the lookup as failed.
                failed = true;
            } finally {
                try {
                    // release runs whatever happened, and any exception it throws is swallowed so
                    // it cannot replace the result.
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Nothing more to free
                }
            }
            final TrackInfo result = info;
            final boolean resultFailed = failed;
            // The lookup passes itself so that onTrackInfoRead can check that it is still the live
            // request.
            handler.post(() -> onTrackInfoRead(this, result, resultFailed));
        }

        String orEmpty(String value) {
            return (value != null) ? value : "";
        }
    }

    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall to the else branch and show the
            // current playlist.
            if ((getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            // A track whose path is no longer a URL plays from its downloaded file.
            boolean downloaded = !URLUtil.isNetworkUrl(item.path);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.download.setText(downloaded ? R.string.downloaded : R.string.download);
            // A downloaded track cannot be downloaded again from its row.
            holder.download.setEnabled(!downloaded);
            // Listeners are set on every bind, so a recycled holder always acts on the item now at
            // its position.
            holder.download.setOnClickListener(v -> download(item));
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final Button download;

        TrackHolder(View view) {
            super(view);
            // The row's views are looked up once per holder, not on each bind.
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            download = view.findViewById(R.id.track_download);
        }
    }

    /**
     * Download callbacks for a single item. The item is captured when the listener is created.
     */
    static final class ItemDownloadListener implements Downloader.DownloadListener {

        final AudioPlayerActivity activity;
        final AudioItem item;

        ItemDownloadListener(AudioPlayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloadFinished(final DownloadResult result) {
            // Both callbacks reach the activity only through this listener's captured references.
            onTrackDownloaded(activity, item, result);
        }

        @Override
        public final void onDownloadError(final String error, final int code) {
            // Only codes -3 and -1 store the message. All other codes are ignored.
            if ((code == -3) || (code == -1)) {
                activity.errorMessage = error;
            }
        }

    }

    /**
     * Applies track info for the captured item and then shows dialog 2.
     */
    static final class ShowTrackInfo implements TrackInfoListener {

        final AudioPlayerActivity activity;
        final AudioItem item;

        ShowTrackInfo(AudioPlayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // This closes the progress dialog and removes the time-out, so the time-out cannot
            // show dialog 2 a second time.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            stopTrackInfoLookup(activity);
            activity.title = item.title;
            // With null info the fields are set to empty strings, so nothing carries over from the
            // previous track.
            if (info != null) {
                activity.artist = info.artist;
                activity.album = info.album;
                activity.genre = info.genre;
            } else {
                activity.artist = "";
                activity.album = "";
                activity.genre = "";
            }
            // subtitle is reset and then rebuilt from the new artist and album.
            activity.subtitle = "";
            activity.path = item.path;
            makeSubtitle(activity);
            // pendingShow is set before showDialog(2) is called.
            activity.pendingShow = true;
            // The old dialog is dropped after the fields are set and before showDialog, so
            // onPrepareDialog fills a fresh view.
            removeTrackInfoDialog(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * The same steps as the track-info callback, but with artist, album and genre always empty.
     */
    static final class ShowWithoutTrackInfo implements Runnable {

        final AudioPlayerActivity activity;
        final AudioItem item;

        ShowWithoutTrackInfo(AudioPlayerActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This is the time-out path: it closes the progress dialog and nulls lookup, so the
            // lookup's late answer is ignored.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            stopTrackInfoLookup(activity);
            removeTrackInfoDialog(activity);
            activity.title = item.title;
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
            activity.subtitle = "";
            activity.path = item.path;
            makeSubtitle(activity);
            activity.pendingShow = true;
            // The dialog shows only the title and the path, because setInfo hides every empty
            // line.
            activity.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Only closes dialog 3 and shows a toast. Title, path and the other fields are left as they were.
     */
    static final class TrackInfoFailed implements Runnable {

        final AudioPlayerActivity activity;

        TrackInfoFailed(final AudioPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The time-out has already been removed and lookup cleared by onTrackInfoRead before
            // this runs.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
