package com.selberia.radiotegal;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of a phone's system that Robolectric leaves out: it runs the services the app starts,
 * one intent at a time as Android would, binds the bound ones, and runs the loopers and async
 * tasks until nothing is left to do. An IntentService that stopped itself is destroyed, so the
 * next start makes a new one.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host() {
        freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String[][] bindings = {{AudioService.class.getName(), AudioService.ACTION_START},
                {AudioService.class.getName(), AudioService.ACTION_PLAY},
                {AudioCacheService.class.getName(), AudioCacheService.ACTION_START}};
        for (String[] binding : bindings) {
            ComponentName component = new ComponentName(app, binding[0]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(binding[1]).setComponent(component), component, controller(binding[0]).get().onBind(null));
        }
    }

    /**
     * Robolectric keeps one class loader for the tests of a run, so the static state a new
     * process would not have is cleared: the broadcast manager with the receivers of earlier
     * tests' services, the registry of cache maps and the manager's playlist.
     */
    private static void freshProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Podcast21009_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    /**
     * Destroys a running service, as the system does when the app lets it go.
     */
    void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Delivers the started intents and runs every looper until all is quiet.
     */
    void settle() {
        for (int round = 0; round < 1000; round++) {
            idleLoopers();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleLoopers();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = controller(className);
            controller.get().onStartCommand(intent, 0, ++startId);
            idleLoopers();
            if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                running.remove(className);
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    /**
     * The worker looper of a running IntentService, which a test can hold to queue intents.
     */
    static Looper worker(Class<? extends IntentService> type) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + type.getSimpleName() + "]")) {
                return looper;
            }
        }
        return null;
    }

    private static void idleLoopers() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
