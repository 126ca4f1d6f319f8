/*
 * Sets the Audio471013 track fields from the item's title and path, leaves every other detail
 * empty, and marks the track info as loaded before showing dialog 2 in place of dialog 3.
 */
package com.draderen.innaalbumoffline;

final class Audio471013ResetRunnable implements Runnable
{
	final Audio471013 audio;
	final AudioItem item;
	
	Audio471013ResetRunnable (Audio471013 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
		public final void run()
		{
			audio.removeDialog(3);
			Audio471013.clearTrackDisplay(audio);
	    	// Here the progress display is hidden before the fields change, while the info
	    	// callback hides it only after the views are refreshed.
	    	Audio471013.hideTrackProgress(audio);
	    	audio.trackTitle = item.title;
	    	audio.trackArtist = "";
	    	audio.trackAlbum = "";
	    	audio.trackYear = "";
	    	audio.trackComment = "";
	    	audio.trackPath = item.path;
	    	Audio471013.refreshTrackViews(audio);
	    	audio.trackInfoLoaded = true;
	    	audio.showDialog(2);
		}
	
}
