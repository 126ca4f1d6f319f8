/*
 * Receives track info for one AudioItem and fills the outer Audio472455: the item's title and
 * path, plus the info's title, artist and album, with empty strings when no info arrives. It then
 * refreshes the views, marks the info loaded and swaps dialog 3 for dialog 2.
 */
package com.draderen.innaalbumoffline;

final class Audio472455InfoCallback
	implements InfoCallback
{
	final AudioItem item;
	final Audio472455 outer;

	 Audio472455InfoCallback(Audio472455 audio472455, AudioItem audioitem)
	{
		outer = audio472455;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio472455.clearTrackDisplay(outer);
		outer.trackName = item.title;
		// With null info all three tags are set empty, so none keeps an earlier track's value.
		if (trackinfo != null)
		{
			outer.title = trackinfo.title;
			outer.artist = trackinfo.artist;
			outer.album = trackinfo.album;
		} else
		{
			outer.title = "";
			outer.artist = "";
			outer.album = "";
		}
		// Genre is cleared on both branches; TrackInfo's genre is never copied.
		outer.genre = "";
		outer.trackPath = item.path;
		Audio472455.refreshTrackViews(outer);
		outer.infoLoaded = true;
		Audio472455.hideTrackProgress(outer);
		outer.showDialog(2);
	}
}
