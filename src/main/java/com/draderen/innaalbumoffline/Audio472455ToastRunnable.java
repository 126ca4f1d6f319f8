/*
 * When no result comes back, closes dialog 3 and shows a long toast, so dialog 2 does not open.
 */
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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
