package com.garnevia.lagublackpinkoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it only points back to the service, weakly, so a
 * client that outlives the service does not keep it in memory.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been garbage collected, so clients must check before
     * each use.
     */
    final WeakReference<S> serviceRef;

    ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
