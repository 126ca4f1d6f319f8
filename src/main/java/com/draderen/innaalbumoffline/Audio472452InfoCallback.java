/*
 * Fills the track fields of an Audio472452 instance from one AudioItem and the TrackInfo it is
 * handed, then refreshes the track views, hides the progress display and replaces dialog 3 with
 * dialog 2.
 */
package com.draderen.innaalbumoffline;

final class Audio472452InfoCallback implements InfoCallback
{
	final Audio472452 audio;
	final AudioItem item;
	
	Audio472452InfoCallback (Audio472452 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

            @Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			audio.removeDialog(3);
			Audio472452.clearTrackDisplay(audio);
	    	audio.trackTitle = item.title;
	    	// A null TrackInfo still completes the update: artist, album and year become empty
	    	// strings, so none of them keeps a value from an earlier track.
	    	if(trackinfo != null)
	    	{
	    		audio.trackArtist = trackinfo.artist;
	    		audio.trackAlbum = trackinfo.album;
	    		audio.trackYear = trackinfo.year;
	    	}
	    	else
	    	{
	    		audio.trackArtist = "";
	    		audio.trackAlbum = "";
	    		audio.trackYear = "";
	    	}
	    	audio.trackComment = "";
	    	audio.trackPath = item.path;
	    	Audio472452.refreshTrackViews(audio);
	    	audio.trackInfoLoaded = true;
	    	Audio472452.hideTrackProgress(audio);
	    	audio.showDialog(2);
		}
    	
}
