package com.draderen.seanpauldailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A service that loads, expands and saves a Playlist in its own worker
 * thread and broadcasts the status of those actions as they happen.
 * Intended to be called by explicit intents and controlled using intent actions.
 * </p> <p>
 * The following intent actions are recognised.
 * <ul>
 * <li> {@link #ACTION_LOAD} </li>
 * This causes the playlist file named by {@link #EXTRA_FILENAME} to be loaded and broadcast.
 * {@link #EXTRA_MAX_AGE_MILLISECS} gives the maximum age of the playlist; 0 ignores the age.
 * <li> {@link #ACTION_EXPAND} </li>
 * This causes the last-loaded playlist to be expanded from the string array resources
 * holding the files, titles, descriptions and track types, and optionally saved afterwards.
 * <li> {@link #ACTION_SAVE} </li>
 * Saves the last-loaded playlist to FILENAME.
 * <li> {@link #ACTION_CANCEL} </li>
 * This cancels any ongoing loading or expansion and stops the service.
 * </ul>
 * <h5>Broadcasts</h5>
 * <p>
 * The following actions are broadcast with various extras.
 * <ul>
 * <li> {@link #BROADCAST_PLAYLIST_LOADED} </li>
 * in response to the playlist being loaded.
 * <li> {@link #BROADCAST_PLAYLIST_NOT_LOADED} </li>
 * if the playlist couldn't be loaded. The extras hold the status
 * and filename key value pairs.
 * <li> {@link #BROADCAST_PLAYLIST_SAVED} </li>
 * once the playlist has been saved.
 * <li> {@link #BROADCAST_PLAYLIST_EXPANDED} </li>
 * once the last-loaded playlist
 * has been expanded.
 * <li> {@link #BROADCAST_ERROR} </li>
 * if the loading, saving or expansion of a
 * Playlist failed or was cancelled.
 * </ul>
 */
public class Audio472459_PlaylistManager extends IntentService {

    // intent action strings
    public static final String ACTION_LOAD =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.action.CANCEL";

    // intent extras keys
    private static final String EXTRA_FILES_RES_ID =
        "com.example.seanpauldailyoffical.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.example.seanpauldailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.seanpauldailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.seanpauldailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
        "com.example.seanpauldailyoffical.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.example.seanpauldailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.example.seanpauldailyoffical.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.seanpauldailyoffical.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.seanpauldailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.broadcast.ERROR";

    // prefix of this service's action and broadcast strings
    public static String getPrefix() {
        return "com.example.seanpauldailyoffical.Audio472459.PlaylistManager.";
    }

    /**
     * Instance copy of the status. Other components read the persisted copy through getStatus(),
     * because each started instance of this service has its own field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the status persisted by setStatus(), or UNKNOWN if none was ever written. The stored
     * string must be a PlaylistStatus constant name, or valueOf() throws.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(
                "com.example.seanpauldailyoffical.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance between intents. It is set after a load and
     * replaced by the expanded playlist after an expansion.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        // EXPANDING counts as loading because expansion builds a new playlist that becomes the
        // current one.
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        // EXPANDING counts as saving because an expansion may end in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     *
     * @return Intent to load and broadcast a named playlist file in its own thread
     * @param context caller's Context
     * @param filename the playlist file to load
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check. An intent without this extra falls back to the 24-hour
        // default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check age
        return intent;
    }



    /**
     * Load the given filepath and parse the file.
     * @param filepath filename or path to load the playlist from.
     * @param maxAgeMillis - maximum age in milliseconds for which the playlist can be used.
     *                     Use 0 to ignore the age.
     * @return the playlist once parsed, or null if it was not loaded or is too old
     */
    private Playlist loadPlaylist(final String filepath, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent reading the file is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filepath);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null and leaves the status as LOADING, and
                // onHandleIntent reports the cancellation. A failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Age is rejected if negative (timestamp in the future) or above the limit.
                    // For example, with maxAgeMillis 86,400,000 and a timestamp 25 hours old, the
                    // age is 90,000,000 ms and the playlist is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // inform the AudioService of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the given playlist to the given filename and broadcast a message to say that
     * the save has completed.
     * @param playlist - the Playlist to save
     * @param filename - the filename to which to store the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input still sets ERROR_SAVING before broadcasting. A null filename is
        // simply left out of the error extras.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers calling getStatus() see the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update and persist the status field
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status){
        // The field is set first because broadcastError() and the not-loaded broadcast read it for
        // EXTRA_STATUS. Callers must call setStatus() before broadcasting.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.example.seanpauldailyoffical.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a receiver of the following broadcast reads
                // the new value.
                editor.commit();
            }
        }
    }


    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled one at a time on the worker thread, in arrival order.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. An explicit
                // 0 disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filepath != null && !"".equals(filepath)) {
                    playlist = loadPlaylist(filepath, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                // If loading was cancelled, don't bother broadcasting the playlist and the caller
                // will know there was a cancellation anyway.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                if (null != playlist) {
                    if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist()
                        // get this playlist.
                        Audio472459_PlaylistManager.currentPlaylist = playlist;
                        msg.putExtra(EXTRA_FILENAME, filepath);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                } else {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, filepath);
                    broadcaster.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always works on the last-loaded or last-expanded playlist. Without
                // one, it ends in ERROR_EXPANDING with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio472459_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Resources resources;
                if(playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid array
                    // id for getStringArray().
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it with
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                    // If expansion was cancelled, send ERROR broadcast
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // inform the AudioService of the expanded playlist
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            // tell the caller which Playlist was expanded
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the current playlist before broadcasting, so a later
                            // ACTION_SAVE or ACTION_EXPAND uses the expanded playlist.
                            Audio472459_PlaylistManager.currentPlaylist = expanded;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(msg);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filepath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no current Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. If nothing was loaded, it ends in ERROR_SAVING.
                final Playlist playlist = Audio472459_PlaylistManager.currentPlaylist;
                final String filepath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filepath);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so it can flag the worker while the worker is busy with an
            // earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        // The intent is passed on unchanged, so cancel intents are also queued for the worker.
        return super.onStartCommand(intent, flags, startId);
    }
}
