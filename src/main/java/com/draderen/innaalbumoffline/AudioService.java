package com.draderen.innaalbumoffline;

import android.text.TextUtils;

/**
 * The playback side's view of the album playlist: the playlist managers tell it when a playlist was
 * loaded or expanded.
 */
final class AudioService
{
	private static Playlist	playlist;

	private AudioService()
	{
	}

	/**
	 * Takes up a freshly loaded playlist.
	 */
	static synchronized void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	/**
	 * Drops the held playlist when it is the one that was expanded, so it is retrieved again.
	 */
	static synchronized void onPlaylistExpanded(Playlist before)
	{
		if (playlist != null && before != null && TextUtils.equals(playlist.id, before.id))
			playlist = null;
	}
}
