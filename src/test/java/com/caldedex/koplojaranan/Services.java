package com.caldedex.koplojaranan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part for services, which Robolectric records but does not run: each started
 * intent goes to the running instance of its service, or to a new one; an IntentService whose
 * worker has handled all its intents is destroyed, as Android does after its stopSelf.
 */
final class Services {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * Each test starts with a new LocalBroadcastManager, as a new process does, so that receivers
     * of an earlier test's services hear nothing.
     */
    Services() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The real AudioCacheService, whose binder bindService hands to its clients.
     */
    AudioCacheService cacheService() {
        AudioCacheService service = (AudioCacheService) controller(AudioCacheService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Destroys the service, as Android does when its last client goes.
     */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs services and the main looper until nothing is left to do.
     */
    void runAll() {
        run(null);
    }

    /**
     * Runs services and the main looper until the condition holds.
     */
    void runUntil(BooleanSupplier condition) {
        run(condition);
    }

    private void run(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (condition == null || !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                continue;
            }
            if (workersDone() && condition == null) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null && workersDone()) {
                    return;
                }
            } else if (System.currentTimeMillis() > deadline) {
                fail(condition == null ? "services still running" : "condition not met");
            } else {
                sleep();
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            ServiceController<? extends Service> controller = controller(Class.forName(intent.getComponent().getClassName()));
            lastStartIds.put(controller.get(), ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Class<?> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type).create();
            running.put(type, controller);
        }
        return controller;
    }

    /**
     * True when every IntentService has stopped itself after its last intent; those are destroyed.
     */
    private boolean workersDone() {
        boolean done = true;
        for (Class<?> type : running.keySet().toArray(new Class<?>[0])) {
            Service service = running.get(type).get();
            if (service instanceof IntentService) {
                Integer last = lastStartIds.get(service);
                if (last == null || shadowOf(service).getStopSelfId() == last) {
                    destroy(service.getClass());
                } else {
                    done = false;
                }
            }
        }
        return done;
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
