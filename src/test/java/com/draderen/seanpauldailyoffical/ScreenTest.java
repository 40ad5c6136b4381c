/*
 * Runs one suite against six AudioScreen activities, each built with Robolectric and waited on
 * until its track list fills. The tests check listing from expanded resources and then from a
 * saved playlist file, download and delete through a bound AudioCacheService, and tap-to-play
 * starting AudioService. They also check the track info dialog or error toast. Private fields of
 * each screen are found by type and name suffix, not by exact name.
 */
package com.draderen.seanpauldailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The six screens, one set of tests: their own static methods and fields run through them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
				{Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
	}

	private final Class<? extends AudioScreen> screenClass;
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioScreen screen;
	private ListView list;
	private String base;

	public ScreenTest(Class<? extends AudioScreen> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		Services.resetBroadcasts();
		// Clears the playlist through a throwaway instance before any activity is built for the
		// test.
		screenClass.getConstructor().newInstance().setPlaylist(null);
		base = TestServer.base();
	}

	private ActivityController<? extends AudioScreen> open() {
		ActivityController<? extends AudioScreen> controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		list = screen.findViewById(R.id.track_list);
		Services.runUntil(() -> list.getCount() > 0);
		return controller;
	}

	private Field field(Class<?> type) {
		for (Field field : screenClass.getDeclaredFields()) {
			// Picks the first boolean field, or the first field of the asked type whose name ends
			// in Message. The boolean is read as the info-shown flag and the String as the last
			// error message.
			if (field.getType() == type && (type == boolean.class || field.getName().endsWith("Message"))) {
				return field;
			}
		}
		throw new AssertionError(type);
	}

	private void savePlaylist(String... urls) throws Exception {
		Playlist playlist = new Playlist("saved", "Saved");
		for (String url : urls) {
			playlist.tracks.add(new AudioItem("Saved " + url, "From the file", base + url, "audio/mpeg"));
		}
		// The file goes where the screen's playlistFilename points, so opening the screen loads
		// these tracks instead of expanding resources.
		new Playlist.PlaylistLoader(playlist).save(app, screenClass.getConstructor().newInstance().playlistFilename());
	}

	@Test
	public void listsTracksExpandedThenLoaded() throws Exception {
		// Built from the screen's simple name, which equals the manager's class name with
		// _PlaylistManager removed.
		String prefix = "com.example.seanpauldailyoffical." + screenClass.getSimpleName() + ".PlaylistManager.";
		Services.Recorder saved = new Services.Recorder(prefix + "broadcast.PLAYLIST_SAVED");
		ActivityController<? extends AudioScreen> first = open();
		assertEquals(3, list.getCount());
		// Titles are found by a resource name built from the lowercased class name, for example
		// audio472452_titles for Audio472452.
		String[] titles = app.getResources().getStringArray(screen.getResources().getIdentifier(
				screenClass.getSimpleName().toLowerCase() + "_titles", "array", app.getPackageName()));
		assertEquals(titles[1], list.getItemAtPosition(1));
		// Waiting for the save keeps a late save of the expanded playlist from overwriting the
		// file that savePlaylist writes next.
		saved.await(prefix + "broadcast.PLAYLIST_SAVED");
		first.destroy();

		savePlaylist("a.mp3");
		open();
		assertEquals(1, list.getCount());
		assertEquals("Saved a.mp3", list.getItemAtPosition(0));
	}

	@Test
	public void downloadAndDeleteReachCache() throws Exception {
		AudioCacheService cache = Services.bindCache();
		savePlaylist("song.mp3");
		open();
		// The screen must bind to the same cache service instance the test bound first.
		assertSame(cache, screen.cacheService);
		assertNotNull(AudioCacheService.getCache(screen.cacheFilename()));
		String url = base + "song.mp3";
		select(AudioScreen.MENU_DOWNLOAD, 0);
		Services.runUntil(() -> cache.isDownloaded(url));
		String path = cache.getCachedPath(url);
		assertTrue(new File(path).exists());

		select(AudioScreen.MENU_DELETE, 0);
		Services.await(() -> !cache.isDownloaded(url));
		assertFalse(new File(path).exists());
	}

	@Test
	public void tapPlaysTrack() {
		open();
		shadowOf(app).clearStartedServices();
		// Position 2 is the third track, and the started intent must carry its url.
		list.performItemClick(null, 2, 2);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		assertEquals(screen.tracks.get(2).url, play.getStringExtra(AudioService.EXTRA_URL));
	}

	private void selectInfo(int position) throws Exception {
		// The shown flag is reset before each request, so awaitTrackInfo waits for this track's
		// dialog and not the previous one.
		field(boolean.class).setBoolean(screen, false);
		select(AudioScreen.MENU_TRACK_INFO, position);
	}

	private void select(int menuItem, int position) {
		screen.onContextItemSelected(new RoboMenuItem(menuItem) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Supplies the list position as menu info, the way a long press on a row would.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	private String awaitTrackInfo() {
		Field shown = field(boolean.class);
		Services.await(() -> {
			try {
				return shown.getBoolean(screen);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsTrackInfo() throws Exception {
		// Four tracks: tagged.mp3 and live both lead to a dialog, while missing and page end in
		// the unable_to_get_track_info toast.
		savePlaylist("tagged.mp3", "live", "missing", "page");
		open();
		// Tags are registered only for tagged.mp3, so the dialog for live must appear without
		// them.
		ShadowMediaMetadataRetriever.addMetadata(base + "tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(base + "tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");

		selectInfo(0);
		String tagged = awaitTrackInfo();
		assertTrue(tagged, tagged.contains("Tag Album"));
		// The dialog may show either the url or the title, so either one is accepted.
		assertTrue(tagged, tagged.contains(base + "tagged.mp3") || tagged.contains("Saved tagged.mp3"));

		selectInfo(1);
		String stream = awaitTrackInfo();
		assertFalse(stream, stream.contains("Tag Album"));
		assertTrue(stream, stream.contains(base + "live") || stream.contains("Saved live"));

		for (int position : new int[] {2, 3}) {
			ShadowToast.reset();
			selectInfo(position);
			Services.await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// For a failed read, the screen keeps an error message that begins with that track's
			// url.
			assertTrue(((String) field(String.class).get(screen)).startsWith(screen.tracks.get(position).url));
		}
	}
}
