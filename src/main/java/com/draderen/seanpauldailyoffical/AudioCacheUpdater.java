/*
 * Marks one track as downloaded in an audio cache and saves that cache to its file, answering by
 * local broadcast. When a cache is registered under the file name, that in-memory object is
 * edited, so its readers see the change. Otherwise the cache is read from the file or started
 * empty.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME (in memory
 * when it is registered) and writes that cache file: SAVED, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	static final String ACTION_SET_DOWNLOADED = "com.exampledev.seanpauldailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		try {
			// Editing the registered object, not a fresh copy, keeps the in-memory cache and the
			// file in step.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty cache, which the write below then creates;
					// any other read error ends in ERROR.
					cache = new AudioCacheMap(null);
				}
			}
			cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(this, filename);
			broadcast("SAVED", intent);
		} catch (IOException e) {
			broadcast("ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
