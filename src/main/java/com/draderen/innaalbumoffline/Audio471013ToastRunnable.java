/*
 * Dismisses dialog 3 on the Audio471013 instance and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.draderen.innaalbumoffline;

import android.widget.Toast;

final class Audio471013ToastRunnable implements Runnable
{
	final Audio471013 audio;
	
	Audio471013ToastRunnable (Audio471013 audio1)
	{
		audio = audio1;
	}

            @Override
		public final void run()
		{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
}
