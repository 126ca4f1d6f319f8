package com.draderen.innaalbumoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its callback on the main thread whether it was
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean deleted);
	}

	private final	Callback	callback;

	public FileDeleter(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if(callback != null)
			callback.onResult(deleted);
	}
}
