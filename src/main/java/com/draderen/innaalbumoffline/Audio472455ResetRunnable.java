package com.draderen.innaalbumoffline;

final class Audio472455ResetRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio472455 outer;

	 Audio472455ResetRunnable(Audio472455 audio472455, AudioItem audioitem)
	{
		outer = audio472455;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as Audio472455InfoCallback, leaving every tag empty, and then shows
		// dialog 2.
		outer.removeDialog(3);
		Audio472455.clearTrackDisplay(outer);
		Audio472455.hideTrackProgress(outer);
		outer.trackName = item.title;
		outer.title = "";
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.trackPath = item.path;
		Audio472455.refreshTrackViews(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
