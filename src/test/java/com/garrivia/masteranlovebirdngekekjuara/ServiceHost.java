package com.garrivia.masteranlovebirdngekekjuara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test side only: plays the system's part for services, which Robolectric only records. Each
 * started service is built and created once, then handed its start commands; a service that
 * stopped itself (for all of its starts) is destroyed. bindService is answered with a real
 * service's onBind binder. An IntentService's worker runs on its own thread, so its results reach
 * the main looper later: runUntil keeps both moving.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /** Robolectric records each bindService as a start too; the system starts nothing for it. */
    private final List<Intent> bindings = new ArrayList<>();

    /** Answers bindService for this service class with its onBind binder, creating it if needed. */
    void serveBindings(Class<? extends Service> serviceClass) {
        Service service = create(serviceClass.getName());
        Intent intent = new Intent(app, serviceClass);
        bindings.add(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** The running instance of a service, or null. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** One pass: main-looper messages, then each service started meanwhile, then stopped services. */
    void runOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        destroyStopped();
    }

    /** Keeps services and the main looper moving until the condition holds or the time is up. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runOnce();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets everything run for a while, for checks that something did not happen. */
    void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Destroys every running service, as the system does when the process ends. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values()))
            controller.destroy();
        running.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(Intent intent) {
        for (Intent binding : bindings)
            if (binding.filterEquals(intent))
                return;
        String className = intent.getComponent().getClassName();
        create(className);
        int startId = lastStartIds.merge(className, 1, Integer::sum);
        running.get(className).withIntent(intent).startCommand(0, startId);
    }

    private Service create(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.create();
            running.put(className, controller);
            lastStartIds.put(className, 0);
        }
        return controller.get();
    }

    private void destroyStopped() {
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            ShadowService shadow = shadowOf(entry.getValue().get());
            int stopId = shadow.getStopSelfId();
            if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
                running.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
    }
}
