package com.draderen.innaalbumoffline;

import android.widget.Toast;

final class Audio472455ToastRunnable
	implements Runnable
{
	final Audio472455 outer;

	 Audio472455ToastRunnable(Audio472455 audio472455)
	{
		outer = audio472455;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
