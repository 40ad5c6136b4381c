/*
 * AsyncTask that deletes one file off the main thread and gives the listener the outcome on the
 * main thread.
 */
package com.draderen.seanpauldailyoffical;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path in the background and tells the listener whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used.
		File file = new File(paths[0]);
		// True if the delete worked or the path was already gone, so a missing file counts as
		// success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
