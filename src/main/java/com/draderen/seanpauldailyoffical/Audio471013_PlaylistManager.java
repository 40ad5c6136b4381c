/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each step in
 * two ways: a status persisted to SharedPreferences and local broadcasts. LOAD reads a file
 * through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist and four string-array
 * resources through Playlist.PlaylistExpander, and can save the result. SAVE writes
 * currentPlaylist, so EXPAND and SAVE need an earlier successful LOAD or a setCurrentPlaylist
 * call. CANCEL is handled in onStartCommand on the main thread, which sets volatile flags and
 * cancels whichever loader or expander is held.
 */
package com.draderen.seanpauldailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * Prefixes every action, every broadcast and the preferences file name; the extras use their
	 * own fixed prefix instead.
	 */
	private static final String ACTION_PREFIX = "com.example.seanpauldailyoffical.Audio471013.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.example.seanpauldailyoffical.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.seanpauldailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.example.seanpauldailyoffical.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.seanpauldailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.seanpauldailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILENAME = ACTION_PREFIX+"PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * 86,400,000 ms, used only when a LOAD intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 24 hours (in milliseconds)
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so CANCEL and onDestroy, running on the main thread, can mark the job in
	 * progress; savePlaylist reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL it stays true for the life of this service instance, so LOAD and EXPAND
	 * intents handled afterwards end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		return new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
	 * cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String sourceFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading so the age is measured from the start of the
				// read; e.g. a timestamp 1,000 ms before that is fresh under the 24-hour default.
				long dateLoaded = System.currentTimeMillis();
				loader.load(this, sourceFilename);
				if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageCreated = dateLoaded - loader.timestamp;
					// A negative age means the stored time lies in the future; treat it as stale too.
					if (maxAgeMillisecs > 0 && (0 > ageCreated || ageCreated > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before any broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			// setStatus always writes status.name(), so the stored string maps back to a constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Counts EXPANDING as loading too, because expansion is the second half of getting a
		// playlist ready.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing filename, or no playlist, fails at once without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist save.
				Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				replyIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(replyIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reads the status field, so any path that did not reach SAVED, such as an IOException
		// from save, ends as ERROR_SAVING with an error broadcast.
		if (status != PlaylistStatus.SAVED) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the static readStatus helpers called from other
		// components see the new status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String sourceFilename, String playlistID) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which step failed from the status extra, e.g. ERROR_LOADING or
		// CANCELLED_EXPANDING.
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			replyIntent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (playlistID != null) {
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(replyIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, which is created before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// A loader is left alone while the status is SAVING, so a write in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent.
		if (workIntent == null) {
			return;
		}
		
		final String action = workIntent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the input is checked, so isLoading reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			// Gets the input.
			final String sourceFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (sourceFilename == null || "".equals(sourceFilename)) {					// We need non-null input.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(sourceFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(sourceFilename, maxAgeMillisecs);
			// A cancellation from the main thread during loadPlaylist wins over whatever the load
			// produced.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {					// If we're cancelled, there is no use.
				setStatus(PlaylistStatus.CANCELLED_LOADING);								// Set as cancelled.
				broadcastError(sourceFilename, null);
				return;
			}
			if (playlist == null) {
				// Tell listeners that the playlist could not be loaded.
				Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
				// as set in loadPlaylist.
				replyIntent.putExtra(EXTRA_STATUS, status.name());
				replyIntent.putExtra(EXTRA_FILENAME, sourceFilename);
				broadcastManager.sendBroadcast(replyIntent);
				return;
			} else {
				// Tell listeners that the playlist has been successfully loaded.
				if (playlist != null) {
					Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers can fetch it at
					// once with getCurrentPlaylist.
					currentPlaylist = playlist;
					replyIntent.putExtra(EXTRA_FILENAME, sourceFilename);
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(replyIntent);
				}
				return;
			}
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Gets the input.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {					// We need non-null input.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = sourcePlaylist.id;
			boolean saveAfterExpanding;
			// All four resource ids default to 0; Resources.getStringArray throws
			// NotFoundException for an id that does not exist, so callers must supply every one.
			int filesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one passes this check, and savePlaylist
			// then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {	// If we're cancelled, there is no use.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);								// Set as cancelled.
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				if (sourcePlaylist != null) {
					// Read the track arrays from the resources.
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the source playlist's metadata and builds tracks
						// from four arrays read as parallel lists, one entry per track.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Catches a CANCEL that arrived while expand was running on this thread.
			if (expander != null && expander.isCancelled()) {	// If we're cancelled, there is no use.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);								// Set as cancelled.
				broadcastError(null, playlistID);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Finished loading and expanding; ready to play.
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast playlist expansion.
				if (playlist != null) {
					Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before receivers are told.
					currentPlaylist = playlist;
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(replyIntent);
				}
				if (saveAfterExpanding) {
					// The status moves on from EXPANDED through SAVING to SAVED or ERROR_SAVING,
					// with a separate saved or error broadcast.
					savePlaylist(playlist, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Gets the input.
			Playlist playlist = currentPlaylist;
			String sourceFilename = workIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, sourceFilename);
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL reaches a job
			// the worker is still running; super.onStartCommand then queues it anyway, where its
			// onHandleIntent branch does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// Intent cancellation
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
