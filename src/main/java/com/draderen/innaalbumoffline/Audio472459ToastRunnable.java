package com.draderen.innaalbumoffline;

import android.widget.Toast;

final class Audio472459ToastRunnable implements Runnable {
	final Audio472459 audio;
	Audio472459ToastRunnable(Audio472459 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
