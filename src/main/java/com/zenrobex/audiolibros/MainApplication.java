package com.zenrobex.audiolibros;

import android.app.Application;

/**
 * The app's Application, created by Android before any of its services. It hands its context to
 * the parts of the app that need one without being given it.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Done here because Application.onCreate runs before any service's onCreate, so
        // ConnectivityChecker has its context first.
        ConnectivityChecker.setContext(this);
    }
}
