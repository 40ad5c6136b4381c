/*
 * Mutable cache entry for one uri, shared between threads.
 */
package com.draderen.seanpauldailyoffical;

/**
 * One uri of the audio cache: where its file is, its status, whether it is downloaded, and the
 * download's progress in percent.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String uri;
	/**
	 * The fields are volatile, so a write on one thread is seen on others. Each field changes on
	 * its own, so a reader can see a new status next to an old path.
	 */
	public volatile String path = "";
	public volatile Status status = Status.READY;
	public volatile boolean downloaded;
	public volatile int progress;

	public CacheItem(String uri) {
		this.uri = uri;
	}

	/** The item of a uri that is not in the cache. */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
