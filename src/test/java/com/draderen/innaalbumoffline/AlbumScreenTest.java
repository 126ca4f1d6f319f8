/*
 * Drives each album screen under Robolectric as the launcher starts it, with a ServiceHost running
 * the services the screens start and bind. setUp clears the managers' static playlists and the
 * cache service's static cacheMaps, so each test begins as a new process would, then binds
 * AudioCacheService. launch builds a screen through setup() and then has the host run what it
 * started, so the playlist is in before any assertion. tap and longPress act on the track list and
 * check the progress dialog and view around the background tag read. The tests cover the first and
 * a later launch, every screen's list and info dialog, unreadable tracks, download and delete
 * through the cache, and cancel on a final finish.
 */
package com.draderen.innaalbumoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The album screens as the launcher starts them, with ServiceHost playing the host for the
 * playlist managers and the audio cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest
{
	/**
	 * First track of album 471013; the download test expects the cache to pass this URL on as
	 * FROM_URI.
	 */
	private static final String	URL = "http://localhost:8080/471013/1.mp3";
	/**
	 * Prefix of the extra keys in the intent the cache hands on for a download; FROM_URI and
	 * TO_PATH are appended to it.
	 */
	private static final String	EXTRA = "com.example.innaalbumoffline.extra.";

	private final Application	app = RuntimeEnvironment.getApplication();
	/**
	 * Made anew in each setUp and destroyed in tearDown, so no service carries over from one test
	 * to the next.
	 */
	private ServiceHost			host;

	@Before
	public void setUp()
	{
		// What a new process starts without: the managers' shared playlists and the cache maps.
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		Audio472452_PlaylistManager.setSharedPlaylist(null);
		Audio472455_PlaylistManager.setCurrentPlaylist(null);
		Audio472457_PlaylistManager.setLoadedPlaylist(null);
		Audio472459_PlaylistManager.setCurrentPlaylist(null);
		Audio472461_PlaylistManager.setSharedPlaylist(null);
		// cacheMaps is a static field set to null by reflection; otherwise maps built in an
		// earlier test would still be there.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		host = new ServiceHost(app);
		// Bound once per test, before any screen is launched.
		host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		// Ends the services this test's host made, so the next test's host starts without them.
		host.destroyAll();
	}

	private <T extends Activity> T launch(Class<T> screen) throws Exception
	{
		// setup() takes the screen through create, start and resume; the services it starts are
		// only recorded by Robolectric until runStarted on the next line handles them.
		T activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		host.runStarted();
		return activity;
	}

	private static ListView list(Activity screen)
	{
		return screen.findViewById(R.id.track_list);
	}

	/** Taps a track: dialog 3 while the task runs, then the info dialog's text, or null without it. */
	private String tap(Activity screen, int position) throws Exception
	{
		ShadowActivity shadow = shadowOf(screen);
		// The position is passed as both position and row id.
		list(screen).performItemClick(null, position, position);
		// Checked right after the click, before the host idles, so dialog 3 and the progress view
		// must show while the tag read is still pending.
		assertTrue(shadow.getDialogById(3) instanceof ProgressDialog);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
		// Idling lets the background Task finish and report on the main thread; after that dialog
		// 3 must be gone and the progress view hidden.
		host.idle();
		assertNull(shadow.getDialogById(3));
		assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
		// Only when dialog 2 was the last shown is its message returned; a failed read shows no
		// dialog 2, so null comes back, as the unreadable-track test expects.
		return shadow.getLastShownDialogId() == 2 ? shadowOf((AlertDialog) shadow.getDialogById(2)).getMessage().toString() : null;
	}

	/** Long-presses a track and picks Download (0) or Delete (1). */
	private static void longPress(Activity screen, int position, int choice)
	{
		ListView list = list(screen);
		// The listener is called directly with a null view, so it must work without one.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// The item index picks the menu entry: 0 for Download, 1 for Delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void firstLaunchExpandsAndSavesThePlaylistNextLaunchLoadsIt() throws Exception
	{
		Audio471013 screen = launch(Audio471013.class);
		assertEquals("Album 471013", screen.getTitle().toString());
		assertTrue(screen.findViewById(R.id.album_art) instanceof AspectRatioImageView);
		assertEquals(2, list(screen).getCount());
		// On the first launch nothing is saved yet, so the status must end at SAVED with
		// 471013.playlist in private storage.
		assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.getStatus(screen));
		assertTrue(app.getFileStreamPath("471013.playlist").exists());

		// Clearing the static playlist makes the second launch go to the saved file; FRESH instead
		// of SAVED tells it apart from the first launch.
		Audio471013_PlaylistManager.setCurrentPlaylist(null);
		screen = launch(Audio471013.class);
		assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(screen));
		assertEquals(2, list(screen).getCount());
		assertEquals("Track 2", ((AudioItem) list(screen).getItemAtPosition(1)).title);
	}

	@Test
	public void everyScreenListsItsTracksAndShowsATracksTags() throws Exception
	{
		Class<?>[] screens = { Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class,
				Audio472459.class, Audio472461.class };
		for (Class<?> screenClass : screens)
		{
			// The id comes from the class name: Audio472452 gives "472452", which builds the
			// expected title and the first track's URL.
			String id = screenClass.getSimpleName().substring("Audio".length());
			Activity screen = launch(screenClass.asSubclass(Activity.class));
			assertEquals("Album " + id, screen.getTitle().toString());
			assertEquals(2, list(screen).getCount());
			String url = "http://localhost:8080/" + id + "/1.mp3";
			// Tags are registered after launch but before the tap, since Task reads them only when
			// the track is tapped.
			ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");
			String info = tap(screen, 0);
			// The message must start with the title on its own line and hold artist and album as
			// lines; the id and text go into the failure message.
			assertTrue(id + ": " + info, info.startsWith("Track 1\n") && info.contains("\nArtist\nAlbum\n"));
		}
	}

	@Test
	public void trackWithoutTagsShowsTitleAndDescriptionUnreadableOneAToast() throws Exception
	{
		Audio472461 screen = launch(Audio472461.class);
		// No tags are registered for track 2, so the dialog holds only its title and its
		// description.
		assertEquals("Track 2\nAlbum 472461, track 2", tap(screen, 1));

		String url = "http://localhost:8080/472461/1.mp3";
		// setDataSource now throws for this URL, which Task turns into code -1: no dialog follows,
		// a toast shows and the screen keeps the URL in errorUrl.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		assertNull(tap(screen, 0));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(url, screen.errorUrl);
	}

	@Test
	public void downloadCachesTheTrackItsInfoIsReadFromTheFileDeleteRemovesIt() throws Exception
	{
		Audio471013 screen = launch(Audio471013.class);
		longPress(screen, 0, 0);
		// The long-press Download started the cache service; its intent is handed to
		// onStartCommand directly, with start id 1.
		host.service(AudioCacheService.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The cache hands the download on; the file is there, so FileDownloader reports it done.
		Intent fetch = shadowOf(app).peekNextStartedService();
		// Peeking leaves the intent queued, so runStarted below still hands it to its service.
		assertEquals(URL, fetch.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(fetch.getStringExtra(EXTRA + "TO_PATH"));
		// The folder is made first; createNewFile returning true shows nothing was at TO_PATH
		// before.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		host.runStarted();
		assertTrue(host.service(AudioCacheService.class).isCached(URL));

		// Tags are registered for the local path, so the expected message shows the track is read
		// from the cached file, while its last line is still the URL.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Cached");
		assertEquals("Track 1\nCached\n" + URL, tap(screen, 0));

		// Delete (1) starts the cache service again; runStarted handles it before the file and
		// cache entry are checked.
		longPress(screen, 0, 1);
		host.runStarted();
		assertFalse(file.exists());
		assertFalse(host.service(AudioCacheService.class).isCached(URL));
	}

	@Test
	public void leavingForGoodWhileLoadingSendsCancel() throws Exception
	{
		// STATUS LOADING is put in the manager's preferences before the screen is built, so it
		// starts as though a load is under way.
		app.getSharedPreferences("com.example.innaalbumoffline.Audio472452.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		ActivityController<Audio472452> controller = Robolectric.buildActivity(Audio472452.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// A configuration change is no leaving for good.
		controller.recreate();
		// finish() before destroy makes this destroy the final one, unlike the one inside
		// recreate().
		controller.get().finish();
		controller.destroy();
		int cancels = 0;
		// Drains every recorded service start, counting the CANCEL intents aimed at the manager
		// class and failing on any LOAD.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			if ((Audio472452_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				assertEquals(Audio472452_PlaylistManager.class.getName(), intent.getComponent().getClassName());
				cancels++;
			}
			assertFalse(String.valueOf(intent.getAction()).endsWith("action.LOAD"));
		}
		// Exactly one CANCEL: none from the recreate, one from the final destroy.
		assertEquals(1, cancels);
	}
}
