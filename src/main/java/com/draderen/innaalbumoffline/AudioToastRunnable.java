/*
 * Closes the progress dialog and shows the unable_to_get_track_info string as a long toast; it
 * holds only the screen, with no item.
 */
package com.draderen.innaalbumoffline;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {

	final Audio472461 audio;
	
	AudioToastRunnable(Audio472461 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows the loading progress.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
