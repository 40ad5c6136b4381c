/*
 * Started service that plays one track at a time with MediaPlayer. A PLAY request picks a url and
 * swaps in the cached file path when the named cache marks it downloaded and the file still
 * exists. It then prepares a fresh player asynchronously. STOP releases the player and stops the
 * service. The fallback playlist is static and is set through onPlaylistLoaded and
 * onPlaylistExpanded.
 */
package com.draderen.seanpauldailyoffical;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The player. ACTION_PLAY plays the track url in EXTRA_URL (or, without one, the first track of
 * the playlist the playlist managers last told it about), from its cached path when the audio cache
 * named by EXTRA_CACHE_FILENAME holds it downloaded; ACTION_STOP stops it.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.draderen.seanpauldailyoffical.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.draderen.seanpauldailyoffical.AudioService.action.STOP";
	static final String EXTRA_URL = "com.draderen.seanpauldailyoffical.AudioService.extra.URL";
	static final String EXTRA_CACHE_FILENAME = "com.draderen.seanpauldailyoffical.AudioService.extra.CACHE_FILENAME";

	/**
	 * Static and volatile because it is set from outside any service instance and read on the main
	 * thread.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			String url = intent.getStringExtra(EXTRA_URL);
			// Read once so the null check, isEmpty and get(0) all see the same playlist.
			Playlist current = playlist;
			if (url == null && current != null && !current.tracks.isEmpty()) {
				url = current.tracks.get(0).url;
			}
			AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(EXTRA_CACHE_FILENAME));
			// Both checks are needed: a downloaded flag whose file has since been removed falls
			// back to streaming the url.
			if (url != null && cache != null && cache.isDownloaded(url) && new File(cache.getPath(url)).exists()) {
				url = cache.getPath(url);
			}
			if (url != null) {
				play(url);
			}
		} else if (ACTION_STOP.equals(action)) {
			release();
			stopSelf();
		}
		// The service is not restarted after being killed; a null intent is still handled above.
		return START_NOT_STICKY;
	}

	private void play(String url) {
		// Only one player exists at a time; a new play stops the old track first.
		release();
		player = new MediaPlayer();
		// Playback starts only once the asynchronous prepare below has finished.
		player.setOnPreparedListener(MediaPlayer::start);
		player.setOnErrorListener((mp, what, extra) -> {
			release();
			// Returning true marks the error as handled, so no completion callback follows.
			return true;
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w("AudioService", "cannot play " + url, e);
			release();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: clients reach the player only through start intents.
		return null;
	}
}
