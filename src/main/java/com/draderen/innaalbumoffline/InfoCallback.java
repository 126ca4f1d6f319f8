package com.draderen.innaalbumoffline;

/**
 * Receives the tags read from a track.
 */
interface InfoCallback
{
	void onTrackInfo(TrackInfo info);
}
