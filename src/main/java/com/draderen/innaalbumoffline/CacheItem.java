package com.draderen.innaalbumoffline;

/**
 * One entry of an AudioCacheMap: a URL, the name of its file in the cache folder, its download
 * state and progress, and whether the file has been downloaded.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public	String		url = "";
	public	String		filename = "";
	public	CacheState	status = CacheState.READY;
	public	int			progress;
	public	boolean		downloaded;

	CacheItem(String url)
	{
		this.url = url;
	}

	CacheItem(CacheItem item)
	{
		url = item.url;
		filename = item.filename;
		status = item.status;
		progress = item.progress;
		downloaded = item.downloaded;
	}

	/**
	 * An item for no URL, READY and not downloaded.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
