/*
 * Tests six playlist-manager IntentServices, each found by reflection from an album id, by sending
 * them LOAD, EXPAND, SAVE and CANCEL intents and checking the local broadcasts they send back.
 * use() points the fields at one manager and registers a receiver that appends each broadcast's
 * action suffix and status to got. start() clears got, queues the intents and has ServiceHost
 * deliver them, then returns what was heard. The managers' static accessors are reached through
 * call(), which matches a method by name prefix, return type and argument count. Each test loops
 * over all six managers in turn.
 */
package com.draderen.innaalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The six playlist managers' jobs, started as the album screens start them, and their branches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Each row pairs an album id with the package segment that builds that manager's action and
	 * extra prefixes.
	 */
	private static final String[][]	MANAGERS = { { "471013", "samplestudio" }, { "472452", "example" },
			{ "472455", "example" }, { "472457", "example" }, { "472459", "sampledev" }, { "472461", "example" } };
	/**
	 * Extra-name stems whose lowercase forms also name the album's resource arrays; index order is
	 * path, title, description, type.
	 */
	private static final String[]	ARRAYS = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };

	private final Application		app = RuntimeEnvironment.getApplication();
	/**
	 * A new host per test instance resets the shared LocalBroadcastManager, so receivers from
	 * earlier tests no longer hear anything.
	 */
	private final ServiceHost		host = new ServiceHost(app);
	/**
	 * Broadcasts heard since the last start or race, each as "SUFFIX STATUS" or just "SUFFIX".
	 */
	private final List<String>		got = new ArrayList<>();
	private Class<?>				manager;
	private String					id;
	private String					action;
	private String					extra;
	private String					file;

	@After
	public void tearDown()
	{
		// Destroys the services still alive and stops the AsyncTask thread.
		host.destroyAll();
	}

	@Test
	public void albumSavesItsExpandedPlaylistOnFirstLaunchAndLoadsItOnTheNext() throws Exception
	{
		for(String[] m : MANAGERS)
		{
			use(m);
			// No playlist file exists yet, so the load reports NOT_FOUND.
			assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", start((Intent) call("createLoadIntent", Intent.class, app, file)));
			String title = app.getString(app.getResources().getIdentifier("album_" + id + "_title", "string", app.getPackageName()));
			// Sets a playlist with only id and title; the expansion adds the album's tracks from
			// the array extras.
			call("set", void.class, new Playlist.PlaylistExpander(id, title).build());
			// SAVE_AFTER_EXPANDING makes the expansion go on to save the file, hence two
			// broadcasts.
			assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", start(expand(file)));
			// An empty prefix matches the manager's static PlaylistStatus query that takes a
			// context.
			assertEquals(PlaylistStatus.SAVED, call("", PlaylistStatus.class, app));

			// Clears the in-memory playlist, so the next load must read the file.
			call("set", void.class, (Object) null);
			assertEquals("[PLAYLIST_LOADED]", start((Intent) call("createLoadIntent", Intent.class, app, file)));
			assertEquals(PlaylistStatus.FRESH, call("", PlaylistStatus.class, app));
			Playlist loaded = (Playlist) call("get", Playlist.class);
			// The loaded playlist is also handed to AudioService as the very same instance.
			assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
			assertEquals(id + " " + title, loaded.id + " " + loaded.title);
			assertEquals(2, loaded.tracks.size());
			for(int i = 0; i < 2; i++)
			{
				AudioItem track = loaded.tracks.get(i);
				// Each track's four fields must equal the four arrays' entries at the same index,
				// concatenated.
				assertEquals(array(0)[i] + array(1)[i] + array(2)[i] + array(3)[i], track.path + track.title + track.description + track.type);
			}
		}
	}

	@Test
	public void loadTellsFreshFromStaleMissingUnreadableAndNotAPlaylist() throws Exception
	{
		for(String[] m : MANAGERS)
		{
			use(m);
			new Playlist.PlaylistLoader(playlist()).save(app, file);
			// A file saved just now falls within the 60000 ms maximum age.
			assertEquals("[PLAYLIST_LOADED]", start(load(60000)));
			Playlist loaded = (Playlist) call("get", Playlist.class);
			assertEquals("a w d g 2", loaded.author + " " + loaded.artwork + " " + loaded.description + " " + loaded.genre + " " + loaded.tracks.size());
			// A stamp an hour in the past is older than 60 s, so the load reports STALE.
			stamp(-3600000);
			assertEquals("[PLAYLIST_NOT_LOADED STALE]", start(load(60000)));
			// A stamp an hour in the future is reported STALE as well.
			stamp(3600000);
			assertEquals("[PLAYLIST_NOT_LOADED STALE]", start(load(60000)));
			// With a maximum age of zero, the file loads despite the stamp an hour ahead.
			assertEquals("[PLAYLIST_LOADED]", start(load(0)));

			try(RandomAccessFile raf = new RandomAccessFile(app.getFileStreamPath(file), "rw"))
			{
				// Dropping the last two bytes truncates the file; the load reports ERROR_LOADING,
				// not NOT_FOUND.
				raf.setLength(raf.length() - 2);
			}
			assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", start(load(0)));
			try(OutputStream out = app.openFileOutput(file, 0))
			{
				// Plain M3U text is not in the saved format and is also rejected.
				out.write("#EXTM3U\nhttp://localhost:8080/1.mp3\n".getBytes("UTF-8"));
			}
			assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", start(load(0)));
			assertEquals(PlaylistStatus.ERROR_LOADING, call("", PlaylistStatus.class, app));
			// An empty filename and a missing filename each produce an ERROR broadcast instead of
			// PLAYLIST_NOT_LOADED; both intents are delivered in order.
			assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_LOADING]", start(load(0).putExtra(extra + "FILENAME", ""), job("LOAD", null)));
			assertEquals(PlaylistStatus.ERROR_LOADING, call("", PlaylistStatus.class, app));
		}
	}

	@Test
	public void expandCopiesTheSharedPlaylistWithTheAlbumTracks() throws Exception
	{
		for(String[] m : MANAGERS)
		{
			use(m);
			// With no playlist set, the expansion has nothing to copy.
			assertEquals("[ERROR ERROR_EXPANDING]", start(expand(file)));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, call("", PlaylistStatus.class, app));

			Playlist base = playlist();
			call("set", void.class, base);
			// Hands AudioService the base playlist, which the expansion is expected to clear.
			AudioService.onPlaylistLoaded(base);
			// With an empty filename, nothing is saved despite SAVE_AFTER_EXPANDING, so only
			// EXPANDED is heard.
			assertEquals("[PLAYLIST_EXPANDED]", start(expand("")));
			assertEquals(PlaylistStatus.EXPANDED, call("", PlaylistStatus.class, app));
			assertNull(ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
			Playlist expanded = (Playlist) call("get", Playlist.class);
			// The copy keeps the base's id and metadata; its tracks come from the arrays.
			assertEquals(id + " t a w d g " + array(0)[1], expanded.id + " " + expanded.title + " " + expanded.author + " "
					+ expanded.artwork + " " + expanded.description + " " + expanded.genre + " " + expanded.tracks.get(1).path);
		}
	}

	@Test
	public void saveWritesTheSharedPlaylistOrReportsError() throws Exception
	{
		for(String[] m : MANAGERS)
		{
			use(m);
			// SAVE fails when no playlist is set.
			assertEquals("[ERROR ERROR_SAVING]", start(job("SAVE", file)));
			call("set", void.class, playlist());
			// With a playlist but no filename, SAVE fails and writes no file.
			assertEquals("[ERROR ERROR_SAVING]", start(job("SAVE", null)));
			assertFalse(app.getFileStreamPath(file).exists());
			assertEquals("[PLAYLIST_SAVED]", start(job("SAVE", file)));
			assertEquals(PlaylistStatus.SAVED, call("", PlaylistStatus.class, app));
			// The saved file loads back.
			assertEquals("[PLAYLIST_LOADED]", start(load(0)));
		}
	}

	@Test
	public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception
	{
		for(String[] m : MANAGERS)
		{
			use(m);
			new Playlist.PlaylistLoader(playlist()).save(app, file);
			// CANCEL arrives while LOAD is still queued on the worker.
			assertEquals("[ERROR CANCELLED_LOADING]", race(load(0)));
			assertNull(call("get", Playlist.class));
			call("set", void.class, playlist());
			assertEquals("[ERROR CANCELLED_EXPANDING]", race(expand(id)));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("", PlaylistStatus.class, app));
			// The cancelled expansion, which would have saved under the name id, created no file.
			assertFalse(app.getFileStreamPath(id).exists());
		}

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, file);
		// After load, switching the loader to CANCEL makes read return null and flags it as
		// cancelled.
		loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		assertNull(loader.read(app));
		assertTrue(loader.isCancelled());
	}

	@Test
	public void statusQueriesReadTheStoredStatus() throws Exception
	{
		for(String[] m : MANAGERS)
		{
			use(m);
			// With no stored status, the query reports UNKNOWN and all three flags are false.
			assertEquals("UNKNOWN false false false", queries());
			// Each entry holds a status name, then the expected isLoading, isExpanding and
			// isSaving results.
			for(String expected : new String[] { "LOADING true false false", "EXPANDING true true true", "SAVING false false true", "SAVED false false false" })
			{
				// The preferences name is the action prefix without its trailing dot; commit
				// writes synchronously before the queries run.
				app.getSharedPreferences(action.substring(0, action.length() - 1), 0).edit().putString("STATUS", expected.split(" ")[0]).commit();
				assertEquals(expected, queries());
			}
		}
	}

	private void use(String[] m) throws Exception
	{
		id = m[0];
		// For example, row {"472452","example"} gives
		// "com.example.innaalbumoffline.Audio472452.PlaylistManager.".
		action = "com." + m[1] + ".innaalbumoffline.Audio" + id + ".PlaylistManager.";
		extra = "com." + m[1] + ".innaalbumoffline.PlaylistManager.extra.";
		file = id + ".playlist";
		// For example, Audio472452_PlaylistManager in this test's package.
		manager = Class.forName(getClass().getPackage().getName() + ".Audio" + id + "_PlaylistManager");
		// The playlist is static, so a value left by an earlier test is cleared first.
		call("set", void.class, (Object) null);
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(action + "broadcast." + name);
		// Lets broadcasts that carry the default category match; broadcasts without categories
		// match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(extra + "STATUS");
				// Adding 10 skips "broadcast."; for example, ERROR carrying ERROR_SAVING is
				// recorded as "ERROR ERROR_SAVING".
				got.add(intent.getAction().substring(action.length() + 10) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	/** Calls the manager's static method whose name starts so and that returns that type. */
	private Object call(String name, Class<?> returns, Object... args) throws Exception
	{
		// The first match wins, and getDeclaredMethods has no set order, so a prefix must pick out
		// one method.
		for(Method method : manager.getDeclaredMethods())
			if(Modifier.isStatic(method.getModifiers()) && method.getName().startsWith(name)
					&& method.getReturnType() == returns && method.getParameterCount() == args.length)
			{
				// Allows calling non-public methods.
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	private String queries() throws Exception
	{
		return call("", PlaylistStatus.class, app) + " " + call("isLoading", boolean.class, app) + " "
				+ call("isExpanding", boolean.class, app) + " " + call("isSaving", boolean.class, app);
	}

	private String start(Intent... intents) throws Exception
	{
		got.clear();
		for(Intent intent : intents)
			app.startService(intent.setClassName(app, manager.getName()));
		host.runStarted();
		return got.toString();
	}

	/** Delivers the intent and a CANCEL while the intent waits on the worker, as when CANCEL comes mid-job. */
	private String race(Intent intent)
	{
		got.clear();
		// A service built here, outside ServiceHost, so its worker looper can be paused.
		IntentService service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
		ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
		// While paused, both onStartCommand calls only queue their work.
		worker.pause();
		service.onStartCommand(intent, 0, 1);
		service.onStartCommand(job("CANCEL", null), 0, 2);
		// Runs the queued work after both commands have been received.
		worker.idle();
		worker.unPause();
		service.onDestroy();
		// Runs what the worker posted to the main thread, so the broadcasts reach the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		return got.toString();
	}

	private Intent job(String name, String filename)
	{
		Intent intent = new Intent(action + "action." + name);
		// A null filename leaves out the FILENAME extra entirely.
		return filename == null ? intent : intent.putExtra(extra + "FILENAME", filename);
	}

	private Intent load(long maxAgeMillisecs)
	{
		return job("LOAD", file).putExtra(extra + "MAX_AGE_MILLISECS", maxAgeMillisecs);
	}

	/** EXPAND with the album's four arrays, as its screen sends it. */
	private Intent expand(String filename)
	{
		Intent intent = job("EXPAND", filename).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		for(int i = 0; i < ARRAYS.length; i++)
			intent.putExtra(extra + ARRAYS[i] + "_RES_ID", arrayId(i));
		return intent;
	}

	private int arrayId(int index)
	{
		// For example, id 471013 with index 3 gives album_471013_track_types.
		return app.getResources().getIdentifier("album_" + id + "_" + ARRAYS[index].toLowerCase(Locale.ROOT), "array", app.getPackageName());
	}

	private String[] array(int index)
	{
		return app.getResources().getStringArray(arrayId(index));
	}

	private Playlist playlist()
	{
		// One-letter metadata lets the tests compare it as "t a w d g".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "t");
		expander.author = "a";
		expander.artwork = "w";
		expander.description = "d";
		expander.genre = "g";
		return expander.addTracks(array(0), array(1), array(2), array(3)).build();
	}

	/** Sets the saved-at stamp of the playlist file (after its 4-byte marker) to now plus offset. */
	private void stamp(long offsetMillisecs) throws Exception
	{
		try(RandomAccessFile raf = new RandomAccessFile(app.getFileStreamPath(file), "rw"))
		{
			// Skips the 4-byte marker; writeLong then overwrites the next 8 bytes.
			raf.seek(4);
			raf.writeLong(System.currentTimeMillis() + offsetMillisecs);
		}
	}
}
