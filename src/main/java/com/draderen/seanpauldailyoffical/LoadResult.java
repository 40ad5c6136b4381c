package com.draderen.seanpauldailyoffical;

/**
 * What ResultLoader found behind a track's url: whether it could be opened, the url it ended at,
 * its content type, and whether it is a live stream (no length), which has no tags to read.
 */
public class LoadResult {
	public final boolean opened;
	public final String url;
	public final String contentType;
	public final boolean stream;

	public LoadResult(boolean opened, String url, String contentType, boolean stream) {
		this.opened = opened;
		this.url = url;
		this.contentType = contentType;
		this.stream = stream;
	}
}
