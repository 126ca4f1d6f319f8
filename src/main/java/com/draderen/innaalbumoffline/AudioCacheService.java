/*
 * Runs as an Android service that keeps, per named cache file, a map of audio URLs to their
 * download state, and coordinates helper services that do the real work. FileDownloader fetches
 * audio, AudioCacheSaver and AudioCacheLoader write and read maps by filename, and
 * AudioCacheUpdater records finished downloads into a file that is no longer current. Clients
 * drive it through start intents or a local binder. The helpers answer with local broadcasts,
 * which the inner receivers turn into map updates and AudioCache.broadcast.* events of the
 * service's own. The state shared across all of this is the current map `cache` with its
 * `currentFilename`, the static `cacheMaps` registry, the pending-URL set and `activeDownloads`.
 * When that count falls to zero, the service saves any changes and leaves the foreground.
 */
package com.draderen.innaalbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {

    /**
     * Prepended to a cache filename to build a boolean preference key. markNotFound sets it, and
     * loadAndMerge checks it so that a file flagged this way is never requested for merging again.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * URLs that download started or that FileDownloader reported as DOWNLOADING, removed when a
     * finish, cancel or error reply arrives. It is reset to null once it empties, so every reader
     * checks for null first. download returns early for a URL already in here, so one URL is never
     * queued twice at the same time.
     */
    private Set<String> pendingDownloads;
    /**
     * Gets every status change after statusListener has broadcast it. It is only called when
     * non-null.
     */
    private CacheManager.CacheListener externalListener;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update rewrites the same
     * foreground notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename the saver is writing now, or "" when no save is running. startSaving refuses a
     * second save of the same name until the saver receiver sees SAVED, CANCELLED or ERROR for it
     * and clears this.
     */
    private String savingFilename;

    /**
     * A filename waiting to be loaded after the running save ends. The saver receiver loads it and
     * clears it on every outcome, and loadFile clears it once that name has been requested.
     */
    private String pendingFilename = "";
    /**
     * Filename requested from AudioCacheLoader and not yet answered, or "". loadFile skips a
     * repeat request for the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Name of the file that `cache` belongs to, "" until switchCache picks one. It is the default
     * file for SAVE_CACHE and LOAD_CACHE, and every download is tagged with it so that replies can
     * be matched back to a map.
     */
    private String currentFilename = "";
    /**
     * Wall-clock times compared by hasPendingChanges. lastSavedTime moves only on a SAVED
     * broadcast for savingFilename, to savingTime, when that save started.
     */
    private long lastSavedTime;
    /**
     * Stamped just before the saver starts, so a change made while the save runs is later than it.
     * Example: change at 1000, save starts at 1200, another change at 1300, SAVED sets
     * lastSavedTime to 1200, and 1300 > 1200 keeps hasPendingChanges true.
     */
    private long savingTime;
    /**
     * Set by every status change and after a load or merge puts new content in `cache`.
     * saveIfChanged compares it against lastSavedTime.
     */
    private long lastChangeTime;

    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Local broadcasts stay inside this app process. Every event the service sends or receives
     * goes through this manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads started by download and not yet finished. Only replies for pending URLs decrement
     * it, and it is clamped at 0. Reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Static registry of maps keyed by cache filename, so maps outlive a single service instance
     * and are reachable through getCache. putCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached as the listener of every map that becomes current. It stamps lastChangeTime so the
     * change counts as unsaved, broadcasts STATUS_CHANGE with the enum constant's name, then
     * forwards to externalListener.
     */
    private CacheManager.CacheListener statusListener = new CacheManager.CacheListener() {

        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {

            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(url, status.name());

            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache (String filename){
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Turns deletion results reported by the map into a DELETED broadcast on success, or an ERROR
     * broadcast whose message names the path on failure.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {

        @Override
        public final void onDeleteResult(String url, String path, boolean state) {

            if (state) {
                sendDeleted(url, path);
            }else {
                sendErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. The initializer makes one, onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and onDestroy nulls it, which is why every accessor checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapCallback);

    /**
     * A null cache removes the entry, and a null or empty filename is ignored. Example:
     * putCache("a", null) drops "a" from the registry, while putCache("", m) does nothing.
     */
    public static void putCache (String filename, AudioCacheMap cache){
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Writes the not-found flag with apply(), which commits in the background. Null or empty names
     * are skipped, so a FILE_NOT_FOUND reply without a filename changes nothing.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = null;
            if (prefs != null) {
                editor = prefs.edit();
            }
            if (editor != null) {
                editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a LocalBinder over this instance, so bound callers use the public methods
        // directly instead of intents.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before anything is broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        // From Android O on, the foreground notification needs a channel whose id matches the
        // builder's "audio_cache". The channel uses low importance, is hidden on the lock screen
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap(mapCallback);
        }

        // Without this listener, status changes would not stamp lastChangeTime and would never be
        // saved or broadcast.
        cache.listener = statusListener;

        // Each block runs only when its receiver is still null, so the same receiver is never
        // registered twice. This filter takes the five FileDownloader outcomes.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.example.innaalbumoffline.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.innaalbumoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.innaalbumoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.innaalbumoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.innaalbumoffline.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.example.innaalbumoffline.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.innaalbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.innaalbumoffline.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);

                // Starts empty, so the first startSaving compares against "" rather than null.
                savingFilename = "";
            }
        }

        // Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies.
        // loadingFilename starts empty for the same reason as savingFilename.
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.example.innaalbumoffline.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.innaalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.innaalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.innaalbumoffline.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Hears replies for downloads that were handed to AudioCacheUpdater because they belonged
        // to another cache file.
        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.example.innaalbumoffline.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.innaalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.innaalbumoffline.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no late broadcast can reach `cache` after it is
        // nulled below. As a result, replies from a save started here are not heard.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while `cache` is still set. startSaving also registers the map in cacheMaps
        // under the current name, so the map stays reachable through getCache after this instance
        // drops it.
        saveIfChanged();

        if (cache != null) {

            // Detaches the map, which may live on in the static registry, so it stops calling back
            // into this destroyed service.
            cache.listener = null;
            cache.callback = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
        // service is running.
        String action = intent.getAction();

        if (action.equals("com.example.innaalbumoffline.AudioCache.action.START")) {

        }else if (action.equals("com.example.innaalbumoffline.AudioCache.action.SAVE_CACHE")) {

            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaving ignores the request.
            String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when some change is newer than the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.example.innaalbumoffline.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasPendingChanges()) {

                saveCache(filename);
            }
        }else if (action.equals("com.example.innaalbumoffline.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as SAVE_CACHE. loadFile ignores a null or empty name.
            String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadFile(filename);
        }else if (action.equals("com.example.innaalbumoffline.AudioCache.action.SET_ITEM")) {

        }else if (action.equals("com.example.innaalbumoffline.AudioCache.action.DOWNLOAD")) {

            // The DOWNLOAD extras map one to one onto the arguments of download.
            String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra(
                    "com.example.innaalbumoffline.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra(
                    "com.example.innaalbumoffline.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.example.innaalbumoffline.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, autoplayIntent);

        }else if (action.equals("com.example.innaalbumoffline.AudioCache.action.DELETE")) {

            // The boolean result of deleteCachedFile is not reported back to the caller of this
            // intent.
            String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");

            deleteCachedFile(url);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Makes `filename` the current file, and filename must be non-null. The same name is a no-op.
     * When no file has been chosen yet, switchTo merges the entries gathered so far into the map
     * for the new name. Otherwise the old map is registered and saved under its name, and the new
     * map starts without merging. When `cache` is null, it goes straight to switchTo without
     * merging.
     */
    public final void switchCache (String filename) {

        if (filename.length() > 0) {

            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }

                putCache(currentFilename, cache);

                saveCache(currentFilename);
            }

            switchTo(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The loader receiver then
     * merges the current entries into that file's map, makes the result current and deletes the
     * file. Files flagged not-found and the current file are skipped.
     */
    public final void loadAndMerge (String filename) {

        if (filename.length() > 0) {

            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
                }
            }
            if (!notFound) {

                if (!filename.equals(currentFilename)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.innaalbumoffline.extra.FILENAME", filename);
                    intent.putExtra("com.example.innaalbumoffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public final CacheItem getCacheItem (String url) {

        // Returns CacheItem.empty() rather than null once the map has been dropped.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * This method and the accessors below delegate to the current map. When `cache` is null they
     * do nothing, or return false or "".
     */
    public final void setProgress (String url, int progress) {

        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setStatus (String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void markDownloaded(String url, boolean state) {
        if (cache != null) {
            cache.setDownloaded(url, state);
        }
    }

    public final boolean hasEntry (String url) {

        return cache != null ? cache.contains(url) : false;
    }

    public final boolean isCached (String url) {
        return cache != null ? cache.isDownloaded(url) : false;
    }

    public final String getCachedPath(String url) {

        return cache != null ? cache.getPath(url) : "";
    }

    /**
     * Returns false for a missing map, an empty URL, no network according to NetworkUtils, or an
     * entry not marked downloaded. Otherwise it returns true before the deletion itself finishes.
     * A file that no longer exists just has its entry reset to READY, with no broadcast.
     */
    public final boolean deleteCachedFile(String url) {

        if (cache != null && url != null && url.length() > 0) {

            if (NetworkUtils.isAvailable()) {

                if (cache.isDownloaded(url)) {

                    final String path = cache.getPath(url);

                    if (path != null && path.length() > 0) {

                        File file = new File(path);

                        if (file.exists()) {

                            // FileDeleter receives the path and reports back through this
                            // callback. Only on success is the entry reset to not-downloaded and
                            // READY and DELETED sent. On failure the entry keeps its downloaded
                            // state.
                            new FileDeleter(new FileDeleter.Callback() {

                                @Override
                                public final void onResult(boolean state) {

                                    if (state) {
                                        cache.setDownloaded(url, false);

                                        cache.setStatus(url, CacheItem.CacheState.READY);

                                        sendDeleted(url, path);
                                    }else {
                                        sendErrorFor(url,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            }).execute(path);

                        }else {
                            cache.setDownloaded(url, false);

                            cache.setStatus(url, CacheItem.CacheState.READY);

                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the URL is already pending, already cached, or a download was started, and
     * false on empty input, a destroyed service or no network. A cached entry whose file has
     * vanished falls through and is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }

        if (cache != null && url != null && url.length() > 0) {

            if (!overwrite && cache.isDownloaded(url)) {

                String filePath = cache.getPath(url);

                File file = new File(filePath);
                if (file.exists()) {

                    // The shortcut needs both the map's downloaded flag and the file on disk.
                    // Callers get ALREADY_IN_CACHE with the existing path instead of a download.
                    cache.setStatus(url, CacheItem.CacheState.READY);

                    sendAlreadyInCache(url, filePath);

                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {

                // The count rises before startForeground, so every start pairs with one later
                // decrement. The foreground notification starts with empty text until the first
                // PROGRESS reply fills in the file name.
                Notification notification = getNotificationBuilder().setContentText("").
                        build();

                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                cache.setStatus(url, CacheItem.CacheState.QUEUED);

                // The folder is created first and a fresh filename set before getPath, so TO_PATH
                // points at the new name inside an existing folder.
                new File(cache.getFolder()).mkdirs();

                cache.setFilename(url, cache.createFilename(url));

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.innaalbumoffline.extra.FROM_URI", url);

                intent.putExtra("com.example.innaalbumoffline.extra.TO_PATH", cache.getPath(url));

                intent.putExtra("com.example.innaalbumoffline.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.example.innaalbumoffline.extra.AUTOPLAY", autoplay);

                // Tags the download with the file current at this moment. The downloader receiver
                // compares the echoed tag with currentFilename to decide whether the result goes
                // into `cache` or to AudioCacheUpdater.
                intent.putExtra("com.example.innaalbumoffline.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);

                intent.putExtra("com.example.innaalbumoffline.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.example.innaalbumoffline.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file shortcut above is taken.
                intent.putExtra("com.example.innaalbumoffline.extra.OVERWRITE", false);

                ArrayList<String> mimeTypeBlacklist = new ArrayList<>();

                mimeTypeBlacklist.add("text/html");

                intent.putStringArrayListExtra(
                        "com.example.innaalbumoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypeBlacklist);

                startService(intent);

                markPending(url);

                return true;

            }
        }
        return false;
    }

    public final boolean queueDownload(String url) {

        // Plain download: keeps an existing cached file, no autoplay and no autoplay intent.
        return download(url, false, false, null);
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING, and only sends a CANCEL request.
     * Status, the pending set and the counter change later, when FileDownloader replies with
     * CANCELLED.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.innaalbumoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.example.innaalbumoffline.extra.FROM_URI", url);

                intent.putExtra("com.example.innaalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.innaalbumoffline.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(intent);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once with the same "audio_cache" channel id as in onCreate. It is ongoing and
        // alerts only once, so progress updates stay silent.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")

                    .setContentTitle(getString(R.string.status_downloading))

                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under `filename`, which may differ from currentFilename when
     * switchCache saves the old file.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void markPending (String url) {
        // ArraySet ignores duplicates, so repeated DOWNLOADING replies for one URL do not grow the
        // set.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }

        pendingDownloads.add(url);
    }

    final boolean isPending (String url) {
        // False for a null URL or when nothing is pending.
        return pendingDownloads != null && url != null ?
                pendingDownloads.contains(url) : false;
    }

    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private boolean hasPendingChanges() {
        // Both times start at 0, so a fresh service reports no pending changes until something
        // changes.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Ignores empty names, a null map, and a name already being saved. The intent carries only the
     * filename, and the map is registered in cacheMaps under that name just before. A different
     * name replaces savingFilename, so the saver receiver then ignores replies for the earlier
     * file.
     */
    private void startSaving (String filename, AudioCacheMap mapToSave) {

        if (filename != null && filename.length() > 0 && mapToSave != null) {

            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCache(filename, mapToSave);
                intent.putExtra("com.example.innaalbumoffline.extra.FILENAME", filename);
                this.savingFilename = filename;
                savingTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Skips a name that is already loading. loadingFilename is cleared when LOADED arrives for the
     * current file, or on CANCELLED, on FILE_NOT_FOUND without merge, or on ERROR without merge.
     */
    final void loadFile (String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.innaalbumoffline.extra.FILENAME", filename);
                loadingFilename = filename;

                startService(intent);

                // A load queued behind a save must not run twice, so the queued name is cleared
                // once requested here.
                if (filename.equals(pendingFilename)) {

                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * If no map is registered for `filename`, a new empty map becomes current, is registered and
     * is loaded. When LOADED arrives, switchTo(filename, true) runs again. If the registry then
     * holds a different map for that name, the interim map's entries are merged into it, so
     * changes made while loading survive. If a map already exists, it gets this service's callback
     * and listener, and absorbs the previous map only when `load` is true.
     */
    private void switchTo(String filename, boolean load) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {

            cache = new AudioCacheMap(mapCallback);
            cache.listener = statusListener;

            putCache(filename, cache);

            loadFile(filename);
        }else {

            map.callback = mapCallback;
            map.listener = statusListener;

            if (load && cache != null && map != cache) {

                map.merge(cache);
            }

            cache = map;
        }

        currentFilename = filename;
    }

    /**
     * STATUS carries the CacheState constant's name and FILE carries the URL.
     */
    private void sendStatusChange(String url, String state) {

        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.STATUS", state);

        intent.putExtra("com.example.innaalbumoffline.extra.FILE", url);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the file is already on disk, with its path.
     */
    private void sendAlreadyInCache(String url, String path) {

        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.FROM_URI", url);
        intent.putExtra("com.example.innaalbumoffline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished in the current map and for those the updater recorded elsewhere.
     */
    final void sendDownloaded(String url, String path) {

        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.FROM_URI", url);
        intent.putExtra("com.example.innaalbumoffline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String url, String path) {

        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.FROM_URI", url);
        intent.putExtra("com.example.innaalbumoffline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file, and after a merge-and-delete load completes.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. Only the filename tells them apart.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message. It is used when a helper gave no detail.
     */
    final void sendError() {

        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a URL or file, carrying a readable message.
     */
    final void sendErrorFor(String file, String error) {

        Intent intent = new Intent();

        intent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.innaalbumoffline.extra.ERROR_MESSAGE", error);

        intent.putExtra("com.example.innaalbumoffline.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies for downloads that AudioCacheUpdater recorded in another cache file. SAVED
     * fires any autoplay intent and always broadcasts DOWNLOADED. The pending set and the counter
     * only change if this instance still tracks the URL. A PendingIntent that was cancelled is
     * ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.innaalbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.KEY");

                if (url != null && url.length() > 0) {

                    String path = intent.getStringExtra("com.example.innaalbumoffline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.innaalbumoffline.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.innaalbumoffline.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    // Removing the URL before the decrement keeps the set and the counter in step.
                    // The set drops to null once empty.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(url, path);

                        // Example with two downloads running: the first finish takes the count
                        // from 2 to 1 and the service stays foreground. The second takes it to 0,
                        // which saves changes and calls stopForeground(true), removing the
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else {
                        sendDownloaded(url, path);
                    }
                }
            }else if ("com.example.innaalbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater only releases the pending slot and the
                // counter. Neither is rebroadcast.
                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }else if ("com.example.innaalbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra(
                        "com.example.innaalbumoffline.extra.KEY");

                if (url != null && url.length() > 0) {

                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. sameFilename is true when the download was tagged with the
     * current file. Otherwise a reply only touches `cache` when the current map already contains
     * the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String expectedFilename = intent.getStringExtra("com.example.innaalbumoffline.extra.AUDIO_CACHE_FILENAME");
            boolean sameFilename = expectedFilename != null &&
                    expectedFilename.equals(currentFilename);

            if ("com.example.innaalbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");
                // Marks the entry DOWNLOADING and pending, then relays the event with its target
                // path as AudioCache DOWNLOADING.
                if (url != null && url.length() > 0 && (sameFilename || cache.contains(url))) {
                    String path = intent.getStringExtra("com.example.innaalbumoffline.extra.TO_PATH");

                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    markPending(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.innaalbumoffline.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.example.innaalbumoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.innaalbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {

                    // Updates the current map: the entry is marked downloaded, its status set, any
                    // autoplay intent fired, and the URL unpended before DOWNLOADED is broadcast.
                    if (sameFilename || cache.contains(url)) {

                        String path = intent.getStringExtra("com.example.innaalbumoffline.extra.TO_PATH");

                        cache.setDownloaded(url, true);

                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                "com.example.innaalbumoffline.extra.AUTOPLAY", false);

                        if (autoplay) {

                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.innaalbumoffline.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }catch (PendingIntent.CanceledException ex) { }
                            }
                        }
                        // The decrement is skipped only for a download tagged with another file
                        // that this instance is not tracking. The clamp at 0 absorbs any other
                        // extra decrement.
                        boolean pendingKnown = true;
                        if (!sameFilename && !isPending(url)) {
                            pendingKnown = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(url, path);

                        if (pendingKnown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there.
                    if (!sameFilename) {

                        // This runs whether or not the block above ran, so a URL found in both
                        // maps is recorded in both. The updater gets all of the downloader's
                        // extras, with the cache filename, KEY and PATH set explicitly. Nothing is
                        // sent if any of the three is empty.
                        String path = intent.getStringExtra(
                                "com.example.innaalbumoffline.extra.TO_PATH");

                        if (expectedFilename != null && !expectedFilename.isEmpty()
                                && url != null && !url.isEmpty() && path != null
                                && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.innaalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.example.innaalbumoffline.extra.AUDIO_CACHE_FILENAME",
                                    expectedFilename);
                            updaterIntent.putExtra("com.example.innaalbumoffline.extra.KEY", url);
                            updaterIntent.putExtra("com.example.innaalbumoffline.extra.PATH", path);

                            // Started as a foreground service, matching how the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.example.innaalbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFilename || cache.contains(url))) {
                    // Byte counts default to 0 when missing, and are cast to int for the
                    // notification's progress bar.
                    long progress = intent.getLongExtra(
                            "com.example.innaalbumoffline.extra.PROGRESS_BYTES", 0);

                    long total = intent.getLongExtra(
                            "com.example.innaalbumoffline.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.example.innaalbumoffline.extra.TO_PATH");

                    // The notification text is the last path segment, trying "/" first and then
                    // "\". Example: "/files/audio/song.mp3" gives "song.mp3". A path with neither
                    // separator is shown whole.
                    String filename = "";
                    if (path != null) {
                        filename = path;

                        String separator = "/";
                        int index = filename.lastIndexOf(separator);
                        if (index < 0) {
                            separator = "\\";
                            index = filename.lastIndexOf(separator);
                        }
                        if (index >= 0) {
                            filename = filename.substring(index + separator.length());
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)

                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Posted under the same id as the foreground notification, so it replaces that
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.innaalbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFilename || cache.contains(url))) {
                    // The cancellation only shows up as the entry's new status. Apart from that,
                    // only the pending set and the counter change.
                    cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    boolean pendingKnown = true;
                    if (!sameFilename && !isPending(url)) {
                        pendingKnown = false;
                    }

                    if (pendingKnown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.innaalbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.example.innaalbumoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (sameFilename || cache.contains(url))) {
                    // Forwards the downloader's message when there is one. Otherwise it sends the
                    // generic error.
                    cache.setStatus(url, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra(
                            "com.example.innaalbumoffline.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        sendErrorFor(url, error);
                    }else {
                        sendError();
                    }

                    boolean pending = true;
                    if (!sameFilename && !isPending(url)) {
                        pending = false;
                    }

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, separating merge-and-delete loads from normal loads by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.innaalbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.innaalbumoffline.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean cleared = false;
                        // A merge only applies to a file other than the current one that has a
                        // registered map. The loaded map takes in the current entries, becomes
                        // `cache`, and is registered under currentFilename. The loaded file's own
                        // content thus moves into the current file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);

                            if (map != null) {

                                if (map != null) {

                                    map.callback = mapCallback;
                                    map.listener = statusListener;

                                    if (map != cache && cache != null) {

                                        map.merge(cache);
                                    }

                                    cache = map;

                                    putCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The stored file is deleted in the background,
                                // and the result is ignored.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {

                                        @Override
                                        public final void onResult(boolean state) {
                                            // Nothing to do once the merged file is deleted.
                                        }

                                    }).execute(filePath);
                                }

                                // Flagging the file and dropping its registry entry stop
                                // loadAndMerge from requesting it again, and keep the old name
                                // from pointing at the merged map.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                cleared = true;
                            }
                        }

                        if (cleared) {
                            // The merged content is unsaved, so stamping the change time lets the
                            // next saveIfChanged write it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }else {
                        // A normal load is applied only if its file is still current. Replies for
                        // a file switched away from are dropped.
                        if (filename.equals(currentFilename)) {

                            switchTo(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }else if ("com.example.innaalbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.example.innaalbumoffline.extra.FILENAME");

                // Only the outstanding load can be cancelled. Older replies are ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    sendCancelled(filename);

                    loadingFilename = "";
                }
            }else if ("com.example.innaalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.innaalbumoffline.extra.MERGE_AND_DELETE", false);

                // For a merge, a missing file is only flagged, so it is not requested again. For a
                // normal load it becomes an error if it matches the outstanding request.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {

                        sendError();

                        loadingFilename = "";
                    }
                }
            }else if ("com.example.innaalbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.innaalbumoffline.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently. The file is not flagged, so a
                // later loadAndMerge may try it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {

                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome counts only for the file in savingFilename. All three clear it and then
     * start any queued pendingFilename load, so a load waits until the running save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.innaalbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Only success moves lastSavedTime. After CANCELLED or ERROR,
                    // hasPendingChanges stays true and the next saveIfChanged retries. A change
                    // made while the saver ran stays pending.
                    lastSavedTime = savingTime;

                    // Relays success to clients as AudioCache SAVED with the saved filename.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.innaalbumoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.innaalbumoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }else if ("com.example.innaalbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Clients see a cancelled save through the same CANCELLED event as a cancelled
                    // load.
                    sendCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }else if ("com.example.innaalbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.example.innaalbumoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // A failed save is reported with the generic error. lastSavedTime is
                    // unchanged, so the map stays marked as changed.
                    sendError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
