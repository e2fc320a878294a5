package com.dravenix.rtk.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric does not do: the real SerialService is created, its binder is
 * handed to the app's bindService calls, and every intent the app passes to startService reaches
 * the service's onStartCommand.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<SerialService> serviceController =
            Robolectric.buildService(SerialService.class).create();
    public final SerialService service = serviceController.get();
    private int startId;

    public AppHost() {
        try {
            // FileProvider caches its roots statically; each Robolectric test has new storage dirs.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent bind = new Intent(app, SerialService.class);
        serviceController.bind();
        // Android calls onServiceDisconnected only when the service dies, never on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(bind));
    }

    public ActivityController<MainActivity> startMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs the main looper and hands started intents to the service until nothing is left. */
    public void idle() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Keeps the main looper running for the given time, as a device would. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        idle();
    }
}
