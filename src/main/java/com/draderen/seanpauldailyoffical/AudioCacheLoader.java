/*
 * Background worker that loads a saved cache file into AudioCacheService. It reports the outcome
 * with a broadcast that reuses the request intent, so the caller's extras travel back with it.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers it with AudioCacheService: LOADED, FILE_NOT_FOUND
 * or ERROR, each carrying the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			broadcast("LOADED", intent);
		} catch (FileNotFoundException e) {
			broadcast("FILE_NOT_FOUND", intent);
		} catch (IOException e) {
			broadcast("ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
