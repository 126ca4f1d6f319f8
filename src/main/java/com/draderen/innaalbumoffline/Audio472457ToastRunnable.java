/*
 * When the task gives no result, apply hides the progress bar first. This then closes dialog 3 and
 * shows a long toast.
 */
package com.draderen.innaalbumoffline;

import android.widget.Toast;

final class Audio472457ToastRunnable implements Runnable {

    final Audio472457 audio;

    Audio472457ToastRunnable(Audio472457 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
