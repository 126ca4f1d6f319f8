package com.draderen.innaalbumoffline;

/**
 * The tags read from one track; a tag the track lacks is null.
 */
final class TrackInfo
{
	final String	title;
	final String	artist;
	final String	album;
	final String	year;
	final String	genre;

	TrackInfo(String title, String artist, String album, String year, String genre)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}
