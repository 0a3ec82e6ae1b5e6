/*
 * Plays the service host's part in Robolectric tests. A test calls Host.start before opening
 * screens, runServices after any step that may start services, and stop in teardown. runServices
 * loops over three steps: it idles the main looper, feeds each recorded start intent to deliver,
 * and then asks busy whether any work is left. busy also destroys IntentServices that have
 * finished. deliver and busy share the running and lastStartId maps and the startId counter for
 * the life of the Host.
 */
package com.mivorio.dev601399.app707611;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the host's part for the services the app starts, which Robolectric only records: each
 * started service is created once and handed its start intents in order, and an IntentService
 * that has stopped itself after its last intent is destroyed. Binding is left to Robolectric's
 * real bound services (bindRealServices): the bound service is created and its onBind binder
 * handed to the connection.
 */
final class Host {
    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

    /**
     * Controllers of created services, keyed by component. A component is created once and reused
     * for later intents until busy destroys it and removes it.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id of the newest intent delivered to each component. busy compares it with the id the
     * service passed to stopSelf.
     */
    private final Map<ComponentName, Integer> lastStartId = new HashMap<>();
    /**
     * One counter for all components, so ids rise across the whole Host: the first delivery gets
     * 1, the next 2, whichever service they go to.
     */
    private int startId;

    /** Binds go to real services from here until stop. */
    static Host start() {
        // The property is set before any screen is built, so the screens' binds already see it.
        System.setProperty(BIND_REAL_SERVICES, "true");
        return new Host();
    }

    void stop() {
        // System properties are JVM-wide, so clearing it keeps real binding from carrying into
        // later tests.
        System.clearProperty(BIND_REAL_SERVICES);
    }

    /**
     * Idles the main looper and runs the started services until none has work left, or fails
     * after timeoutMs.
     */
    void runServices(long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs posted work, which can start further services, before the queue of
            // started intents is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                // A delivery can post work or start more services, so the loop idles and reads the
                // queue again before it asks busy.
                continue;
            }
            if (!busy()) {
                return;
            }
            // The deadline is checked only after busy has answered, so a run whose last pass
            // crossed the deadline but left nothing busy still returns normally.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("services still working after " + timeoutMs + " ms: " + running.keySet());
            }
            // A short pause between polls while a service is still working. The deadline bounds
            // how many passes this takes.
            Thread.sleep(20);
        }
    }

    private void deliver(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = running.get(component);
        if (controller == null) {
            // The class named by the intent's component must extend Service, or asSubclass throws
            // ClassCastException.
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            // create runs onCreate only here, for a component not already in running.
            controller = Robolectric.buildService(type, intent).create();
            running.put(component, controller);
        }
        // Pre-increment: after two deliveries startId is 2, so this third one is started with id
        // 3. A later stopSelf must report 3 to count as finished.
        controller.withIntent(intent).startCommand(0, ++startId);
        lastStartId.put(component, startId);
    }

    /** True while an IntentService has not stopped itself after its last start. */
    private boolean busy() {
        boolean busy = false;
        for (Iterator<Map.Entry<ComponentName, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ComponentName, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            // Services that are not IntentServices are never destroyed and never make the host
            // busy.
            if (!(service instanceof IntentService)) {
                continue;
            }
            ShadowService shadow = shadowOf(service);
            // An IntentService that stopped with an older id still has later intents to handle, so
            // it counts as busy. For example, stopSelf id 2 while lastStartId is 3 is still busy.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(entry.getKey())) {
                // Removing through the iterator avoids ConcurrentModificationException. A later
                // intent for the same component then creates a fresh service.
                entry.getValue().destroy();
                it.remove();
            } else {
                busy = true;
            }
        }
        return busy;
    }
}
