/*
 * Hands a finished task's result for one AudioItem to Audio472452.applyTrackResult and, on certain
 * errors, records the failing url on the instance.
 */
package com.draderen.innaalbumoffline;

final class Audio472452TaskCallback implements Task.TaskCallback
{
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452TaskCallback (Audio472452 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

            @Override
		public final void onResult(TaskResult result)
		{
			Audio472452.applyTrackResult(audio, item, result);
		}

		@Override
		public final void onError(String url, int status)
		{
			// Only statuses -3 and -1 store the url as the pending filename; any other status is
			// dropped with no effect.
			if(status == -3 || status == -1)
			{
				audio.pendingFilename = url;
			}
		}
	
}
