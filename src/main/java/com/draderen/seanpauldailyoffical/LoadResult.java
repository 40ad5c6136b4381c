/*
 * Immutable result of opening a track url; AudioScreen.onLoadResult chooses failure, stream or tag
 * reading from its fields.
 */
package com.draderen.seanpauldailyoffical;

/**
 * What ResultLoader found behind a track's url: whether it could be opened, the url it ended at,
 * and whether it is a live stream (no length), which has no tags to read.
 */
public class LoadResult {
	public final boolean opened;
	public final String url;
	public final boolean stream;

	public LoadResult(boolean opened, String url, boolean stream) {
		this.opened = opened;
		this.url = url;
		this.stream = stream;
	}
}
