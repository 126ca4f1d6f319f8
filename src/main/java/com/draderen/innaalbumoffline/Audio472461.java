/*
 * Binds the album screen for id "472461" to its own playlist manager. The constructor hands
 * AlbumActivity this album's id, title and four parallel resource arrays. Each playlist override
 * forwards to a static member of Audio472461_PlaylistManager, so the playlist is stored in that
 * manager rather than in this activity. Track results reach applyTrackResult through the task
 * callback.
 */
package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 472461 screen: its info fields and the helpers its callbacks (AudioTaskCallback,
 * AudioInfoCallback, AudioResetRunnable, AudioToastRunnable) use.
 */
public class Audio472461 extends AlbumActivity
{
	/**
	 * updateInfoView passes these six fields, in this order, to setInfo.
	 */
	String	infoTitle;
	String	infoArtist;
	String	infoAlbum;
	String	infoGenre;
	String	infoNote;
	String	infoDescription;
	boolean	infoLoaded;
	String	errorUrl;

	public Audio472461()
	{
		super("472461", Audio472461_PlaylistManager.class, R.string.album_472461_title, R.array.album_472461_files,
				R.array.album_472461_titles, R.array.album_472461_descriptions, R.array.album_472461_track_types);
	}

	@Override
	String actionPrefix()
	{
		return Audio472461_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	String extraPrefix()
	{
		return Audio472461_PlaylistManager.EXTRA_PREFIX;
	}

	@Override
	Intent loadIntent(String filename)
	{
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audio472461_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audio472461_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding()
	{
		return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Task.TaskCallback taskCallback(AudioItem item)
	{
		return new AudioTaskCallback(this, item);
	}

	void applyTrackResult(AudioItem item, TaskResult result)
	{
		// New callbacks are built on every call; only the reset and info callbacks are tied to the
		// item.
		apply(result, new AudioToastRunnable(this), new AudioResetRunnable(this, item), new AudioInfoCallback(this, item));
	}

	void updateInfoView()
	{
		setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoNote, infoDescription);
	}

	void clearTrackDisplay()
	{
		// The no-argument setInfo, unlike the six-field call in updateInfoView.
		setInfo();
	}

	void hideTrackProgress()
	{
		hideProgress();
	}
}
