/*
 * Runs one suite against six IntentService playlist managers. It finds each manager's static
 * accessors by reflection on return type, a name fragment and parameter types, not by exact name.
 * Actions and broadcasts are named from a prefix built from the class name, while extras share one
 * fixed prefix. The tests cover loading, stale, absent and broken files, expanding from
 * string-array resources and saving, saving the current playlist, cancelling, and the status
 * helpers that read shared preferences.
 */
package com.draderen.seanpauldailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The six playlist managers, one set of tests: they share one protocol. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are the same for every manager, unlike actions and broadcasts, which carry each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "com.example.seanpauldailyoffical.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {{Audio471013_PlaylistManager.class},
				{Audio472452_PlaylistManager.class}, {Audio472455_PlaylistManager.class},
				{Audio472457_PlaylistManager.class}, {Audio472459_PlaylistManager.class},
				{Audio472461_PlaylistManager.class}});
	}

	private final Class<? extends IntentService> manager;
	private final String prefix;
	private Application app;
	private Services.Recorder broadcasts;

	public PlaylistManagerTest(Class<? extends IntentService> manager) {
		this.manager = manager;
		// For example, Audio472452_PlaylistManager yields
		// com.example.seanpauldailyoffical.Audio472452.PlaylistManager. as the prefix, and actions
		// and broadcasts append action. or broadcast. to it.
		this.prefix = "com.example.seanpauldailyoffical."
				+ manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Services.resetBroadcasts();
		// The current playlist is held statically by each manager (it is set with a null
		// receiver), so it is cleared before every test.
		setPlaylist(null);
		broadcasts = new Services.Recorder(prefix + "broadcast.PLAYLIST_LOADED",
				prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
				prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/**
	 * Returns the first declared method whose return type, name fragment and exact parameter list
	 * all match, made accessible so private members work; if none matches, the test fails with an
	 * AssertionError.
	 */
	private Method staticMethod(Class<?> returns, String namePart, Class<?>... parameters) {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getReturnType() == returns && method.getName().contains(namePart)
					&& Arrays.equals(method.getParameterTypes(), parameters)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(manager + " has no " + namePart);
	}

	private void setPlaylist(Playlist playlist) throws Exception {
		// Matches the static void method taking one Playlist whose name contains Playlist, which
		// is the setter.
		staticMethod(void.class, "Playlist", Playlist.class).invoke(null, playlist);
	}

	private Playlist getPlaylist() throws Exception {
		return (Playlist) staticMethod(Playlist.class, "Playlist").invoke(null);
	}

	/**
	 * The status and is helpers take a ContextWrapper because they read the stored status from
	 * shared preferences, as statusHelpersReadStoredStatus shows.
	 */
	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) staticMethod(PlaylistStatus.class, "Status", ContextWrapper.class)
				.invoke(null, app);
	}

	private boolean is(String namePart) throws Exception {
		return (Boolean) staticMethod(boolean.class, "is" + namePart, ContextWrapper.class).invoke(null, app);
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, app, manager);
	}

	private Intent expandIntent(String filename) {
		// Every manager is expanded from the audio471013 arrays, so expected titles and counts
		// come from those resources whichever manager runs.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audio471013_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio471013_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist playlist(int tracks) {
		Playlist playlist = new Playlist("daily", "Daily");
		playlist.author = "author";
		for (int i = 0; i < tracks; i++) {
			playlist.tracks.add(new AudioItem("Title " + i, "About " + i, "https://a.test/" + i, "audio/mpeg"));
		}
		return playlist;
	}

	private void write(String filename, String text) throws Exception {
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a saved file back through a fresh PlaylistLoader, so checks see what was written
	 * rather than the manager's playlist in memory.
	 */
	private Playlist readBack(String filename) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, filename);
		return loader.getPlaylist(app);
	}

	@Test
	public void loadsSavedPlaylist() throws Exception {
		new Playlist.PlaylistLoader(playlist(2)).save(app, "list.json");
		// createLoadIntent is looked up by its exact name and signature, unlike the fragment-based
		// helpers.
		Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
				.invoke(null, app, "list.json");
		Services.start(manager, load);

		Intent loaded = broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
		assertEquals("daily", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("Title 1", getPlaylist().tracks.get(1).title);
		assertEquals("author", getPlaylist().author);
		// Loading hands the same Playlist instance to AudioService, so playback sees exactly what
		// the manager loaded.
		assertSame(getPlaylist(), AudioService.getPlaylist());
	}

	@Test
	public void reportsPlaylistsThatCannotBeLoaded() throws Exception {
		// A timestamp 25 hours old, 25 * 60 * 60 * 1000 = 90,000,000 ms back, must be reported as
		// STALE, while a playlist saved just now loads as FRESH.
		long old = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
		write("old.json", "{\"timestamp\":" + old + ",\"id\":\"a\",\"name\":\"A\",\"tracks\":[]}");
		write("broken.json", "not a playlist");
		// Each file yields PLAYLIST_NOT_LOADED with its own STATUS extra: an old timestamp, a name
		// with no file behind it, and text that is not a playlist.
		String[][] cases = {{"old.json", "STALE"}, {"missing.json", "NOT_FOUND"}, {"broken.json", "ERROR_LOADING"}};
		for (String[] c : cases) {
			// Cleared each round so await cannot return the previous case's broadcast.
			broadcasts.received.clear();
			Services.start(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", c[0]));
			Intent notLoaded = broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			assertEquals(c[0], c[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
		}

		Services.start(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// None of the failed loads may leave a current playlist behind.
		assertEquals(null, getPlaylist());
	}

	@Test
	public void expandsFromResourcesAndSaves() throws Exception {
		setPlaylist(new Playlist("daily", "Daily"));
		// The expand intent asks for a save afterwards, so PLAYLIST_EXPANDED and then
		// PLAYLIST_SAVED follow, leaving the status SAVED.
		Services.start(manager, expandIntent("expanded.json"));

		assertEquals("daily", broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("expanded.json", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status());
		String[] files = app.getResources().getStringArray(R.array.audio471013_files);
		Playlist saved = readBack("expanded.json");
		assertEquals(files.length, saved.tracks.size());
		assertEquals(files[2], saved.tracks.get(2).url);
		// Expansion takes the third track's title from the titles array and keeps the playlist's
		// earlier name.
		assertEquals("Audio 1 track 3", saved.tracks.get(2).title);
		assertEquals("Daily", saved.name);
		assertEquals(files.length, AudioService.getPlaylist().tracks.size());
	}

	@Test
	public void expandWithoutPlaylistFails() throws Exception {
		// No current playlist was set, so there is nothing to expand into.
		Services.start(manager, expandIntent("expanded.json"));
		assertEquals("ERROR_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void savesCurrentPlaylist() throws Exception {
		// Saving with no current playlist reports ERROR_SAVING; the same request succeeds once a
		// playlist is set.
		Services.start(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("ERROR_SAVING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

		setPlaylist(playlist(3));
		Services.start(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
		assertEquals("About 2", readBack("saved.json").tracks.get(2).description);
	}

	@Test
	public void cancelStopsLoadAndExpansion() throws Exception {
		// Twenty thousand tracks make the load slow enough for the CANCEL sent right after it to
		// stop it before PLAYLIST_LOADED.
		new Playlist.PlaylistLoader(playlist(20000)).save(app, "big.json");
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager,
				intent("LOAD").putExtra(EXTRA + "FILENAME", "big.json")).create().startCommand(0, 1);
		// CANCEL goes to the same service instance that is handling the load.
		controller.withIntent(intent("CANCEL")).startCommand(0, 2);
		assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(null, broadcasts.find(prefix + "broadcast.PLAYLIST_LOADED"));

		broadcasts.received.clear();
		setPlaylist(new Playlist("daily", "Daily"));
		controller.withIntent(expandIntent("expanded.json")).startCommand(0, 3);
		assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// A cancelled expansion must never reach its save, so the target file is not written.
		assertFalse(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void statusHelpersReadStoredStatus() throws Exception {
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// The preferences name is the prefix without its trailing dot, and the status is stored
		// there as the enum name under STATUS.
		String prefs = prefix.substring(0, prefix.length() - 1);
		// Each row gives a stored status and the expected answers of the Expanding, Load and Sav
		// helpers. EXPANDING counts as all three, LOADING only as loading, SAVING only as saving,
		// and SAVED as none.
		String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
				{"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
		for (String[] c : cases) {
			app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
			assertEquals(PlaylistStatus.valueOf(c[0]), status());
			assertEquals(c[0], Boolean.parseBoolean(c[1]), is("Expanding"));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), is("Load"));
			assertEquals(c[0], Boolean.parseBoolean(c[3]), is("Sav"));
		}
	}
}
