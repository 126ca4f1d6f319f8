package com.draderen.innaalbumoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * What the six album screens share: the album art, the track list and the progress bar; the audio
 * cache, switched to the album's cache file; the playlist, loaded by the album's playlist manager or,
 * the first time, expanded from the album's resources and saved; a tap reads the track's tags
 * (dialog 3 while it runs, dialog 2 with the info), a long press downloads or deletes the track.
 * Each screen names its manager and builds its own callbacks.
 */
public abstract class AlbumActivity extends Activity
{
	private static final String	CACHE_ACTION_PREFIX = "com.example.innaalbumoffline.AudioCache.action.";
	private static final String	EXTRA_FROM_URI = "com.example.innaalbumoffline.extra.FROM_URI";

	private final String					albumId;
	private final Class<? extends Service>	manager;
	private final int						titleId;
	private final int[]						trackArrayIds;

	private CacheManager	cache;
	private ProgressBar		progress;
	private String			infoText = "";
	private AlertDialog		infoDialog;

	private final ServiceConnection	connection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cache = ((LocalBinder<CacheManager>) binder).getService();
			cache.switchCache(albumId + ".cache");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cache = null;
		}
	};

	private final BroadcastReceiver	receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"))
				expandPlaylist();
			else if (action.equals(actionPrefix() + "broadcast.ERROR"))
				Toast.makeText(AlbumActivity.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
			else
				showTracks(getPlaylist());
		}
	};

	/**
	 * trackArrayIds: the album's files, titles, descriptions and track types arrays.
	 */
	AlbumActivity(String albumId, Class<? extends Service> manager, int titleId, int... trackArrayIds)
	{
		this.albumId = albumId;
		this.manager = manager;
		this.titleId = titleId;
		this.trackArrayIds = trackArrayIds;
	}

	/** The manager's action prefix, which also starts its broadcasts. */
	abstract String actionPrefix();

	/** The manager's extra prefix. */
	abstract String extraPrefix();

	/** The manager's LOAD intent for the file. */
	abstract Intent loadIntent(String filename);

	/** The manager's shared playlist. */
	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract boolean isLoadingOrExpanding();

	/** The screen's task callback for a track. */
	abstract Task.TaskCallback taskCallback(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle(titleId);
		progress = findViewById(R.id.progress);
		ListView list = findViewById(R.id.track_list);
		list.setOnItemClickListener((parent, view, position, id) -> readTrack((AudioItem) parent.getItemAtPosition(position)));
		list.setOnItemLongClickListener((parent, view, position, id) ->
		{
			offerCacheActions((AudioItem) parent.getItemAtPosition(position));
			return true;
		});

		Intent start = new Intent(CACHE_ACTION_PREFIX + "START", null, this, AudioCacheService.class);
		startService(start);
		bindService(start, connection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(actionPrefix() + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		if (getPlaylist() != null)
			showTracks(getPlaylist());
		else if (!isLoadingOrExpanding())
			startService(loadIntent(albumId + ".playlist"));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		if (isFinishing() && isLoadingOrExpanding())
			startService(new Intent(actionPrefix() + "action.CANCEL", null, this, manager));
		super.onDestroy();
	}

	/**
	 * Shares a base playlist, the album with no tracks yet, and has the manager expand it from the
	 * album's resources and save it.
	 */
	private void expandPlaylist()
	{
		setPlaylist(new Playlist.PlaylistExpander(albumId, getString(titleId)).build());
		startService(new Intent(actionPrefix() + "action.EXPAND", null, this, manager)
				.putExtra(extraPrefix() + "FILES_RES_ID", trackArrayIds[0])
				.putExtra(extraPrefix() + "TITLES_RES_ID", trackArrayIds[1])
				.putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", trackArrayIds[2])
				.putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", trackArrayIds[3])
				.putExtra(extraPrefix() + "FILENAME", albumId + ".playlist")
				.putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true));
	}

	private void showTracks(Playlist playlist)
	{
		ListView list = findViewById(R.id.track_list);
		list.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, playlist.tracks)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).description);
				return view;
			}
		});
	}

	/**
	 * Reads the track's tags, from its cached file when it has one.
	 */
	private void readTrack(AudioItem item)
	{
		showDialog(3);
		progress.setVisibility(View.VISIBLE);
		String path = item.path;
		if (cache != null && cache.isCached(item.path))
			path = cache.getCachedPath(item.path);
		new Task(taskCallback(item)).execute(path);
	}

	private void offerCacheActions(AudioItem item)
	{
		CharSequence[] actions = { getString(R.string.download), getString(R.string.delete) };
		new AlertDialog.Builder(this).setTitle(item.title).setItems(actions, (dialog, which) ->
				startService(new Intent(CACHE_ACTION_PREFIX + (which == 0 ? "DOWNLOAD" : "DELETE"), null, this, AudioCacheService.class)
						.putExtra(EXTRA_FROM_URI, item.path))).show();
	}

	/**
	 * A task's result: none (unreadable) runs the toast runnable, no tags the no-tags runnable, tags
	 * go to the info callback.
	 */
	void apply(TaskResult result, Runnable unreadable, Runnable untagged, InfoCallback tagged)
	{
		if (result == null)
		{
			// The toast runnable leaves the progress bar as it is.
			hideProgress();
			runOnUiThread(unreadable);
		}
		else if (result.info == null)
			runOnUiThread(untagged);
		else
			tagged.onTrackInfo(result.info);
	}

	/**
	 * Sets the info dialog's text, one line per non-empty field; a dialog already made shows it too.
	 */
	void setInfo(String... fields)
	{
		StringBuilder text = new StringBuilder();
		for (String field : fields)
		{
			if (field != null && field.length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(field);
		}
		infoText = text.toString();
		if (infoDialog != null)
			infoDialog.setMessage(infoText);
	}

	void hideProgress()
	{
		progress.setVisibility(View.GONE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			infoDialog = new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
			return infoDialog;
		}
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
