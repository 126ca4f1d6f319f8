/*
 * Forwards a task's outcome for one AudioItem to Audio472455: a result goes to applyTrackResult,
 * and an error may set the outer errorMessage.
 */
package com.draderen.innaalbumoffline;

final class Audio472455TaskCallback
	implements Task.TaskCallback
{
	final AudioItem item;
	final Audio472455 outer;

	 Audio472455TaskCallback(Audio472455 audio472455, AudioItem audioitem)
	{
		outer = audio472455;
		item = audioitem;
	}

	@Override
	public final void onResult(TaskResult taskresult)
	{
		Audio472455.applyTrackResult(outer, item, taskresult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the message.
		if (code != -3 && code != -1)
			return;
		// The url itself becomes errorMessage; any other code returns early and leaves the
		// previous errorMessage unchanged.
		outer.errorMessage = url;
	}
}
