/*
 * Runs playlist work off the main thread: a load intent reads a saved playlist file and checks its
 * age, an expand intent builds a larger playlist from the loaded one plus four string-array
 * resources and may then save it, and a save intent writes the shared loaded playlist to a file.
 * Each step records a status in a volatile field and in SharedPreferences through setStatus, then
 * sends a local broadcast. The static loadedPlaylist carries results between intents, so an expand
 * or save only works after a load or expand has stored a playlist. A cancel intent is acted on in
 * onStartCommand, on the main thread, while the worker may still be running.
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
 * IntentService that loads a saved Playlist file, expands the loaded Playlist with
 * string-array resources and saves a Playlist to a file. The work is done on a background
 * thread and the results are published as local broadcasts; the current status is also
 * kept in SharedPreferences.
 */
public class Audio472455_PlaylistManager extends IntentService {
	public static String getPackagePrefix() {
		return "com.example.seanpauldailyoffical.Audio472455.PlaylistManager.";
	}

	/**
	 * The extra prefix is built without getPackagePrefix, so extra keys do not share the action
	 * and broadcast prefix.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = getPackagePrefix() + "action.",
								PLAYLIST_MANAGER_BROADCAST_PREFIX = getPackagePrefix() + "broadcast.",
								PLAYLIST_MANAGER_EXTRA_PREFIX = "com.example.seanpauldailyoffical.PlaylistManager.extra.",
								PLAYLIST_MANAGER_SETTINGS_NAME = "com.example.seanpauldailyoffical.Audio472455.PlaylistManager";
	private static final String PLAYLIST_MANAGER_LOAD_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD",
								PLAYLIST_MANAGER_EXPAND_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND",
								PLAYLIST_MANAGER_SAVE_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE",
								PLAYLIST_MANAGER_CANCEL_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
	public static final String PLAYLIST_MANAGER_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED",
							   PLAYLIST_MANAGER_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
							   PLAYLIST_MANAGER_SAVED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED",
							   PLAYLIST_MANAGER_EXPANDED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
							   PLAYLIST_MANAGER_ERROR_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME",
			PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS",
			PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID",
			PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
	PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID",
			PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID",
						PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	/**
	 * Static, so it outlives any one service instance; it is written by setLoadedPlaylist and by
	 * both broadcast methods, and read by the save and expand actions.
	 */
	private static Playlist loadedPlaylist;
	static void setLoadedPlaylist(Playlist pPlaylist) { loadedPlaylist = pPlaylist; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }


	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcaster;


	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started through
	 * this intent accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String pFilename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, ctx, Audio472455_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, pFilename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio472455_PlaylistManager() {
		super(Audio472455_PlaylistManager.class.getSimpleName());
	}

