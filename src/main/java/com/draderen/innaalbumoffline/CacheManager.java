package com.draderen.innaalbumoffline;

import android.app.PendingIntent;

/**
 * What the album screens call on the audio cache service through its LocalBinder.
 */
public interface CacheManager
{
	interface CacheListener
	{
		void onStatusChanged(String url, CacheItem.CacheState state);
	}

	void switchCache(String filename);

	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String url);

	boolean isCached(String url);

	String getCachedPath(String url);
}
