/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread in onHandleIntent, while CANCEL is handled at once in onStartCommand on the
 * main thread. Loading and saving go through a Playlist.PlaylistLoader, and expanding goes through
 * a Playlist.PlaylistExpander. Each task is kept in a volatile field so that cancellation can
 * reach it mid-run. The result lives in the static currentPlaylist, which EXPAND and SAVE read, so
 * a LOAD or setCurrentPlaylist must come first. Every step records a PlaylistStatus in
 * SharedPreferences and reports the outcome through a LocalBroadcastManager broadcast.
 */
package com.draderen.seanpauldailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472452_PlaylistManager extends IntentService {

    /**
     * Prefixes both the intent actions below and every outgoing broadcast action; receivers must
     * filter on ACTION_PREFIX plus a PLAYLIST_* constant, not on the bare constant.
     */
    public static final String ACTION_PREFIX = "com.example.seanpauldailyoffical.Audio472452.PlaylistManager.";

    /**
     * Status is persisted under this preferences file and key so the static getStatus helpers can
     * read it without a service instance.
     */
    private static final String PREFS_NAME = "com.example.seanpauldailyoffical.Audio472452.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast suffixes only: each full broadcast action is ACTION_PREFIX + one of these, e.g.
     * ACTION_PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    public static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_BROADCAST_ERROR = "broadcast.ERROR";
    public static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    public static final String FILENAME = "com.example.seanpauldailyoffical.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS = "com.example.seanpauldailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS = "com.example.seanpauldailyoffical.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.example.seanpauldailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark these tasks cancelled
     * while onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it is shared across service instances; written on successful LOAD and EXPAND and
     * by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Only ever set to true, in onStartCommand on CANCEL; nothing in this class clears it, so once
     * set it stops any later LOAD or EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio472452_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audio472452_PlaylistManager.class.getSimpleName());
    }


    /**
     * Uses a max age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
     * without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null on cancel, loader failure, stale data, missing file or I/O error. On cancel the
     * status stays at whatever the caller set; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving during the blocking load can
        // mark this loader cancelled.
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {

            try {
                // Taken before the load so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                playlistTask.load(this, filename);
                if (playlistTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
                    return playlist;
                }

                // check age
                long age = now - playlistTask.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
                // maxAge and the result is STALE; a negative age from a future timestamp is also
                // STALE; maxAge 0 skips the check.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    // too old, or dated in the future
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // valid playlist
                playlist = playlistTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status, or UNKNOWN if none has been stored; valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename skips saving entirely and reports ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader so saving uses the loader's save path; the task is
            // held in playlistTask, but onDestroy leaves it uncancelled while status is SAVING.
            playlistTask = new Playlist.PlaylistLoader(playlist);
            if (playlistTask != null) {
                try {
                    playlistTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field and then writes with commit(), which is synchronous, so a static getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREF_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }


    /**
     * Carries the current status name as STATUS; filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + PLAYLIST_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled; every broadcast in this class goes through
        // this instance and so stays within the app.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Marks a running or pending loader cancelled unless a save is in progress; a running
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isRunning() || playlistTask.isPending())) {
            playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0 to
                // disable the age check.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, because a CANCEL can arrive on the main
                    // thread during the load; a playlist that loaded anyway is then dropped and
                    // CANCELLED_LOADING is reported.
                    if (cancelled || ((playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME, filename);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + PLAYLIST_BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    }

                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (EXPAND.equals(action)) {
                // Expands whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
                // have run first.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // All four resource ids are needed: the default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(FILENAME);
                    // A missing filename (null) passes this check; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the expansion succeeds.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    final Playlist newPlaylist;

                    // A CANCEL that arrived before expansion starts ends the request with
                    // CANCELLED_EXPANDING and the source playlist's id.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source playlist's id and name; author,
                            // artwork, description and category are copied over so the expanded
                            // playlist keeps them.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandTask.author = playlist.author;
                                expandTask.artwork = playlist.artwork;
                                expandTask.description = playlist.description;
                                expandTask.category = playlist.category;

                                newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();

                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }

                    } else {
                        newPlaylist = null;
                    }

                    // A cancel during expand() discards its result, even if build() returned a
                    // playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast get the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Runs only after the expanded broadcast has gone out; savePlaylist then
                        // sets SAVING and then SAVED or ERROR_SAVING, overwriting EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // There is no current playlist to expand, so the error broadcast has neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (SAVE.equals(action)) {
                // Saves the static currentPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (PLAYLIST_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stops the service, so onDestroy also runs and cancels any task still marked
                // running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
