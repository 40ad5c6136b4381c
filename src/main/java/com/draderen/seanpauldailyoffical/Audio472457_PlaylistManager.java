/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each result as a
 * local broadcast. Progress is kept as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can query it through the static readStatus helpers.
 * onHandleIntent dispatches on the intent action. The current playlist sits in a static field that
 * a load sets, an expand reads and replaces, and a save writes out. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader and expander and stops the
 * service.
 */
package com.draderen.seanpauldailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.example.seanpauldailyoffical.Audio472457.PlaylistManager"
			+ ".action.LOAD";
	public static final String ACTION_EXPAND = "com.example.seanpauldailyoffical.Audio472457"
			+ ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.seanpauldailyoffical.Audio472457"
			+ ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.seanpauldailyoffical.Audio472457"
			+ ".PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; error and not-loaded broadcasts also carry the
	 * current status name under EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = "com.example.seanpauldailyoffical.Audio472457"
			+ ".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.seanpauldailyoffical"
			+ ".Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.seanpauldailyoffical"
			+ ".Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.seanpauldailyoffical"
			+ ".Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.seanpauldailyoffical"
			+ ".Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 		= "com.example.seanpauldailyoffical"
			+ ".PlaylistManager.extra.STATUS";

	/** how old a loaded playlist can be before we reload it */
	public static final long PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	/**
	 * The trailing dot is cut off by readStatus and setStatus to form the SharedPreferences file
	 * name, so both sides must strip it the same way to share one file.
	 */
	public static String getPrefix() {
		return "com.example.seanpauldailyoffical.Audio472457.PlaylistManager.";
	}
	
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing resets it, so later loads and expands in this instance also report cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast sent from
	 * the worker thread finds it set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
	
	/** current state of loading, expanding or saving */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** currently loaded playlist */
	private static Playlist loadedPlaylist = null;

	/** used to load and save playlists */
	private volatile Playlist.PlaylistLoader loader;

	/** used to expand the loaded playlist */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which applies it only when
	 * maxAgeMillis > 0. A load intent without this extra gets PLAYLIST_MAX_AGE_MILLISECS, one day,
	 * from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or failed, the file is missing, or the file is older
	 * than maxAgeMillis. A cancel leaves the status at LOADING; a fail sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader(); 
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before load so the age is measured against the start of the load, not its end.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// a cancelled load leaves the status unchanged
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp; 
				// With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms old, age exceeds
				// the limit and the result is STALE. A timestamp in the future gives a negative
				// age and is also STALE.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it in
					// the static field and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when setStatus has never written a value. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				Audio472457_PlaylistManager.getPrefix().substring(0, 
				Audio472457_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {		
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {		
		PlaylistStatus status = Audio472457_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}

	static boolean isSaving(ContextWrapper contextWrapper) {		
		PlaylistStatus status = Audio472457_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared by every instance and
	 * the static accessors.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio472457_PlaylistManager.loadedPlaylist;
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				Audio472457_PlaylistManager.getPrefix().substring(0, 
				Audio472457_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is left alone: the loader is cancelled only when the status is not SAVING.
	 * The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reads the status field, so callers set the error status first. Filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets called on a background thread to process any queued up message.
	 * @param intent of message.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						PLAYLIST_MAX_AGE_MILLISECS);
				// An empty or missing filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if ((filename == null) || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation beats a returned playlist. It is detected from the instance
					// flag, the loader, or an expander left in the field by an earlier expand in
					// this instance.
					if (cancelled || (loader != null && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// calling getLoadedPlaylist gets the new one.
							Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the expand on one reference even if the static field is
				// replaced meanwhile.
				Playlist loadedPlaylistCopy = Audio472457_PlaylistManager.loadedPlaylist;
				if (loadedPlaylistCopy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = loadedPlaylistCopy.id;
					// A missing extra gives 0, and getStringArray needs a real string-array
					// resource ID, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only if the extra is set and the filename is not the empty string. A
					// null filename still passes, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
					// A cancel that arrived before the expand starts returns here, and no expander
					// is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistCopy.id);
						return;
					} else {						
						if ((loadedPlaylistCopy != null)) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										loadedPlaylistCopy.id,
										loadedPlaylistCopy.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander carries the loaded playlist's descriptive fields
									// into the playlist that expand builds from the resource arrays.
									expander.author = loadedPlaylistCopy.author;
									expander.artwork = loadedPlaylistCopy.artwork;
									expander.description = loadedPlaylistCopy.description;
									expander.category = loadedPlaylistCopy.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// An expander cancelled during expand is reported as CANCELLED_EXPANDING even
					// if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// Order of effects: status EXPANDED, AudioService notified, static
							// playlist replaced, broadcast sent, then an optional save that moves
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. If no load or expand has set it, the null
				// playlist makes savePlaylist report ERROR_SAVING.
				playlist = Audio472457_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);	
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * saved turns true only when loader.save returns without an IOException. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this loader. Its SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
	 * intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, the cancel one included, is still queued for onHandleIntent, where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
