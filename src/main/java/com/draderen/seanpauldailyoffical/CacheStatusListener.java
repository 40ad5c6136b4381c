/*
 * Callback for status changes of cache items, keyed by uri.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Told of each change of an item's status in the audio cache.
 */
public interface CacheStatusListener {
	void onStatusChanged(String uri, CacheItem.Status status);
}
