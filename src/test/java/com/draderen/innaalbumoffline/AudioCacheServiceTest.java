/*
 * Exercises the audio cache end to end against a JDK HttpServer on a loopback port. setUp clears
 * the static cacheMaps, binds AudioCacheService through ServiceHost and through a second
 * ServiceConnection that yields its CacheManager, and records every cache broadcast sent through
 * LocalBroadcastManager. Tests either send action intents through run, which the host then
 * handles, or call manager and service methods directly, then check broadcasts in order, with
 * STATUS_CHANGE states kept apart, cache item states and files on disk. The release latch holds
 * /slow responses partway until a test or tearDown counts it down.
 */
package com.draderen.innaalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, driven through AudioCacheService's intents and binder, against an HTTP
 * server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action and extra name the cache uses.
	 */
	private static final String	P = "com.example.innaalbumoffline.";
	/**
	 * Length of every 200 body, so a finished download is exactly this many bytes.
	 */
	private static final int	SIZE = 20000;

	private final Application		app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in order; tests clear it to look only at what follows.
	 */
	private final List<Intent>		got = new ArrayList<>();
	/**
	 * Counted down once; until then each /slow response stops after 8192 bytes.
	 */
	private final CountDownLatch	release = new CountDownLatch(1);
	private HttpServer				server;
	private String					base;
	private ServiceHost				host;
	private CacheManager			manager;
	private AudioCacheService		service;
	/**
	 * Raised for each intent handed to FileDownloader by hand, so each gets its own start id.
	 */
	private int						startId;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception
	{
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Port 0 lets the system pick a free port, read back below to build base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets other requests be served while a /slow response waits on the latch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		host = new ServiceHost(app);
		host.bind(AudioCacheService.class);
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The binder is cast unchecked to LocalBinder<CacheManager>, hence the
				// SuppressWarnings.
				manager = ((LocalBinder<CacheManager>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric lists the bind as a start without action, which Android never delivers.
		shadowOf(app).getNextStartedService();
		// Idling delivers the bind, so manager is set before any test uses it.
		host.idle();
		service = host.service(AudioCacheService.class);
		// Matches the updater's SAVED and each AudioCache broadcast, including STATUS_CHANGE,
		// which actions() and states() then split.
		IntentFilter	filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
		for(String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Counted down first, so a /slow handler still waiting writes its rest and returns instead
		// of holding its thread up to 20 seconds.
		release.countDown();
		host.destroyAll();
		server.stop(0);
	}

	// Audio for *.mp3, a page for *.html, 404 for /missing*; /slow* sends 8192 bytes, then the rest once released.
	private void serve(HttpExchange exchange) throws IOException
	{
		String	path = exchange.getRequestURI().getPath();
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
		if(path.startsWith("/missing"))
		{
			// Length -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[]	body = new byte[SIZE];
		Arrays.fill(body, (byte) 'x');
		exchange.sendResponseHeaders(200, SIZE);
		try(OutputStream out = exchange.getResponseBody())
		{
			if(path.startsWith("/slow"))
			{
				out.write(body, 0, 8192);
				out.flush();
				// After the 20 second timeout the handler goes on and writes the rest anyway.
				release.await(20, TimeUnit.SECONDS);
			}
			// For /slow this writes from offset 8192 the remaining 20000 - 8192 = 11808 bytes;
			// otherwise all 20000 from offset 0.
			out.write(body, path.startsWith("/slow") ? 8192 : 0, path.startsWith("/slow") ? SIZE - 8192 : SIZE);
		}
		catch(InterruptedException e)
		{
			// Interruption becomes an IOException, the checked type the handler may throw.
			throw new IOException(e);
		}
	}

	private void run(String action, Object... extras) throws Exception
	{
		Intent	intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// Extras come as name, value pairs, e.g. "FROM_URI", url; Boolean and PendingIntent values
		// get their typed putExtra, anything else is cast to String.
		for(int i = 0; i < extras.length; i += 2)
		{
			String	key = P + "extra." + extras[i];
			if(extras[i + 1] instanceof Boolean)
				intent.putExtra(key, (Boolean) extras[i + 1]);
			else if(extras[i + 1] instanceof PendingIntent)
				intent.putExtra(key, (PendingIntent) extras[i + 1]);
			else
				intent.putExtra(key, (String) extras[i + 1]);
		}
		app.startService(intent);
		// The start is handled here, so when run returns the action has been processed.
		host.runStarted();
	}

	private void switchCache(String filename) throws Exception
	{
		// Switching may start service work, which runStarted then runs.
		manager.switchCache(filename);
		host.runStarted();
	}

	/** The broadcasts received but STATUS_CHANGE, without the AudioCache prefix. */
	private List<String> actions()
	{
		// The first replace turns an AudioCache action into e.g. "SAVED"; the updater's SAVED
		// keeps "AudioCacheUpdater.broadcast.SAVED" after the second.
		List<String>	ret = new ArrayList<>();
		for(Intent intent : got)
			if(!intent.getAction().endsWith("STATUS_CHANGE"))
				ret.add(intent.getAction().replace(P + "AudioCache.broadcast.", "").replace(P, ""));
		return ret;
	}

	/**
	 * The STATUS extra of each STATUS_CHANGE, in arrival order.
	 */
	private List<String> states()
	{
		List<String>	ret = new ArrayList<>();
		for(Intent intent : got)
			if(intent.getAction().endsWith("STATUS_CHANGE"))
				ret.add(extra(intent, "STATUS"));
		return ret;
	}

	/**
	 * The latest broadcast with exactly this action, or null when none came.
	 */
	private Intent last(String action)
	{
		Intent	ret = null;
		for(Intent intent : got)
			if(intent.getAction().equals(P + "AudioCache.broadcast." + action))
				ret = intent;
		return ret;
	}

	private static String extra(Intent intent, String name)
	{
		return intent.getStringExtra(P + "extra." + name);
	}

	private PendingIntent autoplay()
	{
		return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Reads Robolectric's record of sent broadcasts, so it turns true once an autoplay
	 * PendingIntent has been fired.
	 */
	private boolean autoplaySent()
	{
		for(Intent intent : shadowOf(app).getBroadcastIntents())
			if("autoplay".equals(intent.getAction()))
				return true;
		return false;
	}

	@Test
	public void downloadFetchesTheUrlIntoTheCacheFolder() throws Exception
	{
		switchCache("a.cache");
		// Cleared after the switch, so only the download's broadcasts remain.
		got.clear();
		String	url = base + "a/1.mp3";
		run("DOWNLOAD", "FROM_URI", url, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay());
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
		// States run QUEUED, DOWNLOADING, DOWNLOADED; the save shows only among the actions.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
		assertEquals("a.cache", extra(last("SAVED"), "FILENAME"));
		File	file = new File(manager.getCachedPath(url));
		assertEquals(file.getPath(), extra(last("DOWNLOADED"), "TO_PATH"));
		// The file goes into the external Downloads folder, named with .mp3.
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
		assertTrue(file.getName().endsWith(".mp3"));
		assertEquals(SIZE, file.length());
		// No .part file is left once the download is done.
		assertFalse(new File(file.getPath() + ".part").exists());
		assertTrue(manager.isCached(url));
		assertTrue(service.hasEntry(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).status);
		assertTrue(autoplaySent());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelDownloadStopsRunningAndQueuedDownloads() throws Exception
	{
		switchCache("a.cache");
		String	slow = base + "slow.mp3";
		String	queued = base + "a/2.mp3";
		// Both go through the manager; their FileDownloader intents are then fed to onStartCommand
		// by hand below.
		manager.download(slow, false, false, null);
		manager.download(queued, false, false, null);
		// Both requests reach the downloader at once; the first then waits on the server.
		FileDownloader	downloader = host.service(FileDownloader.class);
		Intent			intent;
		while((intent = shadowOf(app).getNextStartedService()) != null)
			downloader.onStartCommand(intent, 0, ++startId);
		NotificationManager	notificationManager = app.getSystemService(NotificationManager.class);
		Notification		notification = null;
		// Polls up to 1000 times at 10 ms, idling the main looper, until the download notification
		// shows progress above 0.
		for(int i = 0; i < 1000 && (notification == null || notification.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
		}
		String	slowPath = manager.getCachedPath(slow);
		String	queuedPath = manager.getCachedPath(queued);
		assertEquals(new File(slowPath).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The server has sent only 8192 bytes so far, so progress cannot exceed that.
		assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) <= 8192);
		// The maximum matches the 20000 bytes the server announces as the response length.
		assertEquals(SIZE, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(slow).status);

		service.cancelDownload(slow);
		service.cancelDownload(queued);
		while((intent = shadowOf(app).getNextStartedService()) != null)
			downloader.onStartCommand(intent, 0, ++startId);
		// Releasing lets the stalled read end; the downloader's own looper, read by reflection, is
		// then idled so its queued work runs before the host idles.
		release.countDown();
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		host.idle();
		for(String url : new String[] {slow, queued})
			assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).status);
		for(String path : new String[] {slowPath, queuedPath})
		{
			assertFalse(new File(path).exists());
			// Neither the final file nor its .part remains after a cancel.
			assertFalse(new File(path + ".part").exists());
		}
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception
	{
		switchCache("a.cache");
		String	url = base + "a/1.mp3";
		run("DOWNLOAD", "FROM_URI", url);
		String	path = manager.getCachedPath(url);
		run("DELETE", "FROM_URI", url);
		assertEquals(url, extra(last("DELETED"), "FROM_URI"));
		assertEquals(path, extra(last("DELETED"), "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(manager.isCached(url));
		// After a delete the item goes back to READY, not to a cancelled or error state.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).status);
	}

	@Test
	public void saveCacheWritesAndLoadCacheReadsThePrivateFile() throws Exception
	{
		switchCache("s.cache");
		String	url = base + "a/1.mp3";
		got.clear();
		service.setStatus(url, CacheItem.CacheState.ERROR);
		// A second identical status sends no further STATUS_CHANGE, so exactly one ERROR is
		// recorded, with the URL as FILE.
		service.setStatus(url, CacheItem.CacheState.ERROR);
		host.idle();
		assertEquals(Arrays.asList("ERROR"), states());
		assertEquals(url, extra(got.get(0), "FILE"));
		service.markDownloaded(url, true);
		service.setProgress(url, 42);
		run("SAVE_CACHE");
		// With nothing changed since the first save, ONLY_IF_CHANGED sends no SAVED, so one SAVED
		// stands.
		run("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertEquals(Arrays.asList("SAVED"), actions());
		// The 5 ms pause separates the next change from the previous save; ONLY_IF_CHANGED then
		// saves again.
		Thread.sleep(5);
		service.setStatus(base + "a/2.mp3", CacheItem.CacheState.QUEUED);
		run("SAVE_CACHE", "FILENAME", "s.cache", "ONLY_IF_CHANGED", true);
		assertEquals(Arrays.asList("SAVED", "SAVED"), actions());
		// A change made while the saver is still writing is saved by the next request.
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		// Started by hand with id 99, so the change below lands while this save is pending.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 99);
		Thread.sleep(5);
		service.setStatus(base + "a/3.mp3", CacheItem.CacheState.QUEUED);
		host.runStarted();
		run("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		// Four SAVED in all: the two earlier, the one started by hand, and the ONLY_IF_CHANGED one
		// that picks up the a/3.mp3 change.
		assertEquals(Arrays.asList("SAVED", "SAVED", "SAVED", "SAVED"), actions());

		// Changes held only in memory give way to the file's downloaded entry.
		service.markDownloaded(url, false);
		service.setStatus(url, CacheItem.CacheState.CANCELLED);
		service.setProgress(url, 0);
		run("LOAD_CACHE");
		assertEquals("s.cache", extra(last("LOADED"), "FILENAME"));
		CacheItem	item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.ERROR, item.status);
		assertEquals(42, item.progress);
		assertTrue(item.downloaded);
		// The loaded item brings back the saved ERROR, progress 42 and downloaded flag, and the
		// a/2.mp3 entry as QUEUED.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(base + "a/2.mp3").status);
	}

	@Test
	public void switchCacheKeepsAndSavesTheCurrentMap() throws Exception
	{
		String	url = base + "a/1.mp3";
		switchCache("a.cache");
		service.markDownloaded(url, true);
		switchCache("b.cache");
		// Switching away saves the current map to a.cache first; the b.cache map then has no entry
		// for the URL.
		assertEquals("a.cache", extra(last("SAVED"), "FILENAME"));
		assertTrue(app.getFileStreamPath("a.cache").exists());
		assertFalse(manager.isCached(url));
		switchCache("a.cache");
		assertTrue(manager.isCached(url));

		switchCache("b.cache");
		// Dropping a.cache from memory makes the switch back read the file, shown by LOADED naming
		// a.cache.
		AudioCacheService.putCache("a.cache", null);
		switchCache("a.cache");
		assertEquals("a.cache", extra(last("LOADED"), "FILENAME"));
		assertTrue(manager.isCached(url));
	}

	@Test
	public void loadAndMergeJoinsAnotherCacheFileOnce() throws Exception
	{
		String	one = base + "a/1.mp3";
		String	two = base + "b/2.mp3";
		switchCache("b.cache");
		service.markDownloaded(two, true);
		switchCache("a.cache");
		service.markDownloaded(one, true);
		service.loadAndMerge("b.cache");
		host.runStarted();
		assertEquals("b.cache", extra(last("LOADED"), "FILENAME"));
		assertTrue(manager.isCached(one));
		assertTrue(manager.isCached(two));
		// After the merge b.cache is gone both from private storage and from the in-memory maps.
		assertFalse(app.getFileStreamPath("b.cache").exists());
		assertNull(AudioCacheService.getCache("b.cache"));
		service.loadAndMerge("b.cache");
		// A second merge of the same name starts no service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadEndingAfterASwitchIsRecordedByTheUpdater() throws Exception
	{
		String	url = base + "a/1.mp3";
		switchCache("a.cache");
		manager.download(url, false, true, autoplay());
		// The switch comes while the download is still pending, so it ends after a.cache is no
		// longer current.
		switchCache("b.cache");
		List<String>	actions = actions();
		assertTrue(actions.indexOf("AudioCacheUpdater.broadcast.SAVED") >= 0);
		// DOWNLOADED comes after the updater's SAVED, yet the entry still reaches a.cache.
		assertTrue(actions.indexOf("DOWNLOADED") > actions.indexOf("AudioCacheUpdater.broadcast.SAVED"));
		String	path = extra(last("DOWNLOADED"), "TO_PATH");
		assertEquals(SIZE, new File(path).length());
		assertTrue(autoplaySent());
		assertFalse(manager.isCached(url));
		// A standalone map reads the file to check what the updater wrote, apart from the
		// service's maps.
		AudioCacheMap	saved = new AudioCacheMap(null);
		try(FileInputStream in = new FileInputStream(app.getFileStreamPath("a.cache")))
		{
			saved.read(in);
		}
		assertTrue(saved.isDownloaded(url));
		assertEquals(path, saved.getPath(url));
		assertTrue(AudioCacheService.getCache("a.cache").isDownloaded(url));
	}

	@Test
	public void repeatedRequestStartsNothingAndTheLastDownloadSaves() throws Exception
	{
		String	one = base + "a/1.mp3";
		switchCache("a.cache");
		assertTrue(manager.download(one, false, false, null));
		assertTrue(manager.download(one, false, false, null));
		// The repeated request while the first is pending starts no second service.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		host.runStarted();
		String	path = manager.getCachedPath(one);

		got.clear();
		assertTrue(manager.download(one, false, false, null));
		// Once cached, a request starts nothing; ALREADY_IN_CACHE with the path arrives after
		// idling and the item stays READY.
		assertNull(shadowOf(app).peekNextStartedService());
		host.idle();
		assertEquals(path, extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(one).status);
		manager.download(base + "a/2.mp3", false, false, null);
		host.runStarted();
		// The next real download ends with SAVED, after the earlier ALREADY_IN_CACHE.
		assertEquals(Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
	}

	@Test
	public void refusedTypeAndErrorStatusGiveError() throws Exception
	{
		switchCache("a.cache");
		// The page is refused by its text/html type and the missing file by its 404; each error
		// message names that type or code.
		for(String[] request : new String[][] {{"page.html", "text/html"}, {"missing.mp3", "404"}})
		{
			String	url = base + request[0];
			got.clear();
			run("DOWNLOAD", "FROM_URI", url);
			assertTrue(extra(last("ERROR"), "ERROR_MESSAGE").contains(request[1]));
			assertEquals(url, extra(last("ERROR"), "FILE"));
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).status);
			assertFalse(manager.isCached(url));
			assertFalse(new File(manager.getCachedPath(url)).exists());
			assertFalse(new File(manager.getCachedPath(url) + ".part").exists());
		}
	}

	@Test
	public void missingCacheFilesGiveErrorAndAreNotMergedAgain() throws Exception
	{
		run("LOAD_CACHE", "FILENAME", "none.cache");
		// Loading a file never written sends a single ERROR.
		assertEquals(Arrays.asList("ERROR"), actions());
		service.loadAndMerge("gone.cache");
		host.runStarted();
		service.loadAndMerge("gone.cache");
		// A failed merge starts nothing when repeated for the same name.
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
