/*
 * IntentService that downloads one url at a time to a local file and reports each step as a local
 * broadcast carrying the request's extras. Cancels bypass the queue: onStartCommand records them
 * in a static map as they arrive. The worker checks that map before it starts and after each chunk
 * it reads. Data goes to a .part file and is renamed into place only once complete.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, answering with DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops a queued or running
 * download of its uri that was requested before it.
 */
public class FileDownloader extends AudioCacheWorker {
	static final String ACTION_CANCEL = "com.exampledev.seanpauldailyoffical.FileDownloader.action.CANCEL";

	/** Uri to the time its cancel was asked for; the cancel is handled on the main thread. */
	private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the queue, so a cancel is
		// recorded at once even while another download runs.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
					intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(Intent request) {
		Long cancelled = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A cancel stops requests made at or before it. A request stamped 1000 is stopped by a
		// cancel stamped 1500 but not by one stamped 900. A request without a TIMESTAMP counts as
		// 0, so any recorded cancel of its uri stops it.
		return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// super.onStartCommand queues the cancel intent too; its work is already done, so it is
		// dropped here.
		if (request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(toPath);
		// Writing to this .part file first means an interrupted download never appears at TO_PATH.
		File part = new File(toPath + ".part");
		if (isCancelled(request)) {
			broadcast("CANCELLED", request);
			return;
		}
		broadcast("DOWNLOADING", request);
		// An existing file counts as downloaded unless OVERWRITE is set; DOWNLOADING has still
		// been sent first.
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast("DOWNLOADED", request);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Answers of 400 and above become ERROR with the status line as the message, e.g.
			// "HTTP 404 Not Found".
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off before the check: "audio/mpeg; charset=x" is compared as
			// "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("unacceptable content type " + type);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Checked once per chunk of up to 16384 bytes, so a cancel takes effect at the
					// next read.
					if (isCancelled(request)) {
						out.close();
						part.delete();
						broadcast("CANCELLED", request);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// A copy of the request carries the progress extras, so they don't pile up on
					// the request used for the final broadcast.
					broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			if (!part.renameTo(file)) {
				throw new IOException("cannot write " + toPath);
			}
			broadcast("DOWNLOADED", request);
		} catch (IOException | RuntimeException e) {
			part.delete();
			broadcast("ERROR", request.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
