/*
 * Passes a task's result for one audio item to Audio472457's static applyTrackResult; on error, it
 * stores the message on the audio object only for two status codes.
 */
package com.draderen.innaalbumoffline;

final class Audio472457TaskCallback implements Task.TaskCallback {

    final Audio472457 audio;
    final AudioItem item;

    Audio472457TaskCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TaskResult trackresult) {
        Audio472457.applyTrackResult(audio, item, trackresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only status codes -3 and -1 keep the message
        if (code != -3 && code != -1) {
            return;
        } else {
            audio.errorMessage = message;
            return;
        }
    }
}
