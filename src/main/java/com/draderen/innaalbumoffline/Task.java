package com.draderen.innaalbumoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads one track's tags off the main thread, from a file path or an HTTP(S) URL, and reports on
 * the main thread: onResult, or onError(url, -1) when the track cannot be opened and
 * onError(url, -3) when reading its tags fails, each followed by onResult(null).
 */
final class Task extends AsyncTask<String, Void, TaskResult>
{
	interface TaskCallback
	{
		void onResult(TaskResult result);

		void onError(String url, int code);
	}

	private final TaskCallback	callback;
	private String				url;
	private int					error;

	Task(TaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TaskResult doInBackground(String... urls)
	{
		url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			try
			{
				// A path takes the file form; a URL needs the form with headers.
				if (url.startsWith("http://") || url.startsWith("https://"))
					retriever.setDataSource(url, new HashMap<String, String>());
				else
					retriever.setDataSource(url);
			}
			catch (RuntimeException e)
			{
				error = -1;
				return null;
			}
			try
			{
				String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				if (title == null && artist == null && album == null && year == null && genre == null)
					return new TaskResult(null);
				return new TaskResult(new TrackInfo(title, artist, album, year, genre));
			}
			catch (RuntimeException e)
			{
				error = -3;
				return null;
			}
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TaskResult result)
	{
		if (error != 0)
			callback.onError(url, error);
		callback.onResult(result);
	}
}
