/*
 * Hands in-process clients a weak handle to the service; serviceRef.get() returns null once the
 * service has been collected.
 */
package com.mivorio.dev601399.app707611;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
