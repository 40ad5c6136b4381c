/*
 * Keeps per-uri download state (path, status, progress, downloaded flag) in a concurrent map.
 * Setters create an entry on first write, while reads for unknown uris get CacheItem.empty(). Only
 * setStatus notifies a listener. read and write convert the whole map to and from a JSON array of
 * objects. merge folds a second map into this one and deletes the other file when both hold
 * downloads of the same uri.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache in memory: one CacheItem per uri. It is written to and read from a cache file
 * in the app's private files; the downloaded files lie in getDirectory().
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * setStatus tells it about real status changes; when null, no one is told.
	 */
	CacheStatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Get-or-create used by the setters, so the first write for a uri makes its entry; getItem, by
	 * contrast, never adds one.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Takes the other cache's entries. Where both hold a download of a uri in different files, the
	 * other's file is deleted and reported to the delete listener.
	 */
	void merge(AudioCacheMap other) {
		for (CacheItem theirs : other.items.values()) {
			CacheItem mine = items.get(theirs.uri);
			if (mine == null || (theirs.downloaded && !mine.downloaded)) {
				items.put(theirs.uri, theirs);
			} else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
				boolean deleted = new File(theirs.path).delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(theirs.uri, theirs.path, deleted);
				}
			}
		}
	}

	CacheItem getItem(String uri) {
		// A null or unknown uri gives CacheItem.empty() instead of null, so the getters below can
		// read its fields directly.
		CacheItem item = uri == null ? null : items.get(uri);
		return item == null ? CacheItem.empty() : item;
	}

	CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = item(uri);
		// The listener fires only on a change; setting the same status twice reports once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	void setProgress(String uri, int percent) {
		item(uri).progress = percent;
	}

	void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	boolean isCached(String uri) {
		return uri != null && items.containsKey(uri);
	}

	String getPath(String uri) {
		return getItem(uri).path;
	}

	void setPath(String uri, String path) {
		item(uri).path = path;
	}

	/** A new file in getDirectory() for the uri, keeping its extension. */
	String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Characters other than letters, digits and dots are stripped, so "song.mp3?x=1" yields
		// ".mp3x1".
		String extension = dot > 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
	}

	/** The app's cache folder (Android points java.io.tmpdir there) holds the downloads. */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	/** Reads a cache file; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		String text = Playlist.PlaylistLoader.readText(context, filename);
		AudioCacheMap cache = new AudioCacheMap(null);
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// item() reuses an existing entry, so a uri listed twice keeps the values of its
				// last object.
				CacheItem item = cache.item(json.getString("uri"));
				item.path = json.getString("path");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.downloaded = json.getBoolean("downloaded");
				item.progress = json.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(filename + " is not a cache file", e);
		}
		return cache;
	}

	void write(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : items.values()) {
				array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
						.put("status", item.status.name()).put("downloaded", item.downloaded)
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier file of that name, and try-with-resources closes the
		// stream even if the write throws.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
