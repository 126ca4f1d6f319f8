package com.draderen.innaalbumoffline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The entries of one cache file: URL to CacheItem. The service works on it on the main thread and
 * the saver and updater on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap
{
	public interface MapCallback
	{
		void onDeleteResult(String url, String path, boolean state);
	}

	public static final AudioCacheMap	EMPTY = new AudioCacheMap(null);

	// First int of a cache file, so a file of another kind is refused.
	private static final int			MAGIC = 0x41434d31;

	private static final Random			random = new Random();

	private final	Map<String, CacheItem>		items = new HashMap<>();
	public volatile	CacheManager.CacheListener	listener;
	public volatile	MapCallback					callback;

	public AudioCacheMap(MapCallback callback)
	{
		this.callback = callback;
	}

	private CacheItem item(String url)
	{
		CacheItem	item = items.get(url);
		if(item == null)
		{
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	/**
	 * CacheItem.empty() for a URL without an entry.
	 */
	public synchronized CacheItem getItem(String url)
	{
		CacheItem	item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String url)
	{
		return items.containsKey(url);
	}

	public CacheItem.CacheState getStatus(String url)
	{
		return getItem(url).status;
	}

	/**
	 * Creates the entry if needed; the listener hears of the change outside the lock.
	 */
	public void setStatus(String url, CacheItem.CacheState status)
	{
		boolean	changed;
		synchronized(this)
		{
			CacheItem	item = item(url);
			changed = item.status != status;
			item.status = status;
		}
		CacheManager.CacheListener	statusListener = listener;
		if(changed && statusListener != null)
			statusListener.onStatusChanged(url, status);
	}

	public synchronized void setProgress(String url, int progress)
	{
		item(url).progress = progress;
	}

	public synchronized void setDownloaded(String url, boolean downloaded)
	{
		item(url).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String url)
	{
		return getItem(url).downloaded;
	}

	public synchronized void setFilename(String url, String filename)
	{
		item(url).filename = filename;
	}

	/**
	 * The folder plus "/" plus the entry's filename, or "" when it has none.
	 */
	public synchronized String getPath(String url)
	{
		String	filename = getItem(url).filename;
		return filename != null && filename.length() > 0 ? getFolder() + "/" + filename : "";
	}

	/**
	 * The downloads folder under external storage.
	 */
	public String getFolder()
	{
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getPath();
	}

	/**
	 * A new name, used by no file in the folder and no entry, with the extension of the URL's
	 * path, e.g. "3fa2c901.mp3" for "http://host/a/1.mp3?x=1".
	 */
	public synchronized String createFilename(String url)
	{
		String	name = url;
		int		end = name.indexOf('?');
		if(end >= 0)
			name = name.substring(0, end);
		end = name.indexOf('#');
		if(end >= 0)
			name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1);
		int		dot = name.lastIndexOf('.');
		String	extension = dot >= 0 ? name.substring(dot) : "";
		String	filename;
		boolean	used;
		do
		{
			filename = String.format("%08x", random.nextInt()) + extension;
			used = new File(getFolder(), filename).exists();
			for(CacheItem item : items.values())
				used |= filename.equals(item.filename);
		}
		while(used);
		return filename;
	}

	/**
	 * other's entries join this map. Where this one holds a downloaded file for a URL, its entry
	 * stays; a different file downloaded for it in other is deleted and callback tells the outcome.
	 */
	public void merge(AudioCacheMap other)
	{
		List<CacheItem>	others = new ArrayList<>();
		synchronized(other)
		{
			for(CacheItem item : other.items.values())
				others.add(new CacheItem(item));
		}
		for(CacheItem item : others)
		{
			String	path = null;
			synchronized(this)
			{
				CacheItem	mine = items.get(item.url);
				if(mine == null || !mine.downloaded)
					items.put(item.url, item);
				else if(item.downloaded && item.filename != null && item.filename.length() > 0
						&& !item.filename.equals(mine.filename))
					path = getFolder() + "/" + item.filename;
			}
			if(path != null)
			{
				boolean		deleted = new File(path).delete();
				MapCallback	mapCallback = callback;
				if(mapCallback != null)
					mapCallback.onDeleteResult(item.url, path, deleted);
			}
		}
	}

	public synchronized void write(OutputStream outputStream) throws IOException
	{
		DataOutputStream	out = new DataOutputStream(outputStream);
		out.writeInt(MAGIC);
		out.writeInt(items.size());
		for(CacheItem item : items.values())
		{
			out.writeUTF(item.url);
			out.writeUTF(item.filename != null ? item.filename : "");
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
		}
		out.flush();
	}

	/**
	 * Adds the entries read from the stream; a stream that is not a cache file throws IOException.
	 */
	public synchronized void read(InputStream inputStream) throws IOException
	{
		DataInputStream	in = new DataInputStream(inputStream);
		if(in.readInt() != MAGIC)
			throw new IOException("Not an audio cache file");
		for(int count = in.readInt(); count > 0; count--)
		{
			CacheItem	item = new CacheItem(in.readUTF());
			item.filename = in.readUTF();
			try
			{
				item.status = CacheItem.CacheState.valueOf(in.readUTF());
			}
			catch(IllegalArgumentException e)
			{
				throw new IOException(e);
			}
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
			items.put(item.url, item);
		}
	}
}
