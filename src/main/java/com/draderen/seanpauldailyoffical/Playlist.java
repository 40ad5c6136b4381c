/*
 * Holds a playlist's data and its two builders. PlaylistLoader turns a JSON file in the app's
 * private storage into a Playlist and writes one back in the same shape, so a saved file loads
 * again with the same fields. PlaylistExpander makes one AudioItem per entry of the files array
 * and fills missing titles, descriptions or types with empty strings. Each builder carries a
 * volatile state that another thread can read, and each checks for a cancel between tracks.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it as a file in the app's private files;
 * PlaylistExpander builds it from the string arrays of the resources.
 */
public class Playlist {
	public final String id;
	public final String name;
	/**
	 * Optional: null when the file has no such key, and left out of the file on save.
	 */
	public String author;
	public String artwork;
	public String description;
	public String category;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads (load) or writes (save) one playlist file. The state is volatile so that another
	 * thread can cancel a running load by setting it to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * Public so another thread can set CANCELLED; load checks it before starting and before
		 * each track.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written (ms). */
		public long timestamp;
		/**
		 * Null until a load finishes, unless it was given to the constructor; save needs it set.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() { return state == LoaderState.PENDING; }
		public boolean isRunning() { return state == LoaderState.RUNNING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasFailed() { return state == LoaderState.FAILED; }

		/**
		 * Throws FileNotFoundException when the file is missing. A file that does not parse ends in
		 * FAILED; a cancel between tracks ends in CANCELLED with no playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts never reads the file.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			// Read errors, a missing file included, propagate from here before any parsing.
			final String text = readText(context, filename);
			try {
				JSONObject json = new JSONObject(text);
				Playlist read = new Playlist(json.getString("id"), json.getString("name"));
				// optString with a null default gives null for a missing key, which matches putOpt
				// writing nothing for null.
				read.author = json.optString("author", null);
				read.artwork = json.optString("artwork", null);
				read.description = json.optString("description", null);
				read.category = json.optString("category", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("title", null),
							track.optString("description", null), track.optString("url", null),
							track.optString("type", null)));
				}
				// A file without a timestamp throws here and ends FAILED, even after all tracks
				// were read.
				timestamp = json.getLong("timestamp");
				// The playlist is published only when complete, so a cancelled or failed load
				// leaves the earlier value.
				playlist = read;
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/** The whole of a file in the app's private files; FileNotFoundException when missing. */
		static String readText(Context context, String filename) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// The bytes are decoded only once all are read, so a multi-byte character split
				// across two reads stays whole.
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			}
			return bytes.toString("UTF-8");
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the time of writing and the playlist.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// The optional fields go through putOpt and are left out when null.
				JSONObject json = new JSONObject()
						.put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id)
						.put("name", playlist.name)
						.putOpt("author", playlist.author)
						.putOpt("artwork", playlist.artwork)
						.putOpt("description", playlist.description)
						.putOpt("category", playlist.category);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().putOpt("title", item.title)
							.putOpt("description", item.description)
							.putOpt("url", item.url).putOpt("type", item.type));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// The JSON failure is rethrown as IOException, so callers handle it like a write
				// error.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with one track per entry of the files array. cancel() stops it between
	 * tracks.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		private final String id;
		private final String name;
		public String author;
		public String artwork;
		public String description;
		public String category;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * The files array sets the track count, and the other arrays may be shorter. Files {a, b,
		 * c} with titles {x, y} gives a third track titled "".
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel() from another thread stops the loop.
				if (isCancelled()) {
					return this;
				}
				tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
						entry(trackTypes, i)));
			}
			state = State.FINISHED;
			return this;
		}

		private static String entry(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		/**
		 * Copies what has been collected so far, so building before expand finishes or after a
		 * cancel yields a partial track list.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(id, name);
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.category = category;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() { state = State.CANCELLED; }
		public boolean isCancelled() { return state == State.CANCELLED; }
		public boolean isRunning() { return state == State.RUNNING; }
		public boolean isPending() { return state == State.PENDING; }
	}
}
