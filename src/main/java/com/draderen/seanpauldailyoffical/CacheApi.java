/*
 * Operations of the audio cache, all keyed by a track's uri string. AudioScreen reaches them
 * through the bound AudioCacheService and calls downloadFile and deleteItem.
 */
package com.draderen.seanpauldailyoffical;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients (AudioCacheService implements it).
 */
public interface CacheApi {
	void setProgress(String uri, int percent);

	void setStatus(String uri, CacheItem.Status status);

	void setDownloaded(String uri, boolean flag);

	boolean download(String uri, boolean overwrite, boolean playAfter, PendingIntent pendingIntent);

	void preload(String filename);

	boolean downloadFile(String uri);

	void cancelDownload(String uri);

	boolean deleteItem(String uri);

	CacheItem getItem(String uri);

	boolean isDownloaded(String uri);

	boolean isCached(String uri);

	String getCachedPath(String uri);
}
