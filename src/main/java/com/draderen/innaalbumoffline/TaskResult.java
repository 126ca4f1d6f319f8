package com.draderen.innaalbumoffline;

/**
 * What a Task read from a track: its tags, or null when the track has none.
 */
final class TaskResult
{
	final TrackInfo	info;

	TaskResult(TrackInfo info)
	{
		this.info = info;
	}
}
