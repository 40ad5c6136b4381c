/*
 * Saves the audio cache already held in memory under a file name back to that file, on the
 * IntentService worker thread, and answers by local broadcast.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that cache file: SAVED, or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		try {
			if (cache == null) {
				// A name with no registered cache goes through the same ERROR path as a failed
				// write, with this text as ERROR_MESSAGE.
				throw new IOException("no cache registered under " + filename);
			}
			cache.write(this, filename);
			broadcast("SAVED", intent);
		} catch (IOException e) {
			broadcast("ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
