package com.zenrobex.audiolibros;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Does the host's part in the tests: records local broadcasts and starts the recorded services. */
abstract class HostSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lets await iterate over the list while a receiver adds to it.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    /** The local broadcast manager is a static of its own: each test begins with a new one. */
    @After
    public void forgetLocalBroadcasts() {
        // Otherwise the receivers of earlier tests stay registered on the shared instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Records every local broadcast of these actions. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent sent with CATEGORY_DEFAULT matches only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the main thread until a broadcast of this action has come, and returns it. */
    Intent await(String action) {
        // 1000 rounds of 10 ms each: roughly ten seconds, plus main-thread work, before failing.
        for (int i = 0; i < 1000; i++) {
            // Delivers pending local broadcasts and other main-thread work before looking.
            shadowOf(Looper.getMainLooper()).idle();
            // find returns the earliest match, so tests clear the list before awaiting the same
            // action again.
            Intent found = find(action);
            if (found != null) {
                return found;
            }
            sleep();
        }
        fail("no broadcast " + action + " in " + broadcasts);
        // Not reached, since fail throws.
        return null;
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main thread until the condition holds. */
    void awaitTrue(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        // Checked once more, so a condition that became true in the last round still passes.
        if (!condition.getAsBoolean()) {
            fail("condition not met");
        }
    }

    /** Takes the next service that the app started, which must be of this class, and starts it. */
    <T extends Service> T startNext(Class<T> type) {
        // Removes the intent from the recorded starts, so each start is taken once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail(type.getSimpleName() + " expected, started: " + intent);
        }
        return start(type, intent);
    }

    <T extends Service> T start(Class<T> type, Intent intent) {
        // Creates the service, then sends one start command with flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
