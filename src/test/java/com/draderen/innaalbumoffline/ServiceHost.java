package com.draderen.innaalbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays Android's part for services under Robolectric, which neither starts nor binds them by
 * itself: one instance per service class, started intents delivered in order, each IntentService's
 * worker waited for, AsyncTasks run on one background thread and waited for. Robolectric lists a
 * bindService intent among the started ones too, so it is delivered as a start.
 */
final class ServiceHost
{
	private final Application					application;
	private final Map<Class<?>, Service>		services = new HashMap<>();
	private final ExecutorService				tasks = Executors.newSingleThreadExecutor();
	private int									startId;

	ServiceHost(Application application)
	{
		this.application = application;
		// The support library keeps one manager per process; each test starts a new application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		Service service = services.get(serviceClass);
		if(service == null)
		{
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	void bind(Class<? extends Service> serviceClass)
	{
		Service service = service(serviceClass);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, serviceClass),
				service.onBind(new Intent(application, serviceClass)));
	}

	/** Delivers every started intent, and those they start in turn, until none is left. */
	void runStarted() throws Exception
	{
		Intent intent;
		idle();
		while((intent = shadowOf(application).getNextStartedService()) != null)
		{
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = service(serviceClass);
			service.onStartCommand(intent, 0, ++startId);
			if(service instanceof IntentService)
			{
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				// Android destroys an IntentService once its queue is empty.
				if(shadowOf(service).isStoppedBySelf())
				{
					service.onDestroy();
					services.remove(serviceClass);
				}
			}
			idle();
		}
	}

	/** Runs what is posted to the main thread and waits for the AsyncTasks, until both are quiet. */
	void idle() throws Exception
	{
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			tasks.submit(() -> { }).get();
		}
		while(!shadowOf(Looper.getMainLooper()).isIdle());
	}

	void destroyAll()
	{
		for(Service service : services.values())
			service.onDestroy();
		services.clear();
		tasks.shutdown();
	}
}
