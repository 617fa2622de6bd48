package com.zenrobex.audiolibros;

import android.os.Binder;

/**
 * Binder handed to clients in the same process: it gives the bound service itself back.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Holds the service for as long as the binder is referenced.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
