/*
 * Shows the info dialog for one item with only its title and description, setting artist, album,
 * genre and note to empty strings; the steps match AudioInfoCallback given a null result.
 */
package com.draderen.innaalbumoffline;

final class AudioResetRunnable implements Runnable {

	final AudioItem item;
	final Audio472461 audio;

	AudioResetRunnable(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	// Dialog 3 shows the loading progress, dialog 2 the track info.
    	audio.removeDialog(3);
    	audio.clearTrackDisplay();
    	audio.hideTrackProgress();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoNote = "";
		audio.infoDescription = item.description;
		audio.updateInfoView();
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
