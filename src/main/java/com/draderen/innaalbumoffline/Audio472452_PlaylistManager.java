package com.draderen.innaalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one intent at a time on a worker thread. The status is also stored in shared preferences so
 * the static queries can read it from any component, and cancel requests are caught in
 * onStartCommand on the main thread while an intent is still running.
 */
public class Audio472452_PlaylistManager extends IntentService
{

	/**
	 * Read by EXPAND and SAVE; replaced after a successful load or expand.
	 */
	static private Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/** Name of the shared preferences where the playlist status is stored. */
	private static final String PREFS_NAME = "com.example.innaalbumoffline.Audio472452.PlaylistManager";

	/** Prefix of the names of all intent extras. */
	private static final String EXTRA_PREFIX = "com.example.innaalbumoffline.PlaylistManager.extra.";

	public Audio472452_PlaylistManager()
	{
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Returns an Intent for loading a playlist from the specified file.
	 *
	 * @param context Application context.
	 *
	 * @param filename Name of the file containing the playlist.
	 *
	 * @return Intent for loading the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit 0 matters: without the extra, onHandleIntent falls back to a one-day limit
		// (86400000 ms).
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename Playlist file.
	 * 
	 * @param maxAgeMillisecs Maximum age in milliseconds. If this parameter is > 0, the file will not be read and null will be
	 * 		returned if the file is older than the specified age.
	 * 
	 * @return A reference to the loaded playlist, if successful. Otherwise, returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Get the playlist file's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				// The time is taken before load(), so a slow load does not add to the file's age.
				loader.load(this, filename);
				
				// A file that is no playlist is ERROR_LOADING; onHandleIntent reports a cancelled
				// load as a cancellation.
				if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasError())
					return playlist;
				
				// Example: now 1,000,000 and lastModified 400,000 give an age of 600,000 ms.
				long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
				
