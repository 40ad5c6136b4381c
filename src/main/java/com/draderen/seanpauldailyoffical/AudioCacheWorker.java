/*
 * Base for the cache's IntentServices. They handle requests one at a time on a worker thread and
 * answer with a local broadcast. The broadcast's action is built from the subclass's simple name
 * and a result word, and it carries the request's extras.
 */
package com.draderen.seanpauldailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's worker services share: they answer AudioCacheService with local broadcasts
 * named after the service, carrying the extras of the request they answer; those started with
 * startForegroundService show themselves on the "audio_cache" channel.
 */
abstract class AudioCacheWorker extends IntentService {
	static final String EXTRA = "com.exampledev.seanpauldailyoffical.extra.";
	private static final int NOTIFICATION_ID = 2;

	private final boolean foreground;

	/** A foreground worker is started with startForegroundService. */
	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon after, so
		// foreground workers do it as they are created.
		if (foreground) {
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(getString(R.string.status_saving_cache)).build());
		}
	}

	void broadcast(String result, Intent request) {
		// AudioCacheSaver answering SAVED sends
		// com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.SAVED.
		Intent intent = new Intent("com.exampledev.seanpauldailyoffical." + getClass().getSimpleName() + ".broadcast." + result);
		// A receiver's filter must list CATEGORY_DEFAULT too, since a filter matches only when it
		// holds every category of the intent.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
