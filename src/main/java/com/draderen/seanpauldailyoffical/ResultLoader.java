/*
 * Probes a track url on its own thread and reports back through ResultListener. An HTTP code of
 * 400 or above, or a text content type, yields a failed LoadResult. Anything else yields a
 * successful one that carries the final url after redirects and whether the length was unknown.
 * Exceptions while opening become CANNOT_OPEN statuses, and every path ends with exactly one
 * onResult call.
 */
package com.draderen.seanpauldailyoffical;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a track's url on a worker thread, following redirects, and reads its content type and
 * length. Failures go to onStatus (CANNOT_OPEN, or NOT_AUDIO for an error answer or a text page);
 * onResult always follows.
 */
public class ResultLoader extends Thread {
	public interface ResultListener {
		void onResult(LoadResult result);

		void onStatus(String message, int code);
	}

	static final int CANNOT_OPEN = -1;
	static final int NOT_AUDIO = -3;

	private final String url;
	private final ResultListener listener;

	public ResultLoader(String url, ResultListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Starts as a failure for the requested url, so every early exit and exception path still
		// hands the listener a result.
		LoadResult result = new LoadResult(false, url, false);
		try {
			URLConnection connection = new URL(url).openConnection();
			try {
				connection.connect();
				String type = connection.getContentType();
				if (connection instanceof HttpURLConnection) {
					int code = ((HttpURLConnection) connection).getResponseCode();
					if (code >= 400) {
						// This branch calls onResult itself because the return skips the final
						// call; the result is still the failure built above.
						listener.onStatus(url + ": HTTP " + code, NOT_AUDIO);
						listener.onResult(result);
						return;
					}
				}
				if (type != null && type.startsWith("text/")) {
					listener.onStatus(url + ": " + type, NOT_AUDIO);
				} else {
					// connection.getURL() gives the address reached after any redirects; a
					// negative content length, meaning none was sent, sets the third flag.
					result = new LoadResult(true, connection.getURL().toString(),
							connection.getContentLengthLong() < 0);
				}
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		} catch (IOException | RuntimeException e) {
			listener.onStatus(url + ": " + e.getMessage(), CANNOT_OPEN);
		}
		listener.onResult(result);
	}
}
