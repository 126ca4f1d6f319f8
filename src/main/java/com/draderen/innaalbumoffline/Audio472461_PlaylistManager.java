/*
 * Runs playlist work in a background IntentService: clients send load, expand, save or cancel
 * intents, and the worker thread handles them one at a time. A load reads a playlist file through
 * Playlist.PlaylistLoader and checks its age. An expand rebuilds the in-memory playlist with
 * tracks taken from four string-array resources, through Playlist.PlaylistExpander. A save writes
 * the in-memory playlist back to a file. The static sharedPlaylist holds the current playlist for
 * other classes, and each step's PlaylistStatus is written to private shared preferences so static
 * helpers can read progress without a service instance. Each outcome is reported as a local
 * broadcast that carries the status, filename or playlist id.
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

public class Audio472461_PlaylistManager

    extends IntentService
    
    {


    /**
     * Every action and broadcast name is built on this prefix, so receivers must filter on the
     * full joined strings.
     */
    public static final String ACTION_PREFIX = "com.example.innaalbumoffline.Audio472461.PlaylistManager.";

    public static final String ACTION_LOAD
        = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND
        = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE
        = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL
        = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX
        = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED
        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
        = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
        = BROADCAST_PREFIX + "ERROR";
    /**
     * Sent when a load ends without a playlist and was not cancelled, for example when the file is
     * stale or missing; EXTRA_STATUS tells which case it was.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PREFIX
        = "com.example.innaalbumoffline.PlaylistManager.extra.";

    /**
     * Age limit in milliseconds for a load; zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only by ACTION_EXPAND, and only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";


    /**
     * The preference file name is the action prefix without its final '.' character.
     */
    public static final String PREF_NAME
        = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);


    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";




    /**
     * Latest status of this instance; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    // The current Playlist that we have in memory.
    // It is set when a playlist has been loaded or expanded.
    private static Playlist sharedPlaylist;


    /**
     * Replaced for each load, save or expand; volatile so the main thread can set their cancel
     * state while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a CANCEL intent arrives; a load checks it after loading and an expand checks it
     * before building.
     */
    private volatile boolean cancelled;




    public Audio472461_PlaylistManager()
        {
        super("Audio472461_PlaylistManager");
        }




    /**
     * Sets max age to 0, so the loaded file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
        {
        Intent result
            = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (result);
        }




    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
        {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref
            = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null)
            if (pref.contains(PREF_STATUS)) {
                String name
                    = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
                }// if

        return (result);
        }




    public static String getActionPrefix()
        {
        return (ACTION_PREFIX);
        }




    /**
     * Replaces the in-memory playlist that a later SAVE or EXPAND works on.
     */
    static
    void setSharedPlaylist(Playlist playlist)
        {
        sharedPlaylist = playlist;
        }





    /**
     * Updates the field and the preference together; commit writes synchronously, so a readStatus
     * call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
        {
        status = newStatus;
        SharedPreferences pref
            = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
                }// if

            }// if
        }





    /**
     * The broadcast manager must exist before any intent is handled, since every outcome is sent
     * through it.
     */
    @Override
    public void onCreate()
        {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        }





    /**
     * While status is SAVING the loader is left alone, so a save can finish writing its file. The
     * expander is cancelled whenever it is pending or running.
     */
    @Override
    public
    void onDestroy()
        {
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isLoading() || loader.isSaving())
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
        }




    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
     * reaches the loader and expander even while the worker thread is busy with an earlier intent.
     * The CANCEL intent is still passed to the superclass and later reaches onHandleIntent, which
     * does nothing with it.
     */
    @Override
    public  int onStartCommand(Intent intent, int flags, int startId)
        {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();

                stopSelf();
                }// if ACTION_CANCEL
            }// if

        return (super.onStartCommand(intent, flags, startId));
        }





    /**
     * Handles one queued intent on the worker thread, choosing a branch by action; a null intent
     * or an unknown action does nothing.
     */
    @Override
    protected
    void onHandleIntent(Intent intent)
        {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long  maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                         86400000L);

                // An empty or missing filename fails before any loader is made; in the missing
                // case broadcastError gets null and leaves the filename extra out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                    }//if
                
                
                // If load succeeded then Playlist is also sent to AudioService

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading finishes and takes priority over a loaded
                // playlist: the result is dropped and CANCELLED_LOADING is reported instead.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                    }// if

                // A null playlist here means the file was stale, missing or unreadable, and
                // loadPlaylist has already set the matching status for the broadcast.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);
                
                return;
                
                }// if ACTION_LOAD





            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared in-memory playlist; without one, the branch
                // ends with ERROR_EXPANDING and sends neither an id nor a filename.
                final Playlist original = sharedPlaylist;
                if (original != null) {
                    final String playlistId = original.id;

                    // All four array ids are required: an absent extra yields 0, which is not a
                    // valid resource id.
                    final int filesResID
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean saveAfterExpanding
                        = !"".equals(filename)
                           && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                        }// if

                    else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander keeps the original id and title, and the lines
                            // below copy author, artwork, description and genre, so only the
                            // tracks differ.
                            Playlist.PlaylistExpander expander
                                = new Playlist.PlaylistExpander(original.id,
                                                                original.title);
                            this.expander = expander;

                            if (expander != null) {
                                final String[] files
                                    = res.getStringArray(filesResID);
                                final String[] titles
                                    = res.getStringArray(titlesResID);
                                final String[] descriptions
                                    = res.getStringArray(descriptionsResID);
                                final String[] trackTypes
                                    = res.getStringArray(trackTypesResID);

                                expander.author = original.author;
                                expander.artwork = original.artwork;
                                expander.description = original.description;
                                expander.genre = original.genre;

                                playlist
                                    = expander.addTracks(files, titles, descriptions,
                                                        trackTypes)
                                            .build();
                                }// if

                            }// if
                        }// if; else

                    // Checked after building, so a cancel that arrives from the main thread during
                    // addTracks or build discards the result and reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                        }// if

                    // On success the status becomes EXPANDED before the broadcast; the optional
                    // save then moves it to SAVING, and then to SAVED or ERROR_SAVING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null)
                            broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        }// if; else

                    }// if
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }// if; else

                return;
                
                }// if ACTION_EXPAND


            // Saves whatever playlist is shared at this moment; a null playlist or filename ends
            // in ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // NOTE: savePlaylist may broadcast errors
                savePlaylist(playlist, filename);

                return;

                }// if ACTION_SAVE

            // CANCEL was already acted on in onStartCommand.
            if (ACTION_CANCEL.equals(action))
                return;
            }// if

        }// onHandleIntent





    /**
     * Loads the file, then reads the playlist only if the file is fresh enough. Returns null when
     * the file is stale, missing, failed or cancelled; each case sets its status except
     * cancellation, which onHandleIntent reports.
     */
    private
    Playlist loadPlaylist(String filename, long maxAge)
        {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the age.
                long millisecsNow = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled()
                     && !loader.hasError()) {
                    final long millisecsSinceLoaded
                        = millisecsNow - loader.timestamp;

                    // Only test age if maxAge > 0
                    if (maxAge <= 0L
                        || (millisecsSinceLoaded >= 0L
                            && millisecsSinceLoaded <= maxAge)) {

                        // Only a fresh file is read into a Playlist and passed to AudioService.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        }// if
                    else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                        }// else
                    }// if
                else if (loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }// try
            catch (FileNotFoundException x) {
                // Caught before IOException, of which it is a subclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                }// catch
            catch (IOException x){
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }// catch

            }// if

        return (result);
        }







    /**
     * Wraps the playlist in a new loader and stores it in the loader field, so onDestroy and
     * cancel act on the save. Success and failure each set a status and send a broadcast.
     */
    private
    void savePlaylist(Playlist playlist, String filename)
        {
        if (playlist == null || filename == null || "".equals(filename))
            {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
            }// if

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                }// try
            catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                }// catch

            }// if
        }// savePlaylist






    private
    void broadcastPlaylistLoaded(String filename, Playlist playlist)
        {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The shared playlist is replaced before sending, so receivers that call getSharedPlaylist
        // get this one.
        this.sharedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        // The caller passes only a non-null playlist here.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
        }// broadcastPlaylistLoaded







    private
    void broadcastPlaylistNotLoaded(String filename)
    {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status that loadPlaylist set tells receivers why nothing was loaded.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    this.broadcastManager.sendBroadcast(intent);
    }// broadcastPlaylistNotLoaded






    private
    void broadcastPlaylistExpanded(Playlist playlist)
        {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with a load, the expanded playlist becomes the shared one before receivers are told.
        this.sharedPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
        }// broadcastPlaylistExpanded






    private
    void broadcastPlaylistSaved(String filename)
        {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
        }// broadcastPlaylistSaved





    /**
     * Each error broadcast carries the current status name; filename and playlist id are added
     * only when they are known, so receivers must allow either to be missing.
     */
    private
    void broadcastError(String filename, String playlistID)
        {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        this.broadcastManager.sendBroadcast(intent);
        }// broadcastError




    /**
     * Returns the playlist last loaded, expanded or set, or null if there is none.
     */
    static
    Playlist getSharedPlaylist()
        {
        return (sharedPlaylist);
        }


    /**
     * Reads the persisted status, so any component with a context can call it; the answer reflects
     * the last step that was recorded.
     */
    static
    boolean isExpanding(ContextWrapper context)
        {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
        }




    /**
     * True during a load or an expand, as last recorded by setStatus.
     */
    static
    boolean isLoadingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
        }


    /**
     * Also true during the save that follows an expand, since savePlaylist sets SAVING.
     */
    static
    boolean isSavingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
        }




    }// class Audio472461_PlaylistManager
