package com.mivorio.dev894708.app1061107;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a weak reference to the service, so a bound client
 * reaches it without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
