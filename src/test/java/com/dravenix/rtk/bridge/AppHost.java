package com.dravenix.rtk.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.preference.PreferenceManager;

import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    private final List<Process> standIns = new ArrayList<>();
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

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public void waitFor(BooleanSupplier condition) {
        waitFor(20_000L, condition);
    }

    /** The same for at most the given time. */
    public void waitFor(long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                run(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates a project as the project screen does and makes it the current and the last one. */
    public RtkProject createProject(String name, boolean openAtStart) {
        RtkProject project = new RtkProjectRepository(app).createProject(name, "", "Ann", false, "EPSG:32632");
        new QgisProjectSessionManager(app).setCurrentProject(project);
        new QgisProjectSessionManager(app).setLastProject(project);
        if (openAtStart) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(Constants.PREFS_QGIS_OPEN_LAST_PROJECT, true).commit();
        }
        return project;
    }

    /**
     * Starts a stand-in (java, source file and arguments) on a free loopback port and returns the
     * port it prints; stop() ends it.
     */
    public int startStandIn(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        standIns.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null) {
            throw new AssertionError("stand-in did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keeps the pipe from filling
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return Integer.parseInt(line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1"));
    }

    /** The receiver stand-in streaming a test resource; args: bytes per second, log file. */
    public int startReceiver(String resource, String... args) throws Exception {
        String file = new File(AppHost.class.getResource(resource).toURI()).getPath();
        List<String> command = new ArrayList<>(List.of("stubs/receiver/ReceiverStandIn.java", "0", file));
        command.addAll(List.of(args));
        return startStandIn(command.toArray(new String[0]));
    }

    /** Connects the service to a loopback port as DevicesFragment connects a TCP profile. */
    public void connectReceiver(int port) throws Exception {
        TcpDeviceEndpoint endpoint = new TcpDeviceEndpoint("p1", "Receiver", "127.0.0.1", port);
        service.connect(DeviceTransportFactory.create(app, endpoint, null, 115200, false, false));
        service.updateConnectionInfo(new SerialService.ConnectionInfo(2, endpoint.getDisplayName(),
                "TCP (read only)"));
        waitFor(service::isConnected);
    }

    /** Taps a drawer item as a user does: only one that the drawer shows. */
    public void openDrawerItem(android.app.Activity activity, int itemId) {
        idle();
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        if (!nav.getMenu().findItem(itemId).isVisible()) {
            throw new AssertionError("drawer item not shown: " + activity.getResources().getResourceEntryName(itemId));
        }
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Taps the map's feature-manager button until the list opens: the map loads the project's
     * features in the background and says "No features in current layer" until then.
     */
    public android.widget.ListView openFeatureManager(android.app.Activity activity) {
        waitFor(() -> {
            if (activity.findViewById(R.id.qgis_feature_manager_list) == null) {
                activity.findViewById(R.id.btn_gis_manage).performClick();
                idle();
            }
            return activity.findViewById(R.id.qgis_feature_manager_list) != null;
        });
        return activity.findViewById(R.id.qgis_feature_manager_list);
    }

    /** The texts a custom view draws. */
    public static String drawnText(View view) {
        StringBuilder sb = new StringBuilder();
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 800,
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                sb.append(text).append('|');
            }
        });
        return sb.toString();
    }

    /** Ends the service and the stand-ins. */
    public void stop() {
        serviceController.destroy();
        for (Process process : standIns) {
            process.destroy();
        }
    }
}
