/*
 * Fits album 472455 into the shared album screen. The overrides send playlist state to
 * Audio472455_PlaylistManager. The static helpers let the callback classes fill trackName, the tag
 * fields and trackPath, then rebuild dialog 2's text.
 */
package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 472455 screen: its info fields and the helpers its callbacks (Audio472455TaskCallback,
 * Audio472455InfoCallback, Audio472455ResetRunnable, Audio472455ToastRunnable) use.
 */
public class Audio472455 extends AlbumActivity
{
	String	trackName;
	String	title;
	String	artist;
	String	album;
	String	genre;
	String	trackPath;
	boolean	infoLoaded;
	String	errorMessage;

	public Audio472455()
	{
		super("472455", Audio472455_PlaylistManager.class, R.string.album_472455_title, R.array.album_472455_files,
				R.array.album_472455_titles, R.array.album_472455_descriptions, R.array.album_472455_track_types);
	}

	@Override
	String actionPrefix()
	{
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix()
	{
		return "com.example.innaalbumoffline.PlaylistManager.extra.";
	}

	@Override
	Intent loadIntent(String filename)
	{
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		return Audio472455_PlaylistManager.isLoading(this);
	}

	@Override
	Task.TaskCallback taskCallback(AudioItem item)
	{
		return new Audio472455TaskCallback(this, item);
	}

	static void applyTrackResult(Audio472455 audio, AudioItem item, TaskResult result)
	{
		// apply picks one branch. A null result hides the progress bar and runs the toast on the
		// UI thread. A result without info runs the reset runnable on the UI thread. Tags go
		// straight to the info callback.
		audio.apply(result, new Audio472455ToastRunnable(audio), new Audio472455ResetRunnable(audio, item), new Audio472455InfoCallback(audio, item));
	}

	static void refreshTrackViews(Audio472455 audio)
	{
		// Dialog 2's lines follow this order, with the item title first and the path last; empty
		// tags such as the blanked genre are left out of the text.
		audio.setInfo(audio.trackName, audio.title, audio.artist, audio.album, audio.genre, audio.trackPath);
	}

	static void clearTrackDisplay(Audio472455 audio)
	{
		audio.setInfo();
	}

	static void hideTrackProgress(Audio472455 audio)
	{
		audio.hideProgress();
	}
}
