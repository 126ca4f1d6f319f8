/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file into the static loadedPlaylist, EXPAND builds a fuller playlist from that one plus
 * string-array resources and may save it, and SAVE writes loadedPlaylist to a file. Each step
 * records a PlaylistStatus both in the status field and in private shared preferences, so static
 * helpers can report progress from any component. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. A CANCEL intent is caught in onStartCommand before it is
 * queued. It flags the running loader or expander and stops the service. EXPAND and SAVE rely on
 * an earlier LOAD or setLoadedPlaylist having filled loadedPlaylist.
 */
package com.draderen.innaalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.innaalbumoffline.Playlist.PlaylistExpander;
import com.draderen.innaalbumoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {
	public static final String INTENT_ACTION_LOAD = "com.example.innaalbumoffline.Audio472457.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_EXPAND = "com.example.innaalbumoffline.Audio472457.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_SAVE = "com.example.innaalbumoffline.Audio472457.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_CANCEL = "com.example.innaalbumoffline.Audio472457.PlaylistManager.action.CANCEL";

	public static final String INTENT_EXTRA_KEY_FILES_RES_ID = "com.example.innaalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_KEY_TITLES_RES_ID = "com.example.innaalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.example.innaalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_KEY_TRACK_TYPES_RES_ID = "com.example.innaalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String INTENT_EXTRA_KEY_MAX_AGE_MILLISECS = "com.example.innaalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.example.innaalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.innaalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.innaalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.innaalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.innaalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.example.innaalbumoffline.Audio472457.PlaylistManager.broadcast.ERROR";

	public static final String INTENT_EXTRA_KEY_PLAYLIST_ID = "com.example.innaalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_KEY_STATUS = "com.example.innaalbumoffline.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_KEY_FILENAME = "com.example.innaalbumoffline.PlaylistManager.extra.FILENAME";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent writes the same fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio472457_PlaylistManager() {
		super(Audio472457_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 turns off the freshness
	 * check in loadPlaylist, so any readable file is accepted whatever its timestamp. Intents
	 * without this extra fall back to 24 hours in onHandleIntent.
	 */
	static Intent createLoadIntent(Context applicationContext, String filename) {
		Intent intent = new Intent(
				INTENT_ACTION_LOAD,
				null,
				applicationContext,
				Audio472457_PlaylistManager.class
				);
		intent.putExtra(INTENT_EXTRA_KEY_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or aborted. The status
	 * set here records which, except that a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		storage = new PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (storage == null) {
			return loadedPlaylist;
		}
		try {
			// The clock is sampled before loading starts, so the file's age is measured from that
			// moment and time spent loading is not added to it.
			long currentDateTimeMillisecs = System.currentTimeMillis();
			
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasError()) {
				long playlistAgeInMillisecs = currentDateTimeMillisecs - storage.timestamp;
				// A non-positive max age accepts any timestamp. Otherwise the age must lie in
				// 0..max. With max 86400000 and a timestamp 1000 ms old, the age is 1000, which
				// passes, so the status is FRESH. A timestamp in the future gives a negative age
				// and yields STALE, as does one more than a day old.
				if (maxAgeInMillisecs <= 0 ||
						(playlistAgeInMillisecs >= 0 &&
							playlistAgeInMillisecs <= maxAgeInMillisecs)) {
					loadedPlaylist = storage.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent decides
					// whether to broadcast it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (storage.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status last stored by setStatus, from any context in the same app. The stored text
	 * must be the name of a PlaylistStatus constant. Returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.example.innaalbumoffline.Audio472457.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (preferences != null &&
				preferences.contains(STATUS_PROPERTY_NAME)) {
			value = PlaylistStatus.valueOf(preferences.getString(
					STATUS_PROPERTY_NAME,
					PlaylistStatus.UNKNOWN.name()
					));
		}
		return value;
	}

	public static String getPrefix() {
		return "com.example.innaalbumoffline.Audio472457.PlaylistManager.";
	}

	/**
	 * Exposes the static playlist that LOAD and EXPAND fill and that EXPAND and SAVE read. It
	 * lasts as long as the process, not just one service instance.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist _loadedPlaylist) {
		loadedPlaylist = _loadedPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED with the filename. An IOException yields
	 * ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent callbackIntent = new Intent();
			callbackIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
			callbackIntent.putExtra(INTENT_EXTRA_KEY_FILENAME, filename);
			broadcastManager.sendBroadcast(callbackIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step. commit writes synchronously, so a readStatus
	 * call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences preferences = getSharedPreferences(
				"com.example.innaalbumoffline.Audio472457.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						STATUS_PROPERTY_NAME,
						_status.name()
						);
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the stored status, not a live instance, so they report the last recorded
	 * state even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is the current field value, so callers set the error status first. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent callbackIntent = new Intent();
		callbackIntent.setAction(BROADCAST_ERROR);
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra(INTENT_EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			callbackIntent.putExtra(INTENT_EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			callbackIntent.putExtra(INTENT_EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(callbackIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is told to cancel unless a save is under way, so destroying the service
		// does not interrupt a file being written. A running or pending expander is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isLoading() || storage.isSaving())) {
			storage.cancelMode = PlaylistLoader.LoadCancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
			// LOADING is recorded before any other check, so isLoadingOrExpanding returns true
			// while the file is being read.
			setStatus(PlaylistStatus.LOADING);
			Playlist loadedPlaylist = null;
			String filename = intent.getStringExtra(INTENT_EXTRA_KEY_FILENAME);
			long maxAgeInMillisecs = intent.getLongExtra(
					INTENT_EXTRA_KEY_MAX_AGE_MILLISECS,
					86400000L /* 24 hours */
					);
			if (filename != null && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
				// Cancellation, whether from the flag, the loader or the expander, takes
				// precedence over a loaded result.
				if (cancelled ||
						(storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent callbackIntent = new Intent();
						callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast goes out, so receivers can
						// fetch the playlist through getLoadedPlaylist.
						Audio472457_PlaylistManager.loadedPlaylist = loadedPlaylist;
						callbackIntent.putExtra(INTENT_EXTRA_KEY_FILENAME, filename);
						callbackIntent.putExtra(INTENT_EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(callbackIntent);
					}
				} else {
					// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					Intent callbackIntent = new Intent();
					callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callbackIntent.putExtra(INTENT_EXTRA_KEY_STATUS, status.name());
					callbackIntent.putExtra(INTENT_EXTRA_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(callbackIntent);
				}
			} else {
				// A null or empty filename is reported as an error without touching storage.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The template is whatever LOAD or setLoadedPlaylist left in the static field. Without
			// one, the expand fails at once.
			Playlist playlistTemplate = loadedPlaylist;
			Playlist playlist = null;
			String playlistId = null;
			if (playlistTemplate != null) {
				playlistId = playlistTemplate.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(INTENT_EXTRA_KEY_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(INTENT_EXTRA_KEY_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
			String expandedFilename = intent.getStringExtra(INTENT_EXTRA_KEY_FILENAME);
			// An empty filename turns off saving whatever the flag says. A null filename with the
			// flag set still reaches savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(expandedFilename) ? false : intent.getBooleanExtra(INTENT_EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTemplate.id);
				return;
			} else if (playlistTemplate != null) {
				Resources r = getResources();
				if (r != null) {
					// The expander starts from the template's id and title and copies its
					// description, artwork, author and genre. It then appends tracks from the four
					// parallel string arrays.
					expander = new PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
					if (expander != null) {
						String[] filenames = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						
						expander.description = playlistTemplate.description;
						expander.artwork = playlistTemplate.artwork;
						expander.author = playlistTemplate.author;
						expander.genre = playlistTemplate.genre;
						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during expansion is checked after build, so the built playlist
			// is discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistTemplate);
				// send broadcast
				if (playlist != null) {
					Intent callbackIntent = new Intent();
					callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the template in the static field, so a later
					// SAVE writes the expanded version.
					loadedPlaylist = playlist;
					callbackIntent.putExtra(INTENT_EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(callbackIntent);
				}
				// save?
				if (saveAfterExpanding) {
					// Saving runs on the same worker thread after the expanded broadcast, so
					// PLAYLIST_SAVED or an error follows PLAYLIST_EXPANDED.
					savePlaylist(playlist, expandedFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is held in the static field, to the filename given in the
			// extra.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					loadedPlaylist,
					intent.getStringExtra(INTENT_EXTRA_KEY_FILENAME)
					);
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach the loader
		// and expander while the worker thread is busy. The cancel intent is still passed to super
		// and later reaches onHandleIntent.
		if (intent != null &&
				INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.cancelMode = PlaylistLoader.LoadCancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so it is shared by every instance of the service and survives between them.
	 */
	private static Playlist loadedPlaylist;
	private static final String STATUS_PROPERTY_NAME = "STATUS";
}