	/*
		-------------------------------------------------------------------------------------------
						            Lifecycle:
		-------------------------------------------------------------------------------------------
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, because savePlaylist then
		// stores its saving loader in the same field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent) {
		// IntentService runs each queued intent here in turn on one worker thread, so only one
		// load, expand or save is in progress at a time.
		if (pIntent == null) { return; }

		final String action = pIntent.getAction();
		if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String name = pIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// Without this extra the maximum age is one day; createLoadIntent always passes 0
			// instead.
			final long after = pIntent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (name == null || "".equals(name)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(name, null);
				return;
			}
			Playlist playlist = loadPlaylist(name, after);
			// The cancel flag is checked after the load, because onStartCommand can set it or
			// cancel the loader or expander at any time during loading.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(name, null);
				return;
			}
			// A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING; all three reach
			// listeners as a not-loaded broadcast carrying that status, not as an error broadcast.
			if (playlist != null) {
				broadcastLoadedPlaylist(name, playlist);
			} else {
				// Not necessarily an error; the saved playlist may be stale.
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_NOT_LOADED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
				intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, name);
				broadcaster.sendBroadcast(intent);
			}

		} else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String name = pIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// Saves whatever playlist the last load or expand stored; savePlaylist reports an
			// error if that is still null or the filename is missing.
			savePlaylist(Audio472455_PlaylistManager.loadedPlaylist, name);

		} else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept before expanding so that every error broadcast below names the source playlist.
			String playlistId = sourcePlaylist.id;
			// A missing resource id extra defaults to 0.
			final int filesResId = pIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
			final int titlesResId = pIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = pIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = pIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameToSave = pIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// A null filename still passes this test when the flag is set; savePlaylist then
			// reports ERROR_SAVING for it.
			final boolean indicatedSaveAfterExpanding = !"".equals(filenameToSave)
					&& pIntent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = sourcePlaylist.author;
						expander.artwork = sourcePlaylist.artwork;
						expander.description = sourcePlaylist.description;
						expander.category = sourcePlaylist.category;
						// The new playlist copies author, artwork, description and category from
						// the source, taking its tracks from the four parallel string arrays.
						playlist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// A cancel that arrives during expand is only seen here, after the expander returns.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before listeners get the broadcast, and the broadcast call
				// stores the new playlist as loadedPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastExpandedPlaylist(playlistId, playlist);
				if (indicatedSaveAfterExpanding) {
					// The save runs only after the expanded broadcast, so listeners get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
					savePlaylist(playlist, filenameToSave);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		// Cancellation has to happen here because a cancel intent passed on to onHandleIntent
		// would wait in the queue until the current work ended.
		final String action = pIntent == null ? null : pIntent.getAction();
		if (pIntent != null && PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// After stopSelf, super still queues this intent; onHandleIntent ignores the cancel
			// action.
			stopSelf();
		}
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

	/*
                    -----------------------------------------------------------------------------------------------
                                                      API:
                    -----------------------------------------------------------------------------------------------
                */
	static PlaylistStatus readStatus(final ContextWrapper pContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = pContext.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);
		// A status is known only after setStatus has run at least once in this app's data; before
		// that the result is UNKNOWN.
		if (settings != null && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper pContext) {
		PlaylistStatus status = readStatus(pContext);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper pContext) {
		PlaylistStatus status = readStatus(pContext);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper pContext) {
		PlaylistStatus status = readStatus(pContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	 /*
                        -----------------------------------------------------------------------------------------------
						                        IMPLEMENTATION:
						-----------------------------------------------------------------------------------------------
					*/
	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillisecs) {
		Playlist playlist = null;
		// Replaces any earlier loader, so a cancel from onStartCommand always acts on the latest
		// load or save.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startedAccessingLocalCacheAt = System.currentTimeMillis();

				// The start time is taken before reading the file, so the age below does not
				// include the read time.
				loader.load(this, pFilename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// On cancel this returns without changing the status, which stays as the caller
				// set it.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: reading began at 10,000 ms and the file timestamp is 4,000 ms, so
				// freshness is 6,000 ms; with a maximum age of 5,000 ms it is stale. A timestamp
				// later than the start gives negative freshness and is also treated as stale.
				long freshness = startedAccessingLocalCacheAt - loader.timestamp;
				if (pMaxAgeMillisecs > 0 /*ms*/ && (freshness < 0 || freshness > pMaxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE) ;
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH) ;


				// Reached only for a fresh playlist, so AudioService never gets a stale or failed
				// one.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist pPlaylist, String pFilename) {
		if (pPlaylist == null || pFilename == null || "".equals(pFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
			return;
		}
		// Set again here because an expand-then-save enters with the status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pPlaylist);
		if (loader != null) {
			try {
				loader.save(this, pFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSavedPlaylist(pFilename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pFilename, null);
			}
		}
	}
	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is stored before sending, so a receiver calling
			// getLoadedPlaylist already gets the new playlist.
			loadedPlaylist = playlist;
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpandedPlaylist(String playlistId, Playlist pPlaylist) {
		if (pPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = pPlaylist;
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, pPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSavedPlaylist(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * The status extra is read from the field, so callers must call setStatus before this to
	 * report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored in preferences as well so that readStatus can report it from other
		// components through a context.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call after a broadcast sees at
				// least the status set before it.
				edit.commit();
			}
		}
	}
}
