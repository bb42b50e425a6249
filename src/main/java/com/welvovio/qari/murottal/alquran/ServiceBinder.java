/*
 * A screen that binds a service casts the binder it receives and calls serviceRef.get(), which
 * yields null once the service has been collected.
 */
package com.welvovio.qari.murottal.alquran;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder of the app's bound services: hands the service itself to the screens that bind it, held
 * weakly so that a leaked connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
