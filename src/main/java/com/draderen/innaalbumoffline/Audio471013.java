/*
 * Fits album 471013 into the shared album screen. The constructor fixes its album id and resource
 * arrays, and the overrides send playlist state and busy checks to Audio471013_PlaylistManager.
 * The static helpers let the four callback classes write this screen's info fields and rebuild
 * dialog 2's text from them.
 */
package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 471013 screen: its info fields and the helpers its callbacks (Audio471013TaskCallback,
 * Audio471013InfoCallback, Audio471013ResetRunnable, Audio471013ToastRunnable) use.
 */
public class Audio471013 extends AlbumActivity
{
	String	trackTitle;
	String	trackArtist;
	String	trackAlbum;
	String	trackYear;
	String	trackComment;
	String	trackPath;
	boolean	trackInfoLoaded;
	String	pendingFilename;

	public Audio471013()
	{
		// The id gives the file names 471013.cache and 471013.playlist, and the arrays must stay
		// in files, titles, descriptions, track types order, because expandPlaylist reads them by
		// index 0 to 3.
		super("471013", Audio471013_PlaylistManager.class, R.string.album_471013_title, R.array.album_471013_files,
				R.array.album_471013_titles, R.array.album_471013_descriptions, R.array.album_471013_track_types);
	}

	@Override
	String actionPrefix()
	{
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	@Override
	String extraPrefix()
	{
		return "com.samplestudio.innaalbumoffline.PlaylistManager.extra.";
	}

	@Override
	Intent loadIntent(String filename)
	{
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Task.TaskCallback taskCallback(AudioItem item)
	{
		return new Audio471013TaskCallback(this, item);
	}

	static void applyTrackResult(Audio471013 audio, AudioItem item, TaskResult result)
	{
		audio.apply(result, new Audio471013ToastRunnable(audio), new Audio471013ResetRunnable(audio, item), new Audio471013InfoCallback(audio, item));
	}

	static void refreshTrackViews(Audio471013 audio)
	{
		// setInfo keeps this argument order and drops null or empty fields, so title "A", a blank
		// artist and path "p" give the text "A\np".
		audio.setInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}

	static void clearTrackDisplay(Audio471013 audio)
	{
		audio.setInfo();
	}

	static void hideTrackProgress(Audio471013 audio)
	{
		audio.hideProgress();
	}
}
