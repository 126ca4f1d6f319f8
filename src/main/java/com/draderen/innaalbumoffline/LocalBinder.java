package com.draderen.innaalbumoffline;

import android.os.Binder;

/**
 * Binder of a service used inside this process: it hands out the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final	T	service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
