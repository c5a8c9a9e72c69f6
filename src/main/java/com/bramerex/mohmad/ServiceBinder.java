package com.bramerex.mohmad;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; it hands the service to the bound client.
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
