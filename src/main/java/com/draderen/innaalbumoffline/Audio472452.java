/*
 * Fits album 472452 into the shared album screen. The constructor fixes its album id and resource
 * arrays, and the overrides send playlist state and busy checks to Audio472452_PlaylistManager.
 * The static helpers let the four callback classes set the info fields and turn them into dialog
 * 2's text.
 */
package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 472452 screen: its info fields and the helpers its callbacks (Audio472452TaskCallback,
 * Audio472452InfoCallback, Audio472452ResetRunnable, Audio472452ToastRunnable) use.
 */
public class Audio472452 extends AlbumActivity
{
	String	trackTitle;
	String	trackArtist;
	String	trackAlbum;
	String	trackYear;
	String	trackComment;
	String	trackPath;
	boolean	trackInfoLoaded;
	String	pendingFilename;

	public Audio472452()
	{
		// The id gives the file names 472452.cache and 472452.playlist, and the four arrays become
		// indexes 0 to 3 of the extras sent with EXPAND.
		super("472452", Audio472452_PlaylistManager.class, R.string.album_472452_title, R.array.album_472452_files,
				R.array.album_472452_titles, R.array.album_472452_descriptions, R.array.album_472452_track_types);
	}

	@Override
	String actionPrefix()
	{
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix()
	{
		return "com.example.innaalbumoffline.PlaylistManager.extra.";
	}

	@Override
	Intent loadIntent(String filename)
	{
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audio472452_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		// onCreate starts a LOAD only when no playlist is shared and this is false, and onDestroy
		// sends CANCEL only when the screen is finishing and this is true.
		return Audio472452_PlaylistManager.isLoading(this);
	}

	@Override
	Task.TaskCallback taskCallback(AudioItem item)
	{
		return new Audio472452TaskCallback(this, item);
	}

	static void applyTrackResult(Audio472452 audio, AudioItem item, TaskResult result)
	{
		audio.apply(result, new Audio472452ToastRunnable(audio), new Audio472452ResetRunnable(audio, item), new Audio472452InfoCallback(audio, item));
	}

	static void refreshTrackViews(Audio472452 audio)
	{
		audio.setInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}

	static void clearTrackDisplay(Audio472452 audio)
	{
		audio.setInfo();
	}

	static void hideTrackProgress(Audio472452 audio)
	{
		audio.hideProgress();
	}
}
