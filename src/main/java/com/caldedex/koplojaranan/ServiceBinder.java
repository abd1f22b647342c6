package com.caldedex.koplojaranan;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands the client the service itself.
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
