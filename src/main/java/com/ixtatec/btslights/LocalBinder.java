/*
 * Lets a bound client in the same process reach the service object; the weak reference does not
 * keep the service alive.
 */
package com.ixtatec.btslights;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service that runs in the caller's process: serviceRef hands out the instance.
 */
public class LocalBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
