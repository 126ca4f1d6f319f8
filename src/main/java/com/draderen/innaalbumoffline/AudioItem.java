/*
 * Immutable track record; Playlist saves and reads its four fields in constructor order: path,
 * title, description, type.
 */
package com.draderen.innaalbumoffline;

/**
 * One track of a playlist.
 */
final class AudioItem
{
	final String	path;
	final String	title;
	final String	description;
	final String	type;

	AudioItem(String path, String title, String description, String type)
	{
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
