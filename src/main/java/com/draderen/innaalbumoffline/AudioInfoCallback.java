/*
 * Fills the info fields of Audio472461 from the tags found for one item, then replaces the
 * progress dialog with the info dialog. Title and description always come from the item, and a
 * null result sets artist, album and genre to empty strings.
 */
package com.draderen.innaalbumoffline;

final class AudioInfoCallback implements InfoCallback {

	final AudioItem item;
	final Audio472461 audio;

	AudioInfoCallback(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo result) {
        	// Dialog 3 shows the loading progress, dialog 2 the track info.
        	audio.removeDialog(3);
        	audio.clearTrackDisplay();
        	audio.infoTitle = item.title;
        	// Every tag field is overwritten in both branches, so no values from an earlier track
        	// remain.
        	if (result != null) {
        		audio.infoArtist = result.artist;
            	audio.infoAlbum = result.album;
        		audio.infoGenre = result.genre;
        	}
        	else {
        		audio.infoArtist = "";
            	audio.infoAlbum = "";
        		audio.infoGenre = "";
        	}
        	audio.infoNote = "";
        	audio.infoDescription = item.description;
        	audio.updateInfoView();
        	audio.infoLoaded = true;
        	audio.hideTrackProgress();
        	audio.showDialog(2);
    }
}
