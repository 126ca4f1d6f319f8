package com.draderen.innaalbumoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in memory, else the one in its
 * file, else a new one), saves it and broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String	PREFIX = "com.example.innaalbumoffline.";
	private static final String	EXTRA_KEY = PREFIX + "extra.KEY";
	private static final String	EXTRA_PATH = PREFIX + "extra.PATH";
	private static final String	EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String	EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	private static final int	NOTIFICATION_ID = 2;

	public AudioCacheUpdater()
	{
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
			return;
		String	filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String	url = intent.getStringExtra(EXTRA_KEY);
		String	path = intent.getStringExtra(EXTRA_PATH);
		Intent	broadcast;
		try
		{
			AudioCacheMap	map = AudioCacheService.getCache(filename);
			if(map == null)
			{
				map = new AudioCacheMap(null);
				try(InputStream in = openFileInput(filename))
				{
					map.read(in);
				}
				catch(FileNotFoundException e)
				{
					// No file yet: the new map starts it.
				}
			}
			map.setFilename(url, new File(path).getName());
			map.setDownloaded(url, true);
			map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
			try(OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
			{
				map.write(out);
			}
			broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent	autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			if(autoplayIntent != null)
				broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, url);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
