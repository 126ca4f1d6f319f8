package com.draderen.innaalbumoffline;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's playlist: its id, title and metadata and its tracks. PlaylistLoader reads and writes it
 * in an app-private file, PlaylistExpander builds it from the album's resource arrays.
 */
final class Playlist
{
	final String			id;
	final String			title;
	final String			author;
	final String			artwork;
	final String			description;
	final String			genre;
	final List<AudioItem>	tracks;

	private Playlist(String id, String title, String author, String artwork, String description, String genre, List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.author = author;
		this.artwork = artwork;
		this.description = description;
		this.genre = genre;
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Reads a playlist file (load, then read) or writes one (save). The file holds a marker, the
	 * time it was saved, the playlist's fields, the track count and the tracks.
	 */
	static final class PlaylistLoader
	{
		enum LoadCancelMode
		{
			NONE,
			CANCEL
		}

		private static final int	MARKER = 0x504c5354;

		/** Set to CANCEL from another thread to stop a load between tracks. */
		volatile LoadCancelMode		cancelMode = LoadCancelMode.NONE;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		long						timestamp;

		private final Playlist		playlist;
		private DataInputStream		in;
		private volatile boolean	loading;
		private volatile boolean	saving;
		private volatile boolean	error;
		private volatile boolean	cancelled;

		PlaylistLoader()
		{
			this(null);
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Opens the app-private file and reads its stamp; a file without the marker sets hasError.
		 */
		void load(Context context, String filename) throws IOException
		{
			loading = true;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream input = context.openFileInput(filename);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = input.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
				}
				finally
				{
					input.close();
				}
				in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				error = in.readInt() != MARKER;
				if (!error)
					timestamp = in.readLong();
				stopIfCancelled();
			}
			finally
			{
				loading = false;
			}
		}

		/**
		 * Reads the loaded file's playlist; null when the load was cancelled.
		 */
		Playlist read(Context context) throws IOException
		{
			loading = true;
			try
			{
				String id = readString();
				String title = readString();
				String author = readString();
				String artwork = readString();
				String description = readString();
				String genre = readString();
				int count = in.readInt();
				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < count; i++)
				{
					if (stopIfCancelled())
						return null;
					tracks.add(new AudioItem(readString(), readString(), readString(), readString()));
				}
				return new Playlist(id, title, author, artwork, description, genre, tracks);
			}
			finally
			{
				loading = false;
			}
		}

		/**
		 * Writes the playlist to the app-private file, stamped now.
		 */
		void save(Context context, String filename) throws IOException
		{
			saving = true;
			try
			{
				DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
				try
				{
					out.writeInt(MARKER);
					out.writeLong(System.currentTimeMillis());
					writeString(out, playlist.id);
					writeString(out, playlist.title);
					writeString(out, playlist.author);
					writeString(out, playlist.artwork);
					writeString(out, playlist.description);
					writeString(out, playlist.genre);
					out.writeInt(playlist.tracks.size());
					for (AudioItem track : playlist.tracks)
					{
						writeString(out, track.path);
						writeString(out, track.title);
						writeString(out, track.description);
						writeString(out, track.type);
					}
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				saving = false;
			}
		}

		boolean hasError()
		{
			return error;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		boolean isLoading()
		{
			return loading;
		}

		boolean isSaving()
		{
			return saving;
		}

		private boolean stopIfCancelled()
		{
			if (cancelMode == LoadCancelMode.CANCEL)
				cancelled = true;
			return cancelled;
		}

		private String readString() throws IOException
		{
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}
	}

	/**
	 * Builds a playlist with the given id and title, the metadata set in its fields and one track
	 * per entry of the arrays given to addTracks.
	 */
	static final class PlaylistExpander
	{
		String						author;
		String						artwork;
		String						description;
		String						genre;

		private final String		id;
		private final String		title;
		private final List<AudioItem>	tracks = new ArrayList<>();
		private volatile boolean	started;
		private volatile boolean	running;
		private volatile boolean	cancelled;

		PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			started = true;
			running = true;
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			finally
			{
				running = false;
			}
			return this;
		}

		/**
		 * The playlist built so far; null once cancelled.
		 */
		Playlist build()
		{
			return cancelled ? null : new Playlist(id, title, author, artwork, description, genre, new ArrayList<>(tracks));
		}

		void cancel()
		{
			cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		boolean isRunning()
		{
			return running;
		}

		boolean isPending()
		{
			return !started;
		}
	}
}
