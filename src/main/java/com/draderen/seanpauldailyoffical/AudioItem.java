/*
 * Immutable record of one track: PlaylistExpander and PlaylistLoader create it, and AudioScreen
 * lists its title and plays its url.
 */
package com.draderen.seanpauldailyoffical;

/**
 * One track of a playlist: url is the entry of the files array, type that of the track types array.
 */
public class AudioItem {
	public final String title;
	public final String description;
	public final String url;
	public final String type;

	public AudioItem(String title, String description, String url, String type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}
}
