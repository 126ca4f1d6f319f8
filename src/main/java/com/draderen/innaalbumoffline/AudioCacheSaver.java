package com.draderen.innaalbumoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the app's private file FILENAME and broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String	PREFIX = "com.example.innaalbumoffline.";
	private static final String	EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final int	NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * The notification of the saver and the updater while they run, on the "audio_cache" channel
	 * that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start came from startForegroundService, so each one calls startForeground.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String			filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap	map = AudioCacheService.getCache(filename);
		String			result = "ERROR";
		if(map != null)
		{
			try(OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
			{
				map.write(out);
				result = "SAVED";
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent	broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
