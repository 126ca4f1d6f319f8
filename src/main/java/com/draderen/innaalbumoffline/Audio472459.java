/*
 * Fits album 472459 into the shared album screen. The overrides send playlist state and busy
 * checks to Audio472459_PlaylistManager. The static helpers let the four callback classes set the
 * info fields and turn them into dialog 2's text.
 */
package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 472459 screen: its info fields and the helpers its callbacks (Audio472459TaskCallback,
 * Audio472459InfoCallback, Audio472459ResetRunnable, Audio472459ToastRunnable) use.
 */
public class Audio472459 extends AlbumActivity
{
	String	trackTitle;
	String	trackArtist;
	String	trackAlbum;
	String	trackGenre;
	String	trackComment;
	String	trackDescription;
	boolean	showTrackInfo;
	String	errorMessage;

	public Audio472459()
	{
		// The id gives the file names 472459.cache and 472459.playlist, and the four arrays must
		// keep files, titles, descriptions, track types order.
		super("472459", Audio472459_PlaylistManager.class, R.string.album_472459_title, R.array.album_472459_files,
				R.array.album_472459_titles, R.array.album_472459_descriptions, R.array.album_472459_track_types);
	}

	@Override
	String actionPrefix()
	{
		return Audio472459_PlaylistManager.getPrefix();
	}

	@Override
	String extraPrefix()
	{
		return "com.sampledev.innaalbumoffline.PlaylistManager.extra.";
	}

	@Override
	Intent loadIntent(String filename)
	{
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Task.TaskCallback taskCallback(AudioItem item)
	{
		return new Audio472459TaskCallback(this, item);
	}

	static void applyTrackResult(Audio472459 audio, AudioItem item, TaskResult result)
	{
		audio.apply(result, new Audio472459ToastRunnable(audio), new Audio472459ResetRunnable(audio, item), new Audio472459InfoCallback(audio, item));
	}

	static void refreshTrackViews(Audio472459 audio)
	{
		// The last line is the item's description, not its path, and any null or empty field is
		// dropped from the text.
		audio.setInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackDescription);
	}

	static void clearTrackDisplay(Audio472459 audio)
	{
		// With no fields, setInfo sets the text to empty and, once dialog 2 exists, blanks its
		// message before the new fields are written.
		audio.setInfo();
	}

	static void hideTrackProgress(Audio472459 audio)
	{
		audio.hideProgress();
	}
}
