/*
 * Removes dialog 3, clears and hides the progress display, and sets only the item's title and
 * description, blanking artist, album, genre and comment. It then refreshes the views and shows
 * dialog 2.
 */
package com.draderen.innaalbumoffline;

final class Audio472459ResetRunnable implements Runnable {
	final Audio472459 audio;
	final AudioItem item;
	Audio472459ResetRunnable(Audio472459 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio472459.clearTrackDisplay(audio);
		Audio472459.hideTrackProgress(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio472459.refreshTrackViews(audio);
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
}
