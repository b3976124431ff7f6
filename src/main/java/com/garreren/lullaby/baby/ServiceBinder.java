package com.garreren.lullaby.baby;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder that a local service returns from onBind; a bound client reads the service back
 * through reference.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> reference;

	public ServiceBinder(final T service) {
		reference = new WeakReference<>(service);
	}
}
