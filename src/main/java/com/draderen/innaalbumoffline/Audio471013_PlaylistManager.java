/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time, and
 * reports every outcome through local broadcasts. Each step's status is kept in a volatile field
 * and also committed to private SharedPreferences under the key STATUS, so static helpers such as
 * isLoadingOrExpanding can read it from any component without a service instance. The working
 * playlist sits in a static field: a load sets it, an expand reads it and replaces it with the
 * expanded result, and a save writes it out. Cancel intents are handled in onStartCommand on the
 * main thread, so they can reach the loader or expander while onHandleIntent is still busy.
 */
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

public class Audio471013_PlaylistManager extends IntentService
{
	private		LocalBroadcastManager		localBroadcastManager;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile	PlaylistStatus							status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile	boolean									cancelled;
	private volatile	Playlist.PlaylistLoader					playlistLoader;
	private volatile	Playlist.PlaylistExpander				playlistExpander;
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
	 * components.
	 */
	private static		Playlist								currentPlaylist;

	/**
	 * Action and broadcast names are built from this prefix, and the preferences file name is the
	 * prefix up to its last dot, e.g. "...Audio471013.PlaylistManager." gives
	 * "...Audio471013.PlaylistManager".
	 */
	public static String getActionPrefix()
	{
		return "com.samplestudio.innaalbumoffline.Audio471013.PlaylistManager.";
	}

	public Audio471013_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio471013_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf needs an enum constant name,
	 * which is the form setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus	ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
				if(sharedPreferences.contains("STATUS"))
					ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Updates the field first, then commits to preferences; commit writes synchronously on the
	 * calling thread, so the new status is stored before this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor	editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	public static final String	ACTION_LOAD_PLAYLIST	= getActionPrefix() + "action.LOAD";

	// Extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_FILENAME = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default (86400000
	 * ms) used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent	ret = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio471013_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, fileName);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Returns null when the load is cancelled, fails, is too old or finds no file; on cancel
	 * without error the status stays LOADING, and onHandleIntent then reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs)
	{
		Playlist	playlistEntity = null;
		
		// Stored in the field so a cancel from onStartCommand or onDestroy can reach the loader
		// while it runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{
			try
			{
				long loadStart = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					// Example: loadStart 1,000,000 and timestamp 900,000 give an age of 100,000
					// ms, inside the one-day default, so the playlist is read; a negative age
					// fails the check unless maxAgeMillisecs is 0 or less.
					long ageMillisecs = loadStart - playlistLoader.timestamp;
					if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						playlistEntity = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the audio service that it needs to retrieve its playlist again.
						//
						AudioService.onPlaylistLoaded(playlistEntity);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, kept apart from other IO failures,
				// which become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlistEntity;
	}

	public static final String	ACTION_EXPAND_PLAYLIST	= getActionPrefix() + "action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.innaalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String	ACTION_SAVE_PLAYLIST	= getActionPrefix() + "action.SAVE";

	public static final String	ACTION_CANCEL_PLAYLIST	= getActionPrefix() + "action.CANCEL";

	public static final String	BROADCAST_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR					= getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_STATUS						= "com.samplestudio.innaalbumoffline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID					= "com.samplestudio.innaalbumoffline.PlaylistManager.extra.PLAYLIST_ID";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus	status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus	status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread for each incoming intent, before it is queued, so a cancel flags the
	 * running loader and expander at once; the cancel intent is still passed on to super and later
	 * reaches the empty branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if(intent != null)
		{
			String	action = intent.getAction();
			if(ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left running while status is SAVING, so a save in progress continues; a
		// load or a pending or running expand is cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING with an
	 * error broadcast; success sends BROADCAST_PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel targets this save's loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_SAVED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(intent2);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent	intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * IntentService calls this on its worker thread, one intent at a time, so the load, expand and
	 * save branches never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String	action = intent.getAction();
		if(ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String	fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long	maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(fileName != null && !"".equals(fileName))
			{
				Playlist	playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancelled load is reported as
				// CANCELLED_LOADING whatever loadPlaylist returned.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if(playlist != null)
				{
					if(playlist != null)
					{
						final Intent	intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, fileName);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(intent2);
					}
					return;
				}
				else
				{
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING if the loader returned no error.
					final Intent	intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(intent2);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if(ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a playlist already loaded or set; it is copied to a local so the
			// whole expansion works on one playlist.
			final Playlist	basePlaylist = currentPlaylist;
			String	baseId = null;
			Playlist expandedPlaylist = null;

			if(basePlaylist != null)
			{
				baseId = basePlaylist.id;

				// All four array resource ids are expected in the intent; each defaults to 0 when
				// the extra is absent.
				int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int	descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String	fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test here, but savePlaylist then
				// rejects it and reports ERROR_SAVING.
				boolean	save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if(basePlaylist != null)
				{
					final Resources res = getResources();
					if((res) != null)
					{
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;

						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if(playlistExpander != null)
						{
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descResId);
							trackTypes = res.getStringArray(trackTypesResId);

							playlistExpander.author = basePlaylist.author;
							playlistExpander.artwork = basePlaylist.artwork;
							playlistExpander.description = basePlaylist.description;
							playlistExpander.genre = basePlaylist.genre;

							// The four arrays go to addTracks in the order files, titles,
							// descriptions, track types, after author, artwork, description and
							// genre are copied from the base playlist.
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the base playlist before currentPlaylist is replaced
					// by the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);

					if(expandedPlaylist != null)
					{
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(intent2);
					}

					if(save)
					{
						// The status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
						// after the expanded broadcast has already gone out.
						savePlaylist(expandedPlaylist, fileName);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds at this moment; a null playlist or file name
			// becomes ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL_PLAYLIST.equals(action))
		{
		}
	}
}
