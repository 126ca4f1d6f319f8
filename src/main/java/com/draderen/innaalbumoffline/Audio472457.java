/*
 * Fits album 472457 into the shared album screen. The overrides send the playlist and busy checks
 * to Audio472457_PlaylistManager. The static helpers let the four callback classes write the info
 * fields and rebuild dialog 2's message from them.
 */
package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 472457 screen: its info fields and the helpers its callbacks (Audio472457TaskCallback,
 * Audio472457InfoCallback, Audio472457ResetRunnable, Audio472457ToastRunnable) use.
 */
public class Audio472457 extends AlbumActivity
{
	String	infoTitle;
	String	infoArtist;
	String	infoAlbum;
	String	infoGenre;
	String	infoComment;
	String	infoSource;
	boolean	infoRequested;
	String	errorMessage;

	public Audio472457()
	{
		// The id gives the file names 472457.cache and 472457.playlist, and the arrays keep files,
		// titles, descriptions, track types order for the EXPAND extras.
		super("472457", Audio472457_PlaylistManager.class, R.string.album_472457_title, R.array.album_472457_files,
				R.array.album_472457_titles, R.array.album_472457_descriptions, R.array.album_472457_track_types);
	}

	@Override
	String actionPrefix()
	{
		// The receiver matches actions made of this prefix plus broadcast.PLAYLIST_LOADED and the
		// other broadcast names, and EXPAND and CANCEL are built from it too. It must therefore
		// match what the manager sends.
		return Audio472457_PlaylistManager.getPrefix();
	}

	@Override
	String extraPrefix()
	{
		return "com.example.innaalbumoffline.PlaylistManager.extra.";
	}

	@Override
	Intent loadIntent(String filename)
	{
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audio472457_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Task.TaskCallback taskCallback(AudioItem item)
	{
		return new Audio472457TaskCallback(this, item);
	}

	static void applyTrackResult(Audio472457 audio, AudioItem item, TaskResult result)
	{
		audio.apply(result, new Audio472457ToastRunnable(audio), new Audio472457ResetRunnable(audio, item), new Audio472457InfoCallback(audio, item));
	}

	static void refreshTrackViews(Audio472457 audio)
	{
		// Builds the text from these fields in order, skipping null or empty ones. With only
		// infoTitle "A" and infoSource "s" set, the text is "A\ns".
		audio.setInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoSource);
	}

	static void clearTrackDisplay(Audio472457 audio)
	{
		audio.setInfo();
	}

	static void hideTrackProgress(Audio472457 audio)
	{
		audio.hideProgress();
	}
}
