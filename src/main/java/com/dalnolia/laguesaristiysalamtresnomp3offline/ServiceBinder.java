/*
 * Hands a client in the same process the service object itself: whoever gets this binder casts it,
 * as the test does with onBind's result, and calls getService with no IPC.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.os.Binder;

/**
 * Binder of a local service: a client in the same process gets the service itself back.
 *
 * @param <T> the service class, or the interface the client uses
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
