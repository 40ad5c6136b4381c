/*
 * Exercises AudioCacheService directly and through start intents, with TestServer serving
 * downloads and a Services.Recorder collecting the cache broadcasts. Each test waits for a
 * broadcast identified by its action and a string extra. It then checks the service's items, the
 * files on disk and the JSON cache maps read back with AudioCacheMap.read. The tests cover
 * downloads, repeats, deletion, cancellation, HTTP and content-type failures, switching and
 * preloading caches, and the save and load actions.
 */
package com.draderen.seanpauldailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;

/** AudioCacheService with its downloader, saver, loader and updater, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	/**
	 * Prefixes for extra keys and for broadcast and action names; they must equal the strings the
	 * service uses, or no recorded broadcast would match.
	 */
	private static final String EXTRA = "com.exampledev.seanpauldailyoffical.extra.";
	private static final String CACHE = "com.exampledev.seanpauldailyoffical.AudioCache.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private Services.Recorder events;
	private String base;

	@Before
	public void setUp() throws Exception {
		Services.resetBroadcasts();
		// the registered caches are static: the last test's would outlive it
		Field caches = AudioCacheService.class.getDeclaredField("cacheMap");
		caches.setAccessible(true);
		caches.set(null, null);
		base = TestServer.base();
		events = new Services.Recorder(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.LOADED",
				CACHE + "broadcast.SAVED");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private Intent event(String action, String extra, String value) {
		// Waits for a broadcast of the given action whose extra equals value. It then returns the
		// earliest recorded intent carrying that extra value, chosen by the extra alone.
		Services.runUntil(() -> events.received.stream().anyMatch(intent -> intent.getAction().equals(CACHE + "broadcast." + action)
				&& value.equals(intent.getStringExtra(EXTRA + extra))));
		return events.received.stream().filter(intent -> value.equals(intent.getStringExtra(EXTRA + extra))).findFirst().get();
	}

	/**
	 * Writes a cache map file with one entry marked downloaded; the stored path is built from the
	 * filename, and callers check only the downloaded mark.
	 */
	private void writeCache(String filename, String downloadedUri) throws Exception {
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(downloadedUri, "/music/" + filename);
		cache.setDownloaded(downloadedUri, true);
		cache.write(app, filename);
	}

	@Test
	public void downloadsCachesAndDeletes() throws Exception {
		service.switchTo("main.json");
		String uri = base + "song.mp3";
		// The server answers song.mp3 with 4 bytes, the length checked against the cached file
		// below.
		assertTrue(service.downloadFile(uri));
		event("DOWNLOADED", "FROM_URI", uri);
		// Finishing a download also saves the active cache, main.json, so the map on disk already
		// marks the uri as downloaded.
		event("SAVED", "FILENAME", "main.json");
		String path = service.getCachedPath(uri);
		assertEquals(4, new File(path).length());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertTrue(AudioCacheMap.read(app, "main.json").isDownloaded(uri));

		// Asking again for a downloaded uri still returns true, but it broadcasts ALREADY_IN_CACHE
		// with the existing path in TO_PATH instead of fetching again.
		assertTrue(service.downloadFile(uri));
		assertEquals(path, event("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
		// a request that queues nothing leaves no notification, and the next download is saved
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		String other = base + "other.mp3";
		// Clearing keeps the earlier SAVED broadcast for main.json from satisfying the next wait.
		events.received.clear();
		assertTrue(service.downloadFile(other));
		event("DOWNLOADED", "FROM_URI", other);
		event("SAVED", "FILENAME", "main.json");
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		AudioCacheMap saved = AudioCacheMap.read(app, "main.json");
		assertTrue(saved.isDownloaded(uri) && saved.isDownloaded(other));

		assertTrue(service.deleteItem(uri));
		event("DELETED", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void cancelStopsRunningDownload() {
		String uri = base + "slow.mp3";
		// hold and release bracket the stretch in which the download must still be running, so
		// progress can be seen and the cancel lands mid-transfer.
		TestServer.hold();
		service.downloadFile(uri);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Services.runUntil(() -> {
			Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals(4, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(8, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		service.cancelDownload(uri);
		// The cancel is processed before the held response is released, so the download stops
		// partway and neither the target file nor its .part file may remain.
		Services.runStarted();
		TestServer.release();
		Services.runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getCachedPath(uri)).exists());
		assertFalse(new File(service.getCachedPath(uri) + ".part").exists());
	}

	@Test
	public void failedDownloadsBroadcastError() {
		// Each case pairs a path the server fails with text the error message must contain: an
		// HTTP 404 code, or the text/html type of a page.
		String[][] cases = {{"missing.mp3", "404"}, {"page.mp3", "text/html"}};
		for (String[] c : cases) {
			String uri = base + c[0];
			service.downloadFile(uri);
			// ERROR broadcasts carry the uri in FILE, not FROM_URI.
			String message = event("ERROR", "FILE", uri).getStringExtra(EXTRA + "ERROR_MESSAGE");
			assertTrue(message, message.contains(c[1]));
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		}
	}

	@Test
	public void switchToSavesOldCacheAndLoadsNew() throws Exception {
		writeCache("b.json", "https://b.test/x.mp3");
		service.switchTo("a.json");
		// setProgress alone puts the uri into a.json's map as cached, with no download run.
		service.setProgress("https://a.test/y.mp3", 50);
		// Switching saves the outgoing map and loads the incoming one, so a.json keeps the
		// progress entry while the service no longer reports it.
		service.switchTo("b.json");
		event("SAVED", "FILENAME", "a.json");
		event("LOADED", "FILENAME", "b.json");
		assertTrue(AudioCacheMap.read(app, "a.json").isCached("https://a.test/y.mp3"));
		assertTrue(service.isDownloaded("https://b.test/x.mp3"));
		assertFalse(service.isCached("https://a.test/y.mp3"));
	}

	@Test
	public void preloadMergesOtherCacheAndDeletesIt() throws Exception {
		writeCache("other.json", "https://o.test/x.mp3");
		service.switchTo("main.json");
		// preload merges another cache file into the active one and then deletes that file.
		service.preload("other.json");
		event("LOADED", "FILENAME", "other.json");
		assertTrue(service.isDownloaded("https://o.test/x.mp3"));
		Services.runUntil(() -> !app.getFileStreamPath("other.json").exists());

		// The first preload deleted other.json, so this one has nothing to merge and must start no
		// service.
		service.preload("other.json");
		Services.idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheIsWrittenToItsFile() throws Exception {
		String uri = base + "slow-other.mp3";
		service.switchTo("a.json");
		TestServer.hold();
		service.downloadFile(uri);
		// The switch comes only after the download has started under a.json, so its completion
		// must still be written to a.json while b.json is active.
		Services.runUntil(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
		service.switchTo("b.json");
		TestServer.release();
		event("DOWNLOADED", "FROM_URI", uri);
		assertTrue(AudioCacheMap.read(app, "a.json").isDownloaded(uri));
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void saveAndLoadCacheActions() throws Exception {
		service.switchTo("main.json");
		service.setProgress("https://m.test/y.mp3", 10);
		// SAVE_CACHE and LOAD_CACHE act on the active cache, main.json, without a filename extra.
		controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 1);
		event("SAVED", "FILENAME", "main.json");
		assertTrue(AudioCacheMap.read(app, "main.json").isCached("https://m.test/y.mp3"));

		// main.json on disk now holds only x, yet y stays cached after loading, so loading merges
		// into the entries in memory rather than replacing them.
		writeCache("main.json", "https://m.test/x.mp3");
		controller.withIntent(new Intent(CACHE + "action.LOAD_CACHE")).startCommand(0, 2);
		event("LOADED", "FILENAME", "main.json");
		assertTrue(service.isDownloaded("https://m.test/x.mp3"));
		assertTrue(service.isCached("https://m.test/y.mp3"));
	}
}
