/*
 * Stores only a weak reference, so serviceRef.get() returns null once the service has been
 * collected, and clients have to check for that.
 */
package com.mivorio.dev624199.app677722;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the activities that bind it: it holds the service weakly, so
 * a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
