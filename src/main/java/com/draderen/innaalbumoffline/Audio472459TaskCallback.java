/*
 * Task callback for one item: a result goes to Audio472459.applyTrackResult, and an error's
 * message becomes the activity's error text only for types -1 and -3. Errors of any other type are
 * ignored.
 */
package com.draderen.innaalbumoffline;

import com.draderen.innaalbumoffline.Task.TaskCallback;

final class Audio472459TaskCallback implements TaskCallback {
	final Audio472459 audio;
	final AudioItem item;
	Audio472459TaskCallback(Audio472459 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(TaskResult result) {
		// Hands the item and result to Audio472459.applyTrackResult.
		Audio472459.applyTrackResult(audio, item, result);
	}

	@Override
	public final void onError(String message, int type) {
		switch (type) {
		default:
			break;
		case -1:
		case -3:
			audio.errorMessage = message;
		}
    }
}
