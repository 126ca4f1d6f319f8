package com.draderen.innaalbumoffline;

/**
 * Fills the player's info fields from the received track info, then swaps the loading dialog for
 * the info dialog.
 */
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
        	audio.resetEpSkipTime();
        	audio.infoTitle = item.title;
        	// A null result clears the three text fields, so text from an earlier track is not
        	// shown.
        	if (result != null) {
        		audio.infoPrimaryText = result.artist;
            	audio.infoSecondaryText = result.album;
        		audio.infoExtraText = result.genre;
        	}
        	else {
        		audio.infoPrimaryText = "";
            	audio.infoSecondaryText = "";
        		audio.infoExtraText = "";
        	}
        	audio.infoNote = "";
        	audio.infoDescription = item.description;
        	audio.updateInfoView();
        	audio.infoLoaded = true;
        	audio.resetPrevNextButtonState();
        	audio.showDialog(2);
    }
}
