package com.draderen.innaalbumoffline;

final class Audio472457ResetRunnable implements Runnable {

    final Audio472457 audio;
    final AudioItem item;

    Audio472457ResetRunnable(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null TrackInfo, except hideTrackProgress runs before the fields are
        // set rather than after.
        audio.removeDialog(3);
        Audio472457.clearTrackDisplay(audio);
        Audio472457.hideTrackProgress(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoSource = item.path;
        Audio472457.refreshTrackViews(audio);
        audio.infoRequested = true;
        audio.showDialog(2);
    }
}