				// If the caller doesn't want to allow stale files, check their age.
				if (maxAgeMillisecs > 0L)
				{
					// A negative age means a modification time in the future, and it counts as
					// stale just like a file that is too old.
					if ((fileAgeMillisecs < 0L) || (fileAgeMillisecs > maxAgeMillisecs))
					{
						playlist = null;
	
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// Fresh file - seems okay to read it.
				playlist = loader.read(this);
				
				// Also reached when maxAgeMillisecs is 0 or less, because no age check was made.
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of IOException, since FileNotFoundException is a
				// subclass of it.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Intent action for loading a playlist from the specified file. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Returns the playlist manager's status stored in the shared preferences.
	 * 
	 * @param contextWrapper Context wrapper.
	 * 
	 * @return Playlist manager's stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf() throws on a stored string that is not a PlaylistStatus name.
		if ((preferences != null) && preferences.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Returns the action prefix which is used to ensure private intent actions are unique.
	 * 
	 * @return Action prefix.
	 */
	public static String getActionPrefix()
	{
		// Every action string is built from this prefix, so receivers must match the full string.
		return "com.example.innaalbumoffline.Audio472452.PlaylistManager.";
	}

	/**
	 * Gets the shared playlist.
	 * 
	 * @return The playlist that's currently shared. If no playlist has been set, returns null.
	 */
	static Playlist getSharedPlaylist()
	{
		// Null until a load, an expand or setSharedPlaylist() stores one in this process.
		return sharedPlaylist;
	}

	/**
	 * Sets the shared playlist.
	 * 
	 * @param playlist
	 *        The playlist to share.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Returns whether the playlist is currently being expanded.
	 * 
	 * @param contextWrapper Context wrapper.
	 * 
	 * @return Whether the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Shared preferences survive a process restart, so a status written before the process
		// ended is still returned.
		return (Audio472452_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/** Intent action for expanding a loaded playlist with data from resource arrays. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";


	/** Intent action for cancelling an on-going playlist operation (load/expand/save). */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Returns whether the playlist is currently being loaded or expanded.
	 * 
	 * @param contextWrapper Context wrapper.
	 * 
	 * @return Whether the playlist is currently being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving().
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/** Preference name where playlist status is stored. */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Returns whether the playlist is currently being saved or expanded.
	 * 
	 * @param contextWrapper Context wrapper.
	 * 
	 * @return Whether the playlist is currently being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Audio472452_PlaylistManager.getStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled, because every branch of onHandleIntent may broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Ensure that the loader is cancelled and stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			// The loader stops through its cancelMode field, not through a method call.
			if (loader.isLoading() || loader.isSaving())
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can deliver a null intent, so it is ignored.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the limit is 86400000 ms, which is 24 hours.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A null or empty filename is reported as ERROR_LOADING.
			if ((filename != null) && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancelled load is reported as
				// cancelled even if a playlist came back. An expander left over from an earlier
				// EXPAND also counts.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// Notify the receiver that the playlist hasn't been loaded.
					Intent receivedIntent = new Intent();
					receivedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason that loadPlaylist recorded, such as STALE or NOT_FOUND.
					receivedIntent.putExtra(EXTRA_STATUS, status.name());
					receivedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(receivedIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Notify the receiver that the playlist has been loaded.
						Intent receivedIntent = new Intent();
						receivedIntent.setAction(ACTION_PLAYLIST_LOADED);
						receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers can call getSharedPlaylist().
						sharedPlaylist = playlist;
						receivedIntent.putExtra(EXTRA_FILENAME, filename);
						receivedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(receivedIntent);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist sourcePlaylist = sharedPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				String playlistId = sourcePlaylist.id;
				// A missing extra leaves id 0, and getStringArray() then throws
				// Resources.NotFoundException.
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveIfExpanded = false;
				
				// A null filename passes this check; savePlaylist() later rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename))
					saveIfExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlistExpanded = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// Stored in the field so that a cancel request or onDestroy reaches this
						// expander.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	
						if (expander != null)
						{
							String[] filesArray = resources.getStringArray(filesArrayResId);
							String[] titlesArray = resources.getStringArray(titlesArrayResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
	
							// Set playlist properties to match the source playlist.
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.artwork = sourcePlaylist.artwork;
							expander.genre = sourcePlaylist.genre;
	
							playlistExpanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				
				// Cancellation is checked before the result, so an expansion that was cancelled is
				// never reported as an error.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlistExpanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlistExpanded != null)
					{
						// Notify the receiver that the playlist has been expanded.
						Intent receivedIntent = new Intent();
						receivedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast and before the save, so a later SAVE writes
						// the expanded playlist.
						sharedPlaylist = playlistExpanded;
						receivedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcaster.sendBroadcast(receivedIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveIfExpanded)
						savePlaylist(playlistExpanded, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is shared now; a null playlist ends as ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so the cancel takes effect while the worker thread is
		// still busy with another intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Remember this cancelled state locally.
			cancelled = true;
			
			// The cancel flag needs to be set explicitly for the loader to stop.
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			
			if (expander != null)
				expander.cancel();
			
			// Without an id, stopSelf() ends the service even with intents still queued; onDestroy
			// then cancels the loader and expander.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist
	 *        Playlist to save.
	 * 
	 * @param filename
	 *        Playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loading loader so that a cancel request reaches this one, while onDestroy
		// leaves it running because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			
			// Save the status.
			setStatus(PlaylistStatus.SAVED);

			Intent receivedIntent = new Intent();
			receivedIntent.setAction(ACTION_PLAYLIST_SAVED);
			receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			receivedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(receivedIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Intent action to save the playlist to the specified file. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Name of the extra containing the playlist's file name. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Sets the playlist manager's current status and stores it in the shared preferences, where getStatus() can read it.
	 * 
	 * @param status
	 *        Playlist manager's current status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcast extras; the preference copy serves the static queries.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error, including which playlist ID and/or file name caused the error.
	 * 
	 * @param filename
	 *        File associated with an error.
	 * 
	 * @param playlistId
	 *        Playlist ID associated with an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent receivedIntent = new Intent();
		receivedIntent.setAction(ACTION_ERROR);
		receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always sent; the filename and playlist ID are added only when they are
		// non-null.
		receivedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			receivedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			receivedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(receivedIntent);
	}

	/**
	 * Broadcast action sent if there's any problem with the playlist.
	 */
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Broadcast action sent if the playlist could not be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent after the playlist has been loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action sent after the playlist has been expanded using data from resource arrays.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action sent after the playlist has been saved. */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Name of the extra containing the playlist manager's current status. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** Name of the extra containing the playlist's ID. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Name of the extra containing the max age of playlist files to load. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Name of the extra containing the resource ID of the files array. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** Name of the extra containing the resource ID of the titles array. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** Name of the extra containing the resource ID of the descriptions array. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** Name of the extra containing the resource ID of the track types array. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** Name of the extra telling whether to save the playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
