package com.draderen.innaalbumoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a part file renamed at the end, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. A CANCEL for a
 * URL is caught in onStartCommand and stops that URL whether it runs or waits.
 */
public class FileDownloader extends IntentService
{
	private static final String	PREFIX = "com.example.innaalbumoffline.";
	private static final String	ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String	BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String	EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String	EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String	EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
	private static final String	EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	// Time between two PROGRESS broadcasts of one download.
	private static final long	PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * URLs of CANCEL requests that arrived but whose own intent has not yet come through the queue:
	 * every download of such a URL queued before it, or running, is cancelled.
	 */
	private final	List<String>	cancelledUrls = Collections.synchronizedList(new ArrayList<String>());

	public FileDownloader()
	{
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The CANCEL intent still goes through the queue, where it clears its own entry.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledUrls.add(intent.getStringExtra(EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String	url = intent.getStringExtra(EXTRA_FROM_URI);
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelledUrls.remove(url);
			return;
		}
		if(cancelledUrls.contains(url))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		String	toPath = intent.getStringExtra(EXTRA_TO_PATH);
		File	target = new File(toPath);
		if(!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists())
		{
			broadcast(intent, "DOWNLOADED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		File				part = new File(toPath + ".part");
		HttpURLConnection	connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			String	accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int		code = connection.getResponseCode();
			if(code >= 400)
			{
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String				type = connection.getContentType();
			ArrayList<String>	refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if(type != null && refused != null)
			{
				String	mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if(refused.contains(mimeType))
				{
					error(intent, "Unacceptable MIME type " + mimeType);
					return;
				}
			}
			long	total = connection.getContentLengthLong();
			long	bytes = 0;
			long	lastProgress = 0;
			byte[]	buffer = new byte[8192];
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				int	count;
				while((count = in.read(buffer)) >= 0)
				{
					if(cancelledUrls.contains(url))
						break;
					out.write(buffer, 0, count);
					bytes += count;
					long	now = System.currentTimeMillis();
					if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgress = now;
						Intent	progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			if(cancelledUrls.contains(url))
			{
				part.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			if(target.exists())
				target.delete();
			if(!part.renameTo(target))
				throw new IOException("Unable to rename " + part + " to " + target);
			broadcast(intent, "DOWNLOADED");
		}
		catch(IOException e)
		{
			e.printStackTrace();
			part.delete();
			error(intent, e.toString());
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A broadcast of the given kind carrying the request's FROM_URI, TO_PATH,
	 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP.
	 */
	private Intent broadcastIntent(Intent request, String kind)
	{
		Intent	intent = new Intent(BROADCAST + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		PendingIntent	autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if(autoplayIntent != null)
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		intent.putExtra(PREFIX + "extra.TIMESTAMP", request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
		return intent;
	}

	private void broadcast(Intent request, String kind)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, kind));
	}

	private void error(Intent request, String message)
	{
		Intent	intent = broadcastIntent(request, "ERROR");
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
