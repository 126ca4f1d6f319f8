/*
 * Once track info arrives, removes dialog 3 and fills the activity's track fields from the item
 * and the info, leaving artist, album and genre blank when info is null. It then refreshes the
 * views, hides progress and shows dialog 2.
 */
package com.draderen.innaalbumoffline;

final class Audio472459InfoCallback implements InfoCallback {
	final Audio472459 audio;
	final AudioItem item;
	Audio472459InfoCallback(Audio472459 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio472459.clearTrackDisplay(audio);
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio472459.refreshTrackViews(audio);
		audio.showTrackInfo = true;
		Audio472459.hideTrackProgress(audio);
		audio.showDialog(2);
	}
}
