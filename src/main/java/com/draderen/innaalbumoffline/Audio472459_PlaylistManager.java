/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so the static helpers such as readStatus
 * and isExpanding can query progress without a reference to the service. A loaded or expanded
 * playlist is kept in a static field that outlives the service instance, and EXPAND and SAVE work
 * on whatever that field holds, so a successful LOAD must come first. Cancellation arrives through
 * onStartCommand, which sets a flag and cancels the live loader or expander that onHandleIntent
 * checks after each job.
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

public class Audio472459_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.sampledev.innaalbumoffline.Audio472459.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.sampledev.innaalbumoffline.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
    		"com.sampledev.innaalbumoffline.Audio472459.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
	
	// Max. playlist age, in milliseconds. Zero or less disables the age check.
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 *
			1000;
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// The boolean extra that controls whether the playlist should be saved to a
	// file after being expanded. If not provided, equivalent to false.
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
			
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
			
    public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist survives the service being destroyed once its queue drains, ready for
	 * a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status set, used for the EXTRA_STATUS value in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on a stale, missing, failed or cancelled load, with the reason left in status.
	 * The timestamp is taken before load, so age is measured from the start of the load: with
	 * maxAgeMillis 86,400,000 and a playlist timestamp two days earlier, age is 172,800,000, which
	 * is greater, so the result is STALE and null; a timestamp later than now gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
				PlaylistStatus status = null;
				try {
					long playlistLoadTimestamp = System.currentTimeMillis();
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasError()) {
						long age = playlistLoadTimestamp - 
								loader.timestamp;
						if (maxAgeMillis > 0 &&
								(age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					// A failed load is ERROR_LOADING; a cancelled one returns null without changing
					// the status.
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				catch (FileNotFoundException e) {
					status = PlaylistStatus.NOT_FOUND;
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_LOADING;
				}
				setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Reads the status last committed by any instance, or UNKNOWN if none was ever written;
	 * Enum.valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING plus an error broadcast; only a completed write reaches SAVED and
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand and onDestroy can reach the loader doing the
			// write.
			loader =
				new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a status read through readStatus from another
	 * component already sees the new value when the next step starts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks use the persisted status, which keeps the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = 
				LocalBroadcastManager
				.getInstance(this);
	}
	
	/**
	 * While saving, the loader is left alone so the write can finish; otherwise an active load or
	 * save is cancelled, and any pending or running expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set before anything else so isLoadingOrExpanding reports true as soon as the job
				// starts.
				setStatus(PlaylistStatus.LOADING);	
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				Intent broadcastIntent = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

						playlist = 
								loadPlaylist(filename, maxAgeMillis);
							// An expander left from an earlier EXPAND in this instance also
							// counts, as does the cancelled flag set by onStartCommand.
							if (cancelled || 
									(loader != null && loader.isCancelled()) ||
									(expander != null && expander.isCancelled())) {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
								return;
							}
							else {
								if (playlist != null) {
									if (playlist != null) {
										broadcastIntent = new Intent(); 
										broadcastIntent.setAction(
												BROADCAST_PLAYLIST_LOADED);
										Audio472459_PlaylistManager
											.setCurrentPlaylist(playlist);
										broadcastIntent.addCategory(
												Intent.CATEGORY_DEFAULT);
										broadcastIntent.putExtra(EXTRA_FILENAME,
												filename);
										broadcastIntent.putExtra(
												EXTRA_PLAYLIST_ID,
												playlist.id);
										broadcaster.sendBroadcast(broadcastIntent);
									}
								}
								else {
									// EXTRA_STATUS carries the reason loadPlaylist recorded, such
									// as STALE or NOT_FOUND, so receivers can tell failures apart.
									broadcastIntent = new Intent(); 
									broadcastIntent.setAction(
											BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(
											Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(EXTRA_STATUS,
											status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME,
											filename);
									broadcaster.sendBroadcast(broadcastIntent);									
								}
								return;
							}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a current playlist from an earlier LOAD or EXPAND; without one
				// the job fails at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist =
						Audio472459_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each id must name a string-array resource; Resources.getStringArray throws
				// Resources.NotFoundException for an id with none, such as the default 0.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// False when the extra is absent or the filename is empty; a null filename passes
				// here and is then rejected inside savePlaylist.
				boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the id, title, artwork, author, description and
						// genre of the current one and gets its tracks from the four parallel
						// arrays.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (expander != null) {
							String[] files =
									res.getStringArray(filesResId);
							String[] titles =
									res.getStringArray(titlesResId);
							String[] descriptions =
									res.getStringArray(descriptionsResId);
							String[] trackTypes = 
									res.getStringArray(trackTypesResId);
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build, so a cancel that arrived during expansion discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is given the playlist as it was before expansion; the
					// static current playlist is replaced by the expanded one just below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent(); 
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						Audio472459_PlaylistManager
								.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs only after the EXPANDED broadcast, so status then moves on to
					// SAVING and to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds, which is null until a LOAD or
				// EXPAND has succeeded.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist =
						Audio472459_PlaylistManager.getCurrentPlaylist();
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);	
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		} 
	}
	
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy; the CANCEL intent itself is queued too and does nothing in
     * onHandleIntent, and stopSelf leads to onDestroy cancelling remaining work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode =
			    		Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
