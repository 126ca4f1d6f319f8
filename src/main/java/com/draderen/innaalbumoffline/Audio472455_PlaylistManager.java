/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by an intent action built from a shared prefix. Each step records its progress
 * as a status held both in a field and in private shared preferences, so static helpers such as
 * readStatus and isLoading can report it without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist
 * becomes the static current playlist, which later expand and save requests start from. A cancel
 * intent takes effect in onStartCommand as soon as it arrives, not in queue order, by flagging the
 * running loader and expander.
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

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance and by the static accessors, and later
     * EXPAND and SAVE requests read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields are volatile because onHandleIntent writes them on the worker thread
     * while onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; nothing shown clears it, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader worker;

    /**
     * Mirrored into shared preferences by updateStatus; broadcastError and the not-loaded
     * broadcast send this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since that check only runs for
     * positive ages.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is stale, missing, unreadable or no playlist, setting STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            PlaylistStatus playlistStatus;
            Playlist playlist=null;
            // Kept in the field rather than a local so that a cancel intent or onDestroy can reach
            // the loader while load is running.
            worker = new Playlist.PlaylistLoader();
            if(worker == null){
                return null;
            }
            try {
                // The clock is read before loading, so the age below is measured from the start of
                // the load.
                long currentTimeMillis = System.currentTimeMillis();
                worker.load(this, filename);
                // An error sets ERROR_LOADING here, but a cancel leaves the status alone; the
                // cancel checks in onHandleIntent then set CANCELLED_LOADING.
                if (worker.hasError())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                if (worker.isCancelled() || worker.hasError())
                    return null; // Cancelled or failed

                // Example: a timestamp 1000 ms before the start with a max age of 86400000 gives
                // age 1000 and is accepted, while a timestamp later than the start gives a
                // negative age and STALE.
                long age = currentTimeMillis - worker.timestamp;
                // A positive max age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after the age check passes, and AudioService is told
                // before the caller broadcasts it.
                playlist = worker.read(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, while any other IO failure becomes
                // ERROR_LOADING; either status is written below and null is returned.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(playlistStatus);
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.innaalbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name.
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
        // broadcast.ERROR, so senders and receivers must build names the same way.
        return "com.example.innaalbumoffline.Audio472455.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input goes straight to ERROR_SAVING without ever passing through SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Stored in the field so a cancel intent can reach the saving loader.
        worker = new Playlist.PlaylistLoader(playlist);
        if(worker == null){
            return;
        }
        try {
            worker.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then commit writes the preference synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.innaalbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call updateStatus before this to report the
     * right state.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast in onHandleIntent
        // and savePlaylist goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish; otherwise a loader still
        // loading or saving is asked to cancel.
        if (!(this.status == PlaylistStatus.SAVING || this.worker == null)) {
            if (this.worker.isLoading() || this.worker.isSaving()) {
                this.worker.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
        }
        if (this.expander != null) {
            // Only an expander that is pending or running is cancelled.
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {

                // LOADING is recorded before the filename is checked, so a bad request shows
                // LOADING briefly and then ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME");
                // If the extra is absent, playlists older than 86400000 ms, which is 24 hours,
                // count as stale; createLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.example.innaalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // These cancel checks run after loadPlaylist returns and overwrite whatever status
                // it set, even FRESH, with CANCELLED_LOADING.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if(worker != null && worker.isCancelled()){
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if(expander != null && expander.isCancelled()){
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                notLoadedIntent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion builds on the current playlist; with none loaded, the request ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Each extra is a string-array resource id; the four arrays are read together
                    // below and passed to addTracks.
                    int filesResId = intent.getIntExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.innaalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.innaalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.innaalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.example.innaalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        playlist = null;
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel intent can stop it while tracks are
                            // added; the base playlist's id, title and metadata carry over into
                            // the expanded one.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = basePlaylist.author;
                                this.expander.artwork = basePlaylist.artwork;
                                this.expander.description = basePlaylist.description;
                                this.expander.genre = basePlaylist.genre;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked before success, so a cancelled expander's result is
                    // dropped even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the base playlist, and the current playlist is
                        // replaced only afterwards.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.example.innaalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread right after the expanded
                            // broadcast, moving the status from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.innaalbumoffline.PlaylistManager.extra.FILENAME"));
            } else {
                (getActionPrefix()+"action.CANCEL").equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel reaches the running loader and
        // expander even while onHandleIntent is busy; the intent is still passed to super
        // afterwards.
        if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.worker != null) {
                this.worker.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
