/*
 * Binder that returns the service object itself, for clients in the same process.
 */
package com.draderen.seanpauldailyoffical;

import android.os.Binder;

/**
 * Hands a bound client the service itself (same process).
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
