/*
 * Drives AudioService under Robolectric, with playback prepared from ShadowMediaPlayer media info.
 * Each test registers a data source, starts the service with ACTION_PLAY and checks isPlaying once
 * queued work has run. The three tests cover an explicit url, a null url that falls back to the
 * first track of the playlist handed to onPlaylistLoaded, and a url resolved through a registered
 * cache to a local file.
 */
package com.draderen.seanpauldailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static void addMedia(String url) {
		// Registers 60000 ms of media with no preparation delay. A source not registered here is
		// unknown to the shadow player, so each test registers exactly what the service should
		// open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private Intent play(String url) {
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		// A null url leaves EXTRA_URL absent, which is how the second test reaches the playlist
		// fallback.
		return url == null ? intent : intent.putExtra(AudioService.EXTRA_URL, url);
	}

	@Test
	public void playsUrlAndStops() {
		addMedia("https://a.test/one.mp3");
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, play("https://a.test/one.mp3")).create().startCommand(0, 1);
		Services.idle();
		assertTrue(controller.get().isPlaying());

		controller.withIntent(new Intent(AudioService.ACTION_STOP, null, app, AudioService.class)).startCommand(0, 2);
		assertFalse(controller.get().isPlaying());
		// ACTION_STOP must both stop playback and end the service through stopSelf.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void playsFirstTrackOfToldPlaylistWithoutUrl() {
		Playlist playlist = new Playlist("p", "P");
		playlist.tracks.add(new AudioItem("T", "D", "https://a.test/first.mp3", "audio/mpeg"));
		AudioService.onPlaylistLoaded(playlist);
		addMedia("https://a.test/first.mp3");
		AudioService service = Services.start(AudioService.class, play(null));
		Services.idle();
		assertTrue(service.isPlaying());
	}

	@Test
	public void playsDownloadedTrackFromCachedPath() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath("https://a.test/cached.mp3", file.getAbsolutePath());
		cache.setDownloaded("https://a.test/cached.mp3", true);
		AudioCacheService.registerCache("c.json", cache);
		// The media is registered under the local path, not the url. Playback therefore succeeds
		// only if the service resolves the url through the cache named by EXTRA_CACHE_FILENAME.
		addMedia(file.getAbsolutePath());
		AudioService service = Services.start(AudioService.class,
				play("https://a.test/cached.mp3").putExtra(AudioService.EXTRA_CACHE_FILENAME, "c.json"));
		Services.idle();
		assertTrue(service.isPlaying());
		file.delete();
	}
}
