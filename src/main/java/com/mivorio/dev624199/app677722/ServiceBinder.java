/*
 * Adds nothing to LocalBinder and only passes the service on to its constructor.
 */
package com.mivorio.dev624199.app677722;

/**
 * The binder that AudioCacheService and the playback services return; a LocalBinder, so the screens
 * may cast it to either name.
 */
public class ServiceBinder<T> extends LocalBinder<T> {

    public ServiceBinder(T service) {
        super(service);
    }
}
