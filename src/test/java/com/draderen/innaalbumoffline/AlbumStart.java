package com.draderen.innaalbumoffline;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches each album screen as the launcher does, plays the host's part
 * for the services it starts and binds, and prints what the screen shows once its playlist is in.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStart
{
	private static final Class<?>[] SCREENS = { Audio471013.class, Audio472452.class, Audio472455.class,
			Audio472457.class, Audio472459.class, Audio472461.class };

	@Test
	public void start() throws Exception
	{
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		host.bind(AudioCacheService.class);
		for(Class<?> screen : SCREENS)
		{
			Activity activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class),
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			host.runStarted();
			System.out.println(activity.getTitle());
			ListView list = activity.findViewById(R.id.track_list);
			ListAdapter adapter = list.getAdapter();
			for(int i = 0; adapter != null && i < adapter.getCount(); i++)
				System.out.println("  " + (i + 1) + ". " + texts(adapter.getView(i, null, list)));
			System.out.println();
		}
		host.destroyAll();
	}

	private static String texts(View view)
	{
		if(view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			String child = texts(((ViewGroup) view).getChildAt(i));
			if(child.length() > 0)
				text.append(text.length() > 0 ? " - " : "").append(child);
		}
		return text.toString();
	}
}
