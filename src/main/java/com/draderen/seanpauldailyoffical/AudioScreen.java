/*
 * Base activity for the audio screens. On create it listens for its playlist manager's broadcasts,
 * asks the subclass's manager to load the playlist file, and binds to AudioCacheService. A
 * NOT_LOADED answer makes it build the playlist from the resource arrays; any other answer redraws
 * from the subclass's current playlist. The tracks list and the adapter are refilled together, so
 * list positions index tracks. Subclasses supply the load intent, the playlist storage and the
 * track-info listener; file names and the broadcast prefix come from the subclass's simple name.
 */
package com.draderen.seanpauldailyoffical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The logic the six audio screens share: the playlist, loaded through the screen's own playlist
 * manager or expanded from its string arrays; a tap plays a track; a track's menu shows its info
 * (dialog 3 while it is fetched, then dialog 2) and, once the screen is bound to the audio cache
 * (switched to the screen's own cache file), downloads or deletes the track.
 */
public abstract class AudioScreen extends Activity {
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	static final int MENU_TRACK_INFO = 1;
	static final int MENU_DOWNLOAD = 2;
	static final int MENU_DELETE = 3;
	/**
	 * Prefix of the extra names put on the intents sent to the playlist manager; the manager must
	 * read the same names.
	 */
	private static final String EXTRA = "com.example.seanpauldailyoffical.PlaylistManager.extra.";

	private final Class<?> manager;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int trackTypesResId;
	private final String prefix;
	/**
	 * Kept in the same order as the adapter's titles, so click and menu positions index into it.
	 */
	final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private String trackInfoText = "";
	/**
	 * Null until the binding connects and again after it drops; the menu and the download and
	 * delete actions test it.
	 */
	AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof LocalBinder) {
				cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
				// Hands this screen's cache file name to the service as soon as it is bound.
				cacheService.switchTo(cacheFilename());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On NOT_LOADED the screen builds the playlist from its arrays; LOADED and EXPANDED
			// both redraw from getPlaylist(), which the subclass keeps.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks(getPlaylist());
			}
		}
	};

	AudioScreen(Class<?> manager, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		this.manager = manager;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.trackTypesResId = trackTypesResId;
		// For a subclass named Rock this is
		// com.example.seanpauldailyoffical.Rock.PlaylistManager., so each screen hears only the
		// broadcasts under its own name.
		this.prefix = "com.example.seanpauldailyoffical." + getClass().getSimpleName() + ".PlaylistManager.";
	}

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract ResultLoader.ResultListener createResultListener(AudioItem item);

	String playlistFilename() {
		// Rock gives rock_playlist.json; expandPlaylist() uses the same lowercased name as the
		// playlist id.
		return getClass().getSimpleName().toLowerCase() + "_playlist.json";
	}

	String cacheFilename() {
		return getClass().getSimpleName().toLowerCase() + "_cache.json";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_screen);
		ListView list = findViewById(R.id.track_list);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
		registerForContextMenu(list);
		// The receiver is registered before the load is started, so an early answer is not lost.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(playlistFilename()));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Pairs with the bindService in onCreate; unbinding a connection that was never bound
		// throws.
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** No saved playlist: start one with this screen's id and name and fill it from the arrays. */
	private void expandPlaylist() {
		setPlaylist(new Playlist(getClass().getSimpleName().toLowerCase(), getTitle().toString()));
		// FILENAME is the same file that onCreate asks the manager to load.
		startService(new Intent(prefix + "action.EXPAND", null, this, manager)
				.putExtra(EXTRA + "FILES_RES_ID", filesResId)
				.putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId)
				.putExtra(EXTRA + "FILENAME", playlistFilename())
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showTracks(Playlist playlist) {
		// A null playlist leaves the list empty.
		tracks.clear();
		adapter.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
			for (AudioItem item : playlist.tracks) {
				adapter.add(item.title);
			}
		}
	}

	void play(AudioItem item) {
		// The cache file name lets the player use this screen's downloaded copy of the url when it
		// has one.
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioService.EXTRA_URL, item.url)
				.putExtra(AudioService.EXTRA_CACHE_FILENAME, cacheFilename()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		// Download and delete need the bound cache service, so they are left out of the menu until
		// it connects.
		if (cacheService != null) {
			menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
			menu.add(0, MENU_DELETE, 0, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu position indexes tracks, which showTracks keeps in step with the adapter.
		AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
			case MENU_TRACK_INFO:
				requestTrackInfo(item);
				return true;
			case MENU_DOWNLOAD:
				// Returns false when unbound or when the service declines, without passing the
				// item on to super.
				return cacheService != null && cacheService.downloadFile(item.url);
			case MENU_DELETE:
				return cacheService != null && cacheService.deleteItem(item.url);
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/** Shows dialog 3 and opens the track's url; the screen's listener takes the result. */
	void requestTrackInfo(AudioItem item) {
		showDialog(DIALOG_PROGRESS);
		new ResultLoader(item.url, createResultListener(item)).start();
	}

	/** Tags to read: the callback gets them; a stream or a failure runs on the UI thread. */
	void onLoadResult(LoadResult result, TrackInfoCallback withTags, Runnable stream, Runnable failure) {
		// Three outcomes: a url that could not be opened runs failure, a stream runs stream, and
		// anything else has its tags read from the url it ended at. runOnUiThread lets the two
		// Runnables touch views whichever thread calls this.
		if (!result.opened) {
			runOnUiThread(failure);
		} else if (result.stream) {
			runOnUiThread(stream);
		} else {
			TrackInfo.read(result.url, withTags);
		}
	}

	/** The text of dialog 2: the info fields that hold something, one a line. */
	void setTrackInfoText(String... fields) {
		List<String> lines = new ArrayList<>();
		for (String field : fields) {
			// Empty and null fields are skipped: ("Song", "", null, "Album") gives "Song\nAlbum".
			if (!TextUtils.isEmpty(field)) {
				lines.add(field);
			}
		}
		trackInfoText = TextUtils.join("\n", lines);
	}

	void clearTrackInfoText() {
		trackInfoText = "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is a progress dialog; dialog 2 takes trackInfoText as it stands when the dialog
		// is built.
		if (id == DIALOG_PROGRESS) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
