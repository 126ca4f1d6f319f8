/*
 * Forwards a task's result to Audio472461.applyTrackResult together with the item the callback was
 * created for.
 */
package com.draderen.innaalbumoffline;

/**
 * Hands the tags read for one item to the screen.
 */
final class AudioTaskCallback implements Task.TaskCallback {

	final AudioItem item;
	final Audio472461 audio;
	
	AudioTaskCallback(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TaskResult result) {
		audio.applyTrackResult(item, result);
	}
	
	@Override
	public final void onError(String url, int errCode) {
		// Only codes -3 and -1 record the URL; any other code leaves errorUrl unchanged.
		if (errCode == -3 || errCode == -1) {
			audio.errorUrl = url;
		}
	}
}
