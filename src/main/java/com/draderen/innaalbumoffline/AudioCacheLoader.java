/*
 * Loads one app-private cache file into a new AudioCacheMap and registers it with
 * AudioCacheService under the same filename. Every non-null request ends in exactly one local
 * broadcast whose action names the outcome. The caller's MERGE_AND_DELETE flag is echoed back
 * unchanged for the receiver to act on.
 */
package com.draderen.innaalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into an AudioCacheMap, hands it to
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String	PREFIX = "com.example.innaalbumoffline.";
	private static final String	EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String	EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The system may deliver a null intent on restart; nothing is broadcast then.
		if(intent == null)
			return;
		String	filename = intent.getStringExtra(EXTRA_FILENAME);
		// Stays LOADED unless a catch replaces it, and becomes the action's suffix.
		String	result = "LOADED";
		try(InputStream in = openFileInput(filename))
		{
			// The map is passed to putCache only after read succeeds, so a failed read registers
			// nothing.
			AudioCacheMap	map = new AudioCacheMap(null);
			map.read(in);
			AudioCacheService.putCache(filename, map);
		}
		catch(FileNotFoundException e)
		{
			// A missing file is expected and not logged, unlike other read failures.
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// For a missing file the action ends in "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
		Intent	broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
