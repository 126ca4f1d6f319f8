package com.draderen.innaalbumoffline;

import android.content.Intent;

/**
 * The album 472459 screen: its info fields and the helpers its callbacks ($16..$19) use.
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
		return new Audio472459$16(this, item);
	}

	static void applyTrackResult(Audio472459 audio, AudioItem item, TaskResult result)
	{
		audio.apply(result, new Audio472459$19(audio), new Audio472459$18(audio, item), new Audio472459$17(audio, item));
	}

	static void refreshTrackViews(Audio472459 audio)
	{
		audio.setInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackDescription);
	}

	static void clearTrackDisplay(Audio472459 audio)
	{
		audio.setInfo();
	}

	static void hideTrackProgress(Audio472459 audio)
	{
		audio.hideProgress();
	}
}
