/*
 * Turns read tags into dialog 2 for an Audio472457 screen, taking artist, album and genre from the
 * tags and the title and source from the tapped item.
 */
package com.draderen.innaalbumoffline;

final class Audio472457InfoCallback implements InfoCallback {

    final Audio472457 audio;
    final AudioItem item;

    Audio472457InfoCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and fills the info fields. A null TrackInfo leaves artist, album and
        // genre empty; dialog 2 is then shown.
        audio.removeDialog(3);
        Audio472457.clearTrackDisplay(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoSource = item.path;
        // This must follow the assignments, since setInfo reads the fields when it is called. Run
        // earlier, it would show the previous track's values.
        Audio472457.refreshTrackViews(audio);
        audio.infoRequested = true;
        Audio472457.hideTrackProgress(audio);
        // Dialog 2 is built once from infoText, and setInfo has already updated its message.
        audio.showDialog(2);
    }
}
