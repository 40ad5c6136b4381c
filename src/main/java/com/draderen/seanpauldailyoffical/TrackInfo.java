/*
 * Holds five text tags of a track and reads them off the main thread. read(url, callback) starts a
 * thread that calls the private read, then posts its result through a main-looper Handler so the
 * callback runs on the main thread. The private read returns null when the retriever throws or
 * when every tag is missing, and it always releases the retriever.
 */
package com.draderen.seanpauldailyoffical;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A track's tags, read with MediaMetadataRetriever on a worker thread.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;

	/** Reads the tags of url and hands them, or null, to the callback on the main thread. */
	static void read(final String url, final TrackInfoCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final TrackInfo info = read(url);
			main.post(() -> callback.onTrackInfo(info));
		}).start();
	}

	private static TrackInfo read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Urls starting with http go through the header-map overload with an empty map;
			// anything else, such as a file path, uses the single-argument form.
			if (url.startsWith("http")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A track with no tags at all is treated like an unreadable one, so callers only need
			// to check for null.
			boolean none = info.title == null && info.artist == null && info.album == null
					&& info.genre == null && info.year == null;
			return none ? null : info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}
}
