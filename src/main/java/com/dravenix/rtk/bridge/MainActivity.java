/*
 * Runs the app's single-activity shell: a drawer and toolbar UI that swaps root fragments in the
 * R.id.fragment container based on the current project and the state of the serial link.
 * Navigation requests pass through resolveAllowedProjectDestinationTag, which downgrades a
 * requested destination to "gnss_map" when the link or device type does not allow it. They then
 * pass through showRootFragmentPreservingMain, which keeps the map and satellite fragments alive
 * by hiding them instead of removing them. Between onStart and onStop the activity binds
 * SerialService. Its connection and GNSS runtime listeners post to the main thread and drive
 * drawer item visibility, forced redirects and the two-line toolbar status. A stake-out target is
 * held in memory and carried across recreation in the saved instance state bundle, and startup
 * also checks runtime permissions and, when the mock_location preference is set, probes whether
 * mock locations are allowed.
 */
package com.dravenix.rtk.bridge;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.dravenix.rtk.bridge.model.gnss.GnssEngineMode;
import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusSnapshot;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectRepository;
import com.dravenix.rtk.bridge.project.StakeOutSessionState;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own drawer listener; onCreate registers it on the NavigationView, so every
 * drawer tap lands in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * that arrive with any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final long NOTIFICATION_INTERVAL = 1000;
    /**
     * Bundle keys for the active stake-out target. onSaveInstanceState writes all six.
     * restoreStakeOutSession needs the path, easting and northing keys plus non-null path, name
     * and zone strings before it rebuilds the target.
     */
    private static final String STATE_STAKE_OUT_PROJECT_PATH = "stake_out_project_path";
    private static final String STATE_STAKE_OUT_TARGET_NAME = "stake_out_target_name";
    private static final String STATE_STAKE_OUT_UTM_ZONE = "stake_out_utm_zone";
    private static final String STATE_STAKE_OUT_EASTING = "stake_out_easting";
    private static final String STATE_STAKE_OUT_NORTHING = "stake_out_northing";
    private static final String STATE_STAKE_OUT_ALTITUDE = "stake_out_altitude";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * Root fragment deferred by showRootFragmentPreservingMain because the fragment manager had
     * already saved its state. onPostResume shows it once, only when both this and its tag are
     * non-null, and clears the back stack first if the flag below is set.
     */
    private Fragment pendingRootDestination;
    private String pendingRootDestinationTag;
    private boolean pendingRootNeedsBackStackClear;
    /**
     * Created in onCreate before any navigation code runs; most methods still null-check it and
     * fall back to the raw qgis_* preferences when it is missing.
     */
    private QgisProjectSessionManager qgisProjectSessionManager;
    private RtkProjectRepository qgisProjectRepository;
    /**
     * Destination that was asked for but not yet allowed by the link, or the saved destination of
     * the auto-opened project. updateNavigationMenuVisibility retries it while the map screen is
     * showing, and it is cleared once shown or when a connection change forces a return to the
     * map.
     */
    private String pendingProjectDestinationTag;
    /**
     * Stake-out target shared with fragments through the package-private start, get and clear
     * methods below. It lives only as long as this activity instance, which is why
     * onSaveInstanceState copies it into the bundle.
     */
    private final StakeOutSessionState stakeOutSessionState = new StakeOutSessionState();

    private OnBackInvokedCallback onBackInvokedCallback;
    /**
     * Main-looper handler used to move service callbacks onto the UI thread and to defer toolbar
     * refreshes; onDestroy drops everything still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Coalesces back stack changes: while one refresh is queued, further changes in the same loop
     * turn do not queue another.
     */
    private boolean isUpdatingNavigation = false;
    /**
     * Scale applied to the separator and subtitle part of the combined title; 0.60 draws them at
     * 60% of the title text size.
     */
    private static final float TOOLBAR_SUBTITLE_RELATIVE_SIZE = 0.60f;

    /**
     * True only between a successful bindService and the unbind in onStop. The service callbacks
     * act only when this and toolbarStatusStarted are both true, so callbacks that arrive after
     * onStop are dropped.
     */
    private boolean toolbarServiceBound = false;
    private boolean toolbarStatusStarted = false;
    /**
     * Set once a real connection report has arrived for the current binding. The forced redirects
     * in updateNavigationMenuVisibility wait for it, so the assumed "disconnected" state in
     * onCreate cannot push the user off an NTRIP or output screen.
     */
    private boolean toolbarConnectionStateKnown = false;
    private TextView toolbarStatusLine1;
    private TextView toolbarStatusLine2;
    private View toolbarStatusContainer;
    /**
     * Service reference taken from the binder. It is null before the connection, after a
     * disconnection and after onStop, and readers treat null as "not connected".
     */
    private SerialService toolbarSerialService;
    /**
     * The subtitle and the base title are stored separately so either can change without losing
     * the other; applyCombinedToolbarTitle joins them whenever one of them is set.
     */
    private CharSequence toolbarSubtitlePart;
    private String toolbarBaseTitle = "";

    // ========== Mock Location Fields ==========
    private final boolean mock_enabled;
    private boolean isMockServStart;
    /**
     * Filled in by initMockLocation only when the mock_location preference is on; otherwise these
     * keep the constructor defaults.
     */
    private boolean isGPSOpen;
    private boolean isMockLocOpen;
    private boolean isNetworkConnected;
    private long lastNotificationTime;

    /**
     * Starts with the network assumed connected. initMockLocation clears that flag only when
     * neither the Wi-Fi nor the mobile network type reports itself as available.
     */
    public MainActivity() {
        mock_enabled = false;
        isMockServStart = false;
        isGPSOpen = false;
        isMockLocOpen = false;
        isNetworkConnected = true;
        lastNotificationTime = 0;
    }

    private final ServiceConnection toolbarServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Ignores a connection that completes after onStop or after a failed bind. Otherwise
            // listeners would be registered on a service this activity no longer tracks.
            if (!toolbarStatusStarted || !toolbarServiceBound) {
                return;
            }
            // The cast holds because this connection object is only ever passed to bindService for
            // SerialService, in bindToolbarStatusService.
            SerialService.SerialBinder toolbarBinder = (SerialService.SerialBinder) binder;
            toolbarSerialService = toolbarBinder.getService();
            toolbarSerialService.addConnectionStateListener(connectionStateListener);
            toolbarSerialService.addGnssRuntimeStateListener(toolbarGnssRuntimeStateListener);
            // Marks the state as known before updating visibility so that the redirect rules in
            // updateNavigationMenuVisibility can already apply to this first report.
            toolbarConnectionStateKnown = true;
            updateNavigationMenuVisibility(
                    toolbarSerialService.isConnected(), toolbarSerialService.getConnectionInfo());
            refreshToolbarStatusDisplay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is cleared regardless of lifecycle state, so later readers such as
            // getSerialService and the navigation code see no service.
            if (toolbarSerialService != null) {
                toolbarSerialService.removeGnssRuntimeStateListener(toolbarGnssRuntimeStateListener);
            }
            toolbarSerialService = null;
            if (!toolbarStatusStarted || !toolbarServiceBound) {
                return;
            }
            // A lost binding counts as a known disconnected state. That can trigger the redirects
            // away from link-dependent screens such as satellite, NTRIP and output.
            toolbarConnectionStateKnown = true;
            updateNavigationMenuVisibility(false, null);
            updateToolbarStatusUnavailable();
        }
    };

    /**
     * Posting to mainHandler runs the update on the main thread whatever thread reports the
     * change. The started and bound check sits inside the posted block because the activity may
     * have stopped before it runs.
     */
    private final SerialService.ConnectionStateListener connectionStateListener =
            (connected, info) -> mainHandler.post(() -> {
                if (!toolbarStatusStarted || !toolbarServiceBound) {
                    return;
                }
                toolbarConnectionStateKnown = true;
                updateNavigationMenuVisibility(connected, info);
                refreshToolbarStatusDisplay();
            });

    /**
     * Only the status lines are updated here. Drawer items and redirects change only on connection
     * events, not on every GNSS update.
     */
    private final SerialService.GnssRuntimeStateListener toolbarGnssRuntimeStateListener =
            runtimeState -> mainHandler.post(() -> {
                if (toolbarStatusStarted && toolbarServiceBound) {
                    updateToolbarStatus(runtimeState);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restores the stake-out target early in creation, before the project and navigation setup
        // below runs.
        restoreStakeOutSession(savedInstanceState);

        // Status bar color
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // 添加权限检查
        checkPermissions();

        // Both project objects must exist before updateNavigationMenuVisibility and the auto-open
        // branch below, because both read the current project through them.
        qgisProjectSessionManager = new QgisProjectSessionManager(this);
        qgisProjectRepository = new RtkProjectRepository(this);

        // Initialize toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 设置 Toolbar 显示标题
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The status views are looked up before the first updateToolbarStatusUnavailable call,
        // which hides the container until a connected service is bound.
        toolbarStatusLine1 = findViewById(R.id.toolbar_status_line1);
        toolbarStatusLine2 = findViewById(R.id.toolbar_status_line2);
        toolbarStatusContainer = findViewById(R.id.toolbar_status_container);
        updateToolbarStatusUnavailable();

        // Initialize drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer. updateNavigationIcon
        // later swaps it for a back arrow on screens that are not top-level.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Initialize navigation view
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header view may be missing, so the version label is set only when both the header
        // and its text view are found.
        View headerView = navigationView.getHeaderView(0);
        TextView versionView = headerView != null ? headerView.findViewById(R.id.nav_header_version) : null;
        if (versionView != null) {
            versionView.setText(getString(R.string.drawer_version, "0.7.0.PPK.0760"));
        }
        // Initial drawer state assumes no connection. toolbarConnectionStateKnown is still false,
        // so none of the redirect rules can fire here.
        updateNavigationMenuVisibility(false, null);

        // Add back stack listener
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Only a fresh launch picks the first screen. After recreation the fragment manager
        // restores the previous fragments itself, and choosing a root here would stack a second
        // one on top.
        if (savedInstanceState == null && !isFinishing()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (shouldAutoOpenLastProject(prefs)) {
                RtkProject lastProject = qgisProjectSessionManager != null
                        ? qgisProjectSessionManager.getLastProject() : null;
                // Without a stored last project, the path falls back to the qgis_last_project_path
                // preference and the name is derived from it; for example, /x/Survey/project.qgs
                // gives "Survey".
                String projectPath = lastProject != null
                        ? lastProject.getFilePath()
                        : prefs.getString("qgis_last_project_path", null);
                String projectName = lastProject != null
                        ? lastProject.getName() : extractProjectName(projectPath);

                // With a session manager and a last project, that project's saved destination tag
                // becomes pending, so the app can reopen on, say, the NTRIP screen once the link
                // allows it. Otherwise the path and name are written straight into the
                // current-project preferences.
                if (qgisProjectSessionManager != null && lastProject != null) {
                    qgisProjectSessionManager.setCurrentProject(lastProject);
                    pendingProjectDestinationTag = qgisProjectSessionManager.getProjectDestinationTag(lastProject);
                } else {
                    prefs.edit()
                    .putString("qgis_current_project_path", projectPath)
                    .putString("qgis_current_project_name", projectName)
                    .apply();
                }
                // A null destination tag resolves to gnss_map. A saved tag that the current link
                // refuses opens the map and stays pending.
                openProjectDestinationForProject(projectPath, pendingProjectDestinationTag);
            } else {
                // When auto-open is off, any current project left over from before is cleared so
                // the drawer hides project-bound items.
                if (qgisProjectSessionManager != null) {
                    qgisProjectSessionManager.clearCurrentProject();
                } else {
                    prefs.edit()
                    .remove("qgis_current_project_path")
                    .remove("qgis_current_project_name")
                    .apply();
                }
                showProjectManagerAsRoot();
            }
        }

        // Setup initial state
        updateNavigationIcon();

        // 初始化 OnBackInvokedCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, back gestures reach handleOnBackPressed through this callback;
            // onBackPressed sends older versions to the same method.
            onBackInvokedCallback = this::handleOnBackPressed;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    onBackInvokedCallback);
        }

        // ========== 初始化模拟定位 ==========
        initMockLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only an active target is saved. Altitude may be NaN and is stored as is, which matches
        // the NaN default used when it is read back.
        StakeOutSessionState.Target activeTarget = stakeOutSessionState.getActiveTarget();
        if (activeTarget != null) {
            outState.putString(STATE_STAKE_OUT_PROJECT_PATH, activeTarget.getProjectPath());
            outState.putString(STATE_STAKE_OUT_TARGET_NAME, activeTarget.getName());
            outState.putString(STATE_STAKE_OUT_UTM_ZONE, activeTarget.getUtmZone());
            outState.putDouble(STATE_STAKE_OUT_EASTING, activeTarget.getEasting());
            outState.putDouble(STATE_STAKE_OUT_NORTHING, activeTarget.getNorthing());
            outState.putDouble(STATE_STAKE_OUT_ALTITUDE, activeTarget.getAltitude());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the target only when the bundle has the path, easting and northing keys and the
     * path, name and zone strings are non-null. A missing altitude key yields NaN.
     */
    private void restoreStakeOutSession(Bundle savedInstanceState) {
        if (savedInstanceState == null
                || !savedInstanceState.containsKey(STATE_STAKE_OUT_PROJECT_PATH)
                || !savedInstanceState.containsKey(STATE_STAKE_OUT_EASTING)
                || !savedInstanceState.containsKey(STATE_STAKE_OUT_NORTHING)) {
            return;
        }
        String projectPath = savedInstanceState.getString(STATE_STAKE_OUT_PROJECT_PATH);
        String targetName = savedInstanceState.getString(STATE_STAKE_OUT_TARGET_NAME);
        String utmZone = savedInstanceState.getString(STATE_STAKE_OUT_UTM_ZONE);
        if (projectPath == null || targetName == null || utmZone == null) {
            return;
        }
        stakeOutSessionState.start(new StakeOutSessionState.Target(
                projectPath,
                targetName,
                utmZone,
                savedInstanceState.getDouble(STATE_STAKE_OUT_EASTING),
                savedInstanceState.getDouble(STATE_STAKE_OUT_NORTHING),
                savedInstanceState.getDouble(STATE_STAKE_OUT_ALTITUDE, Double.NaN)));
    }

    /**
     * Package-private hooks that let fragments in this package start, read and end the shared
     * stake-out session without owning its state.
     */
    void startStakeOutSession(@NonNull StakeOutSessionState.Target target) {
        stakeOutSessionState.start(target);
    }

    @Nullable
    StakeOutSessionState.Target getStakeOutTargetForProject(@Nullable String projectPath) {
        return stakeOutSessionState.getForProject(projectPath);
    }

    void clearStakeOutSession() {
        stakeOutSessionState.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The started flag must be set before binding, because onServiceConnected discards
        // connections that arrive while it is false.
        toolbarStatusStarted = true;
        bindToolbarStatusService();
    }

    @Override
    protected void onStop() {
        // Clearing the flag first makes any listener work already posted return early. Listeners
        // are removed before unbinding, while the service reference is still valid. The
        // known-state flag is reset, so the next binding cannot redirect until a fresh report
        // arrives.
        toolbarStatusStarted = false;
        if (toolbarServiceBound) {
            if (toolbarSerialService != null) {
                toolbarSerialService.removeConnectionStateListener(connectionStateListener);
                toolbarSerialService.removeGnssRuntimeStateListener(toolbarGnssRuntimeStateListener);
            }
            unbindService(toolbarServiceConnection);
            toolbarServiceBound = false;
        }
        toolbarSerialService = null;
        toolbarConnectionStateKnown = false;
        super.onStop();
    }

    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    // ========== Mock Location Methods ==========

    private void initMockLocation() {
        // Does nothing unless the mock_location preference is on. It then shows the
        // developer-settings dialog when mock locations are not allowed, and records network and
        // GPS state in fields.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean mockLocation = prefs.getBoolean("mock_location", false);
        
        if (!mockLocation) {
            AppLogger.d(TAG, "Mock location is not enabled");
            return;
        }

        // This check registers and removes a GPS test provider on newer Android versions, so it is
        // more than a read of a setting.
        isMockLocOpen = isAllowMockLocation();
        if (!isMockLocOpen) {
            setDialog();
        }

        if (!isNetworkAvailable()) {
            isNetworkConnected = false;
        }

        isGPSOpen = isGpsOpened();
        if (!isGPSOpen) {
            AppLogger.d(TAG, "MainActivity: isGpsOpened() is false");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A second sync after restore lets the toggle's icon match the drawer open or closed state
        // that the framework restored.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawer items are re-evaluated on every resume, which also re-runs the redirect rules
        // against the current screen.
        refreshNavigationMenuVisibility();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Finishes a root change that was deferred while state was saved. The pending fields are
        // cleared before showing, so any new deferral can store its own values.
        // executePendingTransactions applies the back stack clear before the new root transaction
        // is built.
        if (pendingRootDestination != null && pendingRootDestinationTag != null) {
            Fragment fragment = pendingRootDestination;
            String tag = pendingRootDestinationTag;
            pendingRootDestination = null;
            pendingRootDestinationTag = null;
            if (pendingRootNeedsBackStackClear) {
                pendingRootNeedsBackStackClear = false;
                clearBackStackAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
            showRootFragmentPreservingMain(fragment, tag);
        }
    }

    /**
     * Back first closes an open drawer. On a top-level screen with an empty back stack it finishes
     * every activity in the task. Otherwise it pops one entry, but only when the manager's state
     * is not saved.
     */
    private void handleOnBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment currentFragment = getCurrentContentFragment();
        if (isTopLevelRootFragment(currentFragment) && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAffinity();
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack();
        }
        // popBackStack is asynchronous, so the count still includes the entry being popped; a
        // count of 1 here means the stack will be empty and the map title is restored.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            updateGnssMapTitleFromPrefs();
        }
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_gnss_map);
        }
    }

    /**
     * Screens that show the drawer icon instead of a back arrow when nothing is on the back stack;
     * handleOnBackPressed finishes the task from them.
     */
    private boolean isTopLevelRootFragment(Fragment fragment) {
        return fragment instanceof GnssMapFragment
                || fragment instanceof SatelliteFragment
                || fragment instanceof ProjectManagerFragment
                || fragment instanceof DevicesFragment
                || fragment instanceof MonitorFragment
                || fragment instanceof NtripFragment
                || fragment instanceof OutputFragment
                || fragment instanceof NanoRtkFragment
                || fragment instanceof SettingsFragment
                || fragment instanceof AboutFragment
                || fragment instanceof GnssConfigFragment;
    }

    /**
     * Public entry point used by other screens; it always targets the map destination, which is
     * allowed in any link state.
     */
    public void openGnssMapForProject(String projectFilePath) {
        openMainForProject(projectFilePath);
    }

    public void openMainForProject(String projectFilePath) {
        openProjectDestinationForProject(projectFilePath, "gnss_map");
    }

    /**
     * A null path makes resolveProjectForOpen return the current project, or else the last
     * project.
     */
    public void openMainForCurrentProject() {
        openProjectDestinationForProject(null, "gnss_map");
    }

    /**
     * Resolves the project, makes it both current and last, then tries the requested destination.
     * If the link refuses it, the map opens instead, the request is kept pending and the requested
     * tag is stored as the project's destination. Example: "ntrip" while disconnected resolves to
     * "gnss_map", which differs from "ntrip", so the map is shown and "ntrip" waits.
     */
    private void openProjectDestinationForProject(String projectFilePath, String destinationTag) {
        RtkProject targetProject = resolveProjectForOpen(projectFilePath);
        // An unresolvable path leads to the project list instead of a screen with no project
        // behind it.
        if (targetProject == null) {
            showProjectManagerAsRoot();
            return;
        }
        if (qgisProjectSessionManager != null) {
            qgisProjectSessionManager.setCurrentProject(targetProject);
            qgisProjectSessionManager.setLastProject(targetProject);
        }
        clearBackStackAllowingStateLoss();
        // The link state comes from the bound service; before the first connection it reads as
        // disconnected with no ConnectionInfo.
        boolean connected = toolbarSerialService != null && toolbarSerialService.isConnected();
        SerialService.ConnectionInfo connectionInfo = connected
                ? toolbarSerialService.getConnectionInfo() : null;
        boolean shown = isProjectDestinationAllowed(destinationTag, connected, connectionInfo)
                && showProjectDestinationAsRoot(
                targetProject, destinationTag, connected, connectionInfo);
        if (!shown) {
            pendingProjectDestinationTag = destinationTag;
            showProjectDestinationAsRoot(
                    targetProject, "gnss_map", connected, connectionInfo);
            // Overwrites the "gnss_map" tag that the call above just stored, so the remembered
            // destination is the one originally asked for.
            rememberCurrentProjectDestination(targetProject, destinationTag);
        } else {
            pendingProjectDestinationTag = null;
        }
        refreshNavigationMenuVisibility();
    }

    /**
     * Without a current project, the title falls back to the project-list title. Otherwise the
     * satellite screen gets its fixed title, and any other screen gets the trimmed
     * qgis_current_project_name preference, or the map title when that is blank; the subtitle is
     * kept in that case.
     */
    public void updateGnssMapTitleFromPrefs() {
        if (!hasCurrentQgisProject()) {
            setTitle(R.string.title_qgis_projects);
            clearProjectSubtitle();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Fragment current = getCurrentContentFragment();
        boolean isSatellite = current instanceof SatelliteFragment;
        String projectName = prefs.getString("qgis_current_project_name", null);
        setToolbarBaseTitle(isSatellite
                ? formatSatelliteTitle()
                : formatTerminalTitle(projectName));
    }

    /**
     * Fragments call this to add text after the title. Null or an empty sequence shows the base
     * title alone.
     */
    public void setProjectSubtitle(CharSequence subtitle) {
        toolbarSubtitlePart = subtitle;
        applyCombinedToolbarTitle();
    }

    public void clearProjectSubtitle() {
        setProjectSubtitle(null);
    }

    /** A fixed page title is the base title, so clearing the subtitle keeps it. */
    @Override
    public void setTitle(int titleId) {
        // Only the int overload is overridden. applyCombinedToolbarTitle calls the CharSequence
        // overload, so it does not loop back through here.
        setToolbarBaseTitle(getString(titleId));
    }

    /**
     * A null title becomes an empty base, so the concatenation below never prints "null".
     */
    private void setToolbarBaseTitle(CharSequence title) {
        toolbarBaseTitle = title != null ? title.toString() : "";
        applyCombinedToolbarTitle();
    }

    /**
     * Example: base "Survey" and subtitle "12 pts" give "Survey · 12 pts", 15 characters. The span
     * runs from index 6, the base length, to 15, so the separator and subtitle are drawn at 0.60
     * size.
     */
    private void applyCombinedToolbarTitle() {
        if (toolbarSubtitlePart == null || toolbarSubtitlePart.length() == 0) {
            setTitle(toolbarBaseTitle);
            return;
        }
        String separator = " · ";
        String fullTitle = toolbarBaseTitle + separator + toolbarSubtitlePart;
        SpannableString spannable = new SpannableString(fullTitle);
        spannable.setSpan(
                new RelativeSizeSpan(TOOLBAR_SUBTITLE_RELATIVE_SIZE),
                toolbarBaseTitle.length(),
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(spannable);
    }

    private boolean hasCurrentQgisProject() {
        return qgisProjectSessionManager != null && qgisProjectSessionManager.hasCurrentProject();
    }

    /**
     * Lookup order is the current project, then the last project, then a scan of every repository
     * project. A blank or null reference matches any non-null project, so it returns the current
     * or last project and never scans.
     */
    @Nullable
    private RtkProject resolveProjectForOpen(String projectFilePath) {
        if (qgisProjectSessionManager != null) {
            RtkProject current = qgisProjectSessionManager.getCurrentProject();
            if (matchesProjectReference(current, projectFilePath)) {
                return current;
            }
            RtkProject last = qgisProjectSessionManager.getLastProject();
            if (matchesProjectReference(last, projectFilePath)) {
                return last;
            }
        }
        // Reached only when neither the current nor the last project matched. A blank reference
        // has nothing to compare against the repository list.
        if (projectFilePath == null || projectFilePath.trim().isEmpty()) {
            return null;
        }
        if (qgisProjectRepository == null) {
            return null;
        }
        for (RtkProject project : qgisProjectRepository.listProjects()) {
            if (matchesProjectReference(project, projectFilePath)) {
                return project;
            }
        }
        return null;
    }

    /**
     * A null project never matches. A blank reference matches any project. Otherwise the trimmed
     * reference must equal the project's name, file path or directory path exactly, and those
     * values are compared untrimmed.
     */
    private boolean matchesProjectReference(@Nullable RtkProject project, @Nullable String projectRef) {
        if (project == null) {
            return false;
        }
        if (projectRef == null || projectRef.trim().isEmpty()) {
            return true;
        }
        String ref = projectRef.trim();
        return ref.equals(project.getName())
                || ref.equals(project.getFilePath())
                || ref.equals(project.getProjectDirPath());
    }

    /**
     * Shows the project list under the tag "qgis_projects" with its fixed title, no subtitle and
     * the matching drawer item checked. The final refresh then re-applies the drawer rules for the
     * new screen.
     */
    private void showProjectManagerAsRoot() {
        clearBackStackAllowingStateLoss();
        showRootFragmentPreservingMain(new ProjectManagerFragment(), "qgis_projects");
        setTitle(R.string.title_qgis_projects);
        clearProjectSubtitle();
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_qgis_projects);
        }
        refreshNavigationMenuVisibility();
    }

    public void showProjectManagerRoot() {
        showProjectManagerAsRoot();
    }

    /**
     * Does nothing without a current project. "devices" resolves to itself in every link state, so
     * otherwise the devices screen is always shown.
     */
    public void openDevicesDestination() {
        RtkProject currentProject = qgisProjectSessionManager != null
                ? qgisProjectSessionManager.getCurrentProject() : null;
        if (currentProject == null) {
            return;
        }
        boolean connected = toolbarSerialService != null && toolbarSerialService.isConnected();
        showProjectDestinationAsRoot(currentProject, "devices",
                connected, connected ? toolbarSerialService.getConnectionInfo() : null);
    }

    /**
     * Updates only what the current screen depends on: the map title when a project is open, or
     * the project-list title when none is. It then re-runs the drawer rules.
     */
    public void refreshProjectNavigationState() {
        Fragment current = getCurrentContentFragment();
        if (current instanceof GnssMapFragment && hasCurrentQgisProject()) {
            updateGnssMapTitleFromPrefs();
        }
        if (!hasCurrentQgisProject() && current instanceof ProjectManagerFragment) {
            setTitle(R.string.title_qgis_projects);
            clearProjectSubtitle();
        }
        refreshNavigationMenuVisibility();
    }

    /**
     * Popping is refused after the state has been saved, so this skips and logs. In that case
     * showRootFragmentPreservingMain defers the change and sets pendingRootNeedsBackStackClear, so
     * the clear still happens later.
     */
    private void clearBackStackAllowingStateLoss() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            AppLogger.d(TAG, "Skip back stack clear after state save");
            return;
        }
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return;
        }
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Prefers the primary navigation fragment set by showRootFragmentPreservingMain, if it is
     * added, visible and in R.id.fragment. Otherwise it scans the manager's fragments from last to
     * first for a visible one in that container, so hidden map and satellite fragments are
     * skipped. Returns null when nothing matches.
     */
    private Fragment getCurrentContentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment primaryFragment = fragmentManager.getPrimaryNavigationFragment();
        if (primaryFragment != null && primaryFragment.isAdded() && !primaryFragment.isHidden()
                && primaryFragment.getId() == R.id.fragment) {
            return primaryFragment;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded() && !fragment.isHidden()
                    && fragment.getId() == R.id.fragment) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Reads the live link state from the service and re-applies the drawer rules; without a bound
     * service it acts as disconnected.
     */
    private void refreshNavigationMenuVisibility() {
        boolean connected = toolbarSerialService != null && toolbarSerialService.isConnected();
        updateNavigationMenuVisibility(connected,
                connected ? toolbarSerialService.getConnectionInfo() : null);
    }

    /**
     * Needs the qgis_open_last_project preference. The session manager then decides, and only
     * without one must the stored path exist on disk.
     */
    private boolean shouldAutoOpenLastProject(SharedPreferences prefs) {
        if (prefs == null || !prefs.getBoolean("qgis_open_last_project", false)) {
            return false;
        }
        if (qgisProjectSessionManager != null) {
            return qgisProjectSessionManager.hasLastProject();
        }
        String lastPath = prefs.getString("qgis_last_project_path", null);
        return lastPath != null && new File(lastPath).exists();
    }

    /**
     * Examples: "/data/Survey/project.qgs" gives "Survey"; "/data/site.qgs" gives "site"; a bare
     * ".qgs" is only four characters and is returned unchanged. The ".qgs" suffix check is
     * case-sensitive, while the project.qgs check is not.
     */
    private String extractProjectName(String projectPath) {
        if (projectPath == null || projectPath.trim().isEmpty()) {
            return null;
        }
        File file = new File(projectPath);
        String fileName = file.getName();
        if ("project.qgs".equalsIgnoreCase(fileName)) {
            File parent = file.getParentFile();
            if (parent != null && parent.getName() != null && !parent.getName().trim().isEmpty()) {
                return parent.getName();
            }
        }
        if (fileName.endsWith(".qgs") && fileName.length() > 4) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    private String formatTerminalTitle(String projectName) {
        return formatProjectScreenTitle(projectName, R.string.title_gnss_map);
    }

    private String formatSatelliteTitle() {
        return getString(R.string.title_satellite);
    }

    /**
     * A blank name falls back to the given string resource; otherwise the trimmed name is used as
     * the title.
     */
    private String formatProjectScreenTitle(String projectName, int fallbackTitleRes) {
        if (projectName == null || projectName.trim().isEmpty()) {
            return getString(fallbackTitleRes);
        }
        return projectName.trim();
    }

    /**
     * Collects only permissions not yet granted for this API level: fine location always, coarse
     * location below API 33, scan and connect from API 31 with the legacy Bluetooth pair below it,
     * and notifications from API 33. Nothing is shown when all are granted.
     */
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        addPermissionIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION, permissions);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            addPermissionIfNeeded(Manifest.permission.ACCESS_COARSE_LOCATION, permissions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addPermissionIfNeeded(Manifest.permission.BLUETOOTH_SCAN, permissions);
            addPermissionIfNeeded(Manifest.permission.BLUETOOTH_CONNECT, permissions);
        } else {
            addPermissionIfNeeded(Manifest.permission.BLUETOOTH, permissions);
            addPermissionIfNeeded(Manifest.permission.BLUETOOTH_ADMIN, permissions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addPermissionIfNeeded(Manifest.permission.POST_NOTIFICATIONS, permissions);
        }

        if (!permissions.isEmpty()) {
            showPermissionRequestDialog(permissions);
        }
    }

    private void addPermissionIfNeeded(String permission, List<String> permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }

    /**
     * The system request starts only after the user taps continue; cancel closes the dialog
     * without any system prompt.
     */
    private void showPermissionRequestDialog(List<String> permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.runtime_permission_title);
        builder.setMessage(buildPermissionRequestMessage(permissions));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.continue_label, (dialog, which) ->
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE));
        AlertDialog dialog = builder.create();
        dialog.show();
        applyDialogFonts(dialog);
    }

    /**
     * The LinkedHashSet drops repeated descriptions while keeping first-seen order. For example,
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT produce a single Bluetooth bullet.
     */
    private CharSequence buildPermissionRequestMessage(List<String> permissions) {
        StringBuilder message = new StringBuilder(getString(R.string.runtime_permission_message_intro));
        Set<String> descriptions = new LinkedHashSet<>();
        for (String permission : permissions) {
            String description = getPermissionDescription(permission);
            if (description != null && descriptions.add(description)) {
                message.append("\n\n")
                        .append("• ")
                        .append(description);
            }
        }
        return message;
    }

    /**
     * Several permissions share one description. Any permission not listed returns null and gets
     * no bullet in the message.
     */
    private String getPermissionDescription(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return getString(R.string.runtime_permission_location);
            case Manifest.permission.BLUETOOTH_CONNECT:
            case Manifest.permission.BLUETOOTH_SCAN:
            case Manifest.permission.BLUETOOTH:
            case Manifest.permission.BLUETOOTH_ADMIN:
                return getString(R.string.runtime_permission_bluetooth);
            case Manifest.permission.POST_NOTIFICATIONS:
                return getString(R.string.runtime_permission_notifications);
            default:
                return null;
        }
    }

    /**
     * Opens this app's own details page in system settings through a "package:" URI, the place
     * where permissions denied for good can still be granted.
     */
    private void showPermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.runtime_permission_title);
        builder.setMessage(R.string.runtime_permission_settings_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        applyDialogFonts(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            boolean permanentlyDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        permanentlyDenied = true;
                    }
                }
            }
            if (!allGranted) {
                Toast.makeText(this, R.string.runtime_permission_denied_toast, Toast.LENGTH_LONG).show();
                if (permanentlyDenied) {
                    showPermissionSettingsDialog();
                }
            }
        }
    }

    private void updateNavigationIcon_old() {
        // 获取当前 Fragment
        Fragment currentFragment = getCurrentContentFragment();

        String fragmentName = currentFragment != null ? currentFragment.getClass().getSimpleName() : "null";
        AppLogger.d(TAG, "Current Fragment: " + fragmentName);

        if (currentFragment instanceof GnssMapFragment && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AppLogger.d(TAG, "Showing drawer icon for GnssMapFragment");
            // 显示汉堡图标
            drawerToggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.syncState();
            toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        } else {
            AppLogger.d(TAG, "Showing back arrow for " + currentFragment.getClass().getSimpleName());
            // 显示返回箭头
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * The flag is cleared inside the posted block. Several back stack changes before it runs
     * therefore produce a single icon and status refresh, which sees the final state.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // 避免重复处理
            if (!isUpdatingNavigation) {
                isUpdatingNavigation = true;
                mainHandler.post(() -> {
                    AppLogger.d(TAG, "BackStack changed");
                    updateNavigationIcon();
                    refreshToolbarStatusDisplay();
                    isUpdatingNavigation = false;
                });
            }
        }
    };

    private void updateNavigationIcon() {
        // Skipped while finishing or destroyed, because the posted refresh can run after the
        // activity has begun to go away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Fragment currentFragment = getCurrentContentFragment();

        String fragmentName = currentFragment != null ? currentFragment.getClass().getSimpleName() : "null";
        AppLogger.d(TAG, "Current Fragment: " + fragmentName);

        // The drawer icon is shown only for a top-level screen with an empty back stack. Any other
        // known fragment gets a back arrow that runs handleOnBackPressed. With no current fragment
        // the toolbar is left as it was.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && isTopLevelRootFragment(currentFragment)) {
            AppLogger.d(TAG, "Showing drawer icon for top-level fragment");
            drawerToggle.setDrawerIndicatorEnabled(true);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            drawerToggle.syncState();
            toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        } else if (currentFragment != null) {
            AppLogger.d(TAG, "Showing back arrow for " + currentFragment.getClass().getSimpleName());
            drawerToggle.setDrawerIndicatorEnabled(false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            drawerToggle.syncState();
            toolbar.setNavigationOnClickListener(v -> handleOnBackPressed());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes so its icon and drawer state stay in step
        // after rotation.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reselecting the screen that is already visible only closes the drawer. The extra
     * DebugFragment test makes a DebugFragment count as a different screen from Monitor.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Fragment currentFragment = getCurrentContentFragment();

        AppLogger.d(TAG, "Navigation item selected: " + id);

        // 如果选中的是当前页面，直接关闭侧边栏
        if ((id == R.id.nav_gnss_map && currentFragment instanceof GnssMapFragment) ||
            (id == R.id.nav_satellite && currentFragment instanceof SatelliteFragment) ||
            (id == R.id.nav_monitor && currentFragment instanceof MonitorFragment && !(currentFragment instanceof DebugFragment)) ||
            (id == R.id.nav_devices && currentFragment instanceof DevicesFragment) ||
            (id == R.id.nav_settings && currentFragment instanceof SettingsFragment) ||
            (id == R.id.nav_ntrip_config && currentFragment instanceof NtripFragment) ||
            (id == R.id.nav_output && currentFragment instanceof OutputFragment) ||
            (id == R.id.nav_nano_rtk && currentFragment instanceof NanoRtkFragment) ||
            (id == R.id.nav_gnss_config && currentFragment instanceof GnssConfigFragment) ||
            (id == R.id.nav_qgis_projects && currentFragment instanceof ProjectManagerFragment)) {
            
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        // A tap during finish is consumed without navigating, since fragment work would act on an
        // activity that is going away.
        if (isFinishing()) {
            return true;
        }
        boolean connected = toolbarSerialService != null && toolbarSerialService.isConnected();
        SerialService.ConnectionInfo connectInfo = connected
                ? toolbarSerialService.getConnectionInfo() : null;

        // Project-bound items need a current project; without one they lead to the project list.
        if (requiresCurrentProjectForNavigation(id) && !hasCurrentQgisProject()) {
            showProjectManagerAsRoot();
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        // Opens the current project, or the last one when none is current. Going through
        // openMainForProject clears any pending destination, because gnss_map is always allowed.
        if (id == R.id.nav_gnss_map) {
            RtkProject targetProject = resolveProjectForOpen(null);
            if (targetProject == null && qgisProjectSessionManager != null) {
                targetProject = qgisProjectSessionManager.getLastProject();
            }
            if (targetProject == null) {
                showProjectManagerAsRoot();
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
            openMainForProject(targetProject.getFilePath());
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        // Without a connection the satellite request resolves to the map screen. Without a current
        // project nothing changes except that the drawer closes.
        if (id == R.id.nav_satellite) {
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null) {
                showProjectDestinationAsRoot(currentProject, "satellite",
                        connected, connectInfo);
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        // The branches from here on fall through to the shared drawer close at the end. Each
        // project-bound one does nothing when there is no current project.
        if (id == R.id.nav_monitor) {
            AppLogger.d(TAG, "Switching to MonitorFragment");
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null) {
                showProjectDestinationAsRoot(currentProject, "monitor",
                        connected, connectInfo);
            }
        } else if (id == R.id.nav_devices) {
            AppLogger.d(TAG, "Switching to DevicesFragment");
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null) {
                showProjectDestinationAsRoot(currentProject, "devices",
                        connected, connectInfo);
            }
        } else if (id == R.id.nav_settings) {
            // Settings, GNSS config and About are not project-bound; they use showTopLevelFragment
            // and open whether or not a project is current.
            showTopLevelFragment(new SettingsFragment(),
                    "settings", R.string.title_settings, id);
        } else if (id == R.id.nav_ntrip_config) {
            AppLogger.d(TAG, "Switching to NtripFragment");
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null) {
                showProjectDestinationAsRoot(currentProject, "ntrip",
                        connected, connectInfo);
            }
        } else if (id == R.id.nav_output) {
            AppLogger.d(TAG, "Switching to OutputFragment");
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null) {
                showProjectDestinationAsRoot(currentProject, "output",
                        connected, connectInfo);
            }
        } else if (id == R.id.nav_nano_rtk) {
            AppLogger.d(TAG, "Switching to NanoRtkFragment");
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null) {
                showProjectDestinationAsRoot(currentProject, "nano_rtk",
                        connected, connectInfo);
            }
        } else if (id == R.id.nav_gnss_config) {
            showTopLevelFragment(new GnssConfigFragment(),
                    "gnss_config", R.string.title_gnss_config, id);
        } else if (id == R.id.app_exit) {
            // app exit
            showExitConfirmDialog();
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_about) {
            showTopLevelFragment(new AboutFragment(),
                    "about", R.string.title_about, id);
        } else if (id == R.id.nav_qgis_projects) {
            showProjectManagerAsRoot();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Items whose screens need a current project. These are the same screens that
     * isProjectBoundFragment forces back to the project list.
     */
    private boolean requiresCurrentProjectForNavigation(int itemId) {
        return itemId == R.id.nav_gnss_map
                || itemId == R.id.nav_satellite
                || itemId == R.id.nav_devices
                || itemId == R.id.nav_monitor
                || itemId == R.id.nav_ntrip_config
                || itemId == R.id.nav_output
                || itemId == R.id.nav_nano_rtk;
    }

    /**
     * Exit happens only when the positive button is confirmed; the negative button just dismisses
     * the dialog.
     */
    private void showExitConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_dialog_title))
                .setMessage(getString(R.string.exit_dialog_message))
                .setPositiveButton(getString(R.string.exit_dialog_positive), (d, which) -> handleAppExit())
                .setNegativeButton(getString(R.string.exit_dialog_negative), null)
                .create();
        dialog.show();
        applyDialogFonts(dialog);
    }

    /**
     * Called after show() so the dialog's title, message and buttons exist. Each font or view that
     * is missing is skipped on its own, without stopping the others.
     */
    private void applyDialogFonts(AlertDialog dialog) {
        Typeface titleTypeface = ResourcesCompat.getFont(this, R.font.barlow_semibold);
        Typeface bodyTypeface = ResourcesCompat.getFont(this, R.font.barlow_regular);
        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (titleView != null && titleTypeface != null) {
            titleView.setTypeface(titleTypeface);
        }
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null && bodyTypeface != null) {
            messageView.setTypeface(bodyTypeface);
        }
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null && titleTypeface != null) {
            positiveButton.setTypeface(titleTypeface);
        }
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null && titleTypeface != null) {
            negativeButton.setTypeface(titleTypeface);
        }
    }

    /**
     * Stops the service, cancels every notification this app posted, pops the back stack when
     * allowed and finishes all activities in the task. Any exception is logged and skips the
     * remaining steps.
     */
    private void handleAppExit() {
        try {
            // 停止背景服务
            Intent serviceIntent = new Intent(this, SerialService.class);
            stopService(serviceIntent);

            // 取消所有通知
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            // 清除所有片段
            FragmentManager fm = getSupportFragmentManager();
            if (!fm.isStateSaved()) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            finishAffinity();
        } catch (Exception e) {
            AppLogger.e(TAG, "Error during app exit: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {

        // unregister OnBackInvokedCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            onBackInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
            onBackInvokedCallback = null;
        }

        // remove listeners
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        // Drops queued posts from the listeners and back stack refreshes, so none of them touch
        // views after destruction.
        mainHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Below API 33 back is routed to handleOnBackPressed. From API 33 the registered
     * OnBackInvokedCallback handles gestures, so this falls through to the superclass.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            handleOnBackPressed();
        } else {
            // Android 13+ will be handled with OnBackInvokedCallback
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent);
    }

    // get SerialService
    public SerialService getSerialService() {
        // Returns the bound service, or null when it is not bound; the monitor destination
        // attaches to whatever this returns.
        return toolbarSerialService;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. A false return leaves the flag
     * false, so onStop will not unbind. An exception is treated as disconnected but does not mark
     * the state known.
     */
    private void bindToolbarStatusService() {
        try {
            Intent intent = new Intent(this, SerialService.class);
            toolbarServiceBound = bindService(intent, toolbarServiceConnection, BIND_AUTO_CREATE);
        } catch (Exception exception) {
            toolbarServiceBound = false;
            AppLogger.w(TAG, "bindToolbarStatusService failed", exception);
            updateNavigationMenuVisibility(false, null);
            updateToolbarStatusUnavailable();
        }
    }

    /**
     * Besides toggling drawer items, applies navigation rules in a fixed order, each returning
     * early. With no project, a project-bound screen goes to the project list. NTRIP or output
     * without correction output goes to the map. A connection change flagged by the policy returns
     * to the map. A pending destination that has become allowed is then shown from the map.
     */
    private void updateNavigationMenuVisibility(boolean connected,
            SerialService.ConnectionInfo connectInfo) {
        if (navigationView == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem gnssMapItem = menu.findItem(R.id.nav_gnss_map);
        MenuItem satelliteItem = menu.findItem(R.id.nav_satellite);
        MenuItem qgisProjectsItem = menu.findItem(R.id.nav_qgis_projects);
        MenuItem devicesItem = menu.findItem(R.id.nav_devices);
        MenuItem settingsItem = menu.findItem(R.id.nav_settings);
        MenuItem monitorItem = menu.findItem(R.id.nav_monitor);
        MenuItem ntripItem = menu.findItem(R.id.nav_ntrip_config);
        MenuItem outputItem = menu.findItem(R.id.nav_output);
        MenuItem nanoRtkItem = menu.findItem(R.id.nav_nano_rtk);
        MenuItem aboutItem = menu.findItem(R.id.nav_about);
        MenuItem exitItem = menu.findItem(R.id.app_exit);
        boolean hasCurrentProject = hasCurrentQgisProject();
        // Correction output needs a connection and a link type other than
        // Constants.LINK_TYPE_INTERNAL. A null ConnectionInfo counts as supported.
        boolean connectionAvailable = connected && isCorrectionOutputSupported(connectInfo);
        // Same condition as the "nano_rtk" destination, which also needs a current project.
        boolean nanoRtkSupported = hasCurrentProject && connected && connectInfo != null
                && connectInfo.deviceType == DeviceType.NANO_RTK;
        // The project list, settings, about and exit items are shown in every state.
        if (qgisProjectsItem != null) {
            qgisProjectsItem.setVisible(true);
        }
        if (settingsItem != null) {
            settingsItem.setVisible(true);
        }
        if (aboutItem != null) {
            aboutItem.setVisible(true);
        }
        if (exitItem != null) {
            exitItem.setVisible(true);
        }
        if (gnssMapItem != null) {
            gnssMapItem.setVisible(hasCurrentProject);
        }
        if (satelliteItem != null) {
            satelliteItem.setVisible(hasCurrentProject && connected);
        }
        if (devicesItem != null) {
            devicesItem.setVisible(hasCurrentProject);
        }
        // The monitor item is hidden in every state.
        if (monitorItem != null) {
            monitorItem.setVisible(false);
        }
        if (ntripItem != null) {
            ntripItem.setVisible(hasCurrentProject && connectionAvailable);
        }
        if (outputItem != null) {
            outputItem.setVisible(hasCurrentProject && connectionAvailable);
        }
        if (nanoRtkItem != null) {
            nanoRtkItem.setVisible(nanoRtkSupported);
        }
        Fragment currentFragment = getCurrentContentFragment();
        // Checked before the link rules, so losing the project outranks any connection-based
        // redirect.
        if (!hasCurrentProject && isProjectBoundFragment(currentFragment)) {
            showProjectManagerAsRoot();
            return;
        }
        ProjectNavigationPolicy.Screen currentScreen = resolveNavigationPolicyScreen(currentFragment);
        // Applies only after a real connection report. For example, an internal link reported
        // while OUTPUT is shown makes connectionAvailable false and returns to the map.
        if (toolbarConnectionStateKnown && !connectionAvailable
                && (currentScreen == ProjectNavigationPolicy.Screen.NTRIP
                || currentScreen == ProjectNavigationPolicy.Screen.OUTPUT)) {
            if (hasCurrentQgisProject()) {
                RtkProject currentProject = qgisProjectSessionManager != null
                        ? qgisProjectSessionManager.getCurrentProject() : null;
                if (currentProject != null) {
                    showProjectDestinationAsRoot(currentProject, "gnss_map",
                            connected, connectInfo);
                    return;
                }
            }
            showProjectManagerAsRoot();
            return;
        }
        // ProjectNavigationPolicy decides which screens give way on a connection change. The
        // second argument is the literal false in this call.
        if (toolbarConnectionStateKnown && ProjectNavigationPolicy.shouldReturnToMainOnConnectionChange(
                connected,
                false,
                currentScreen)) {
            if (hasCurrentQgisProject()) {
                RtkProject currentProject = qgisProjectSessionManager != null
                        ? qgisProjectSessionManager.getCurrentProject() : null;
                if (currentProject != null) {
                    showProjectDestinationAsRoot(currentProject, "gnss_map",
                            connected, connectInfo);
                }
            } else {
                showProjectManagerAsRoot();
            }
            // A forced return cancels any pending destination, so it is not reopened on top of the
            // redirect.
            pendingProjectDestinationTag = null;
            return;
        }
        // The pending destination is retried only from the map screen, which is where
        // openProjectDestinationForProject leaves the user when it defers.
        if (pendingProjectDestinationTag != null
                && hasCurrentProject
                && currentFragment instanceof GnssMapFragment
                && isProjectDestinationAllowed(pendingProjectDestinationTag, connected, connectInfo)) {
            RtkProject currentProject = qgisProjectSessionManager != null
                    ? qgisProjectSessionManager.getCurrentProject() : null;
            if (currentProject != null && showProjectDestinationAsRoot(
                    currentProject, pendingProjectDestinationTag, connected, connectInfo)) {
                pendingProjectDestinationTag = null;
            }
        }
    }

    /**
     * DebugFragment is tested before MonitorFragment, so a debug screen maps to DEBUG. Anything
     * unmatched, null included, is OTHER.
     */
    private ProjectNavigationPolicy.Screen resolveNavigationPolicyScreen(Fragment currentFragment) {
        if (currentFragment instanceof DebugFragment) {
            return ProjectNavigationPolicy.Screen.DEBUG;
        }
        if (currentFragment instanceof MonitorFragment) {
            return ProjectNavigationPolicy.Screen.MONITOR;
        }
        if (currentFragment instanceof SatelliteFragment) {
            return ProjectNavigationPolicy.Screen.SATELLITE;
        }
        if (currentFragment instanceof NtripFragment) {
            return ProjectNavigationPolicy.Screen.NTRIP;
        }
        if (currentFragment instanceof OutputFragment) {
            return ProjectNavigationPolicy.Screen.OUTPUT;
        }
        if (currentFragment instanceof GnssConfigFragment) {
            return ProjectNavigationPolicy.Screen.GNSS_CONFIG;
        }
        if (currentFragment instanceof NanoRtkFragment) {
            return ProjectNavigationPolicy.Screen.NANO_RTK;
        }
        if (currentFragment instanceof GnssMapFragment) {
            return ProjectNavigationPolicy.Screen.MAIN;
        }
        return ProjectNavigationPolicy.Screen.OTHER;
    }

    /**
     * The requested tag is first reduced to one the link allows, so the title, checked drawer item
     * and remembered destination all follow the screen actually shown. Every tag the resolver
     * returns has a fragment, so with the current tags this returns true.
     */
    private boolean showProjectDestinationAsRoot(@NonNull RtkProject project,
                                                 @Nullable String destinationTag,
                                                 boolean connected,
                                                 @Nullable SerialService.ConnectionInfo connectInfo) {
        String resolvedDestinationTag = resolveAllowedProjectDestinationTag(
                destinationTag,
                connected,
                connectInfo);
        Fragment destination = createProjectDestinationFragment(resolvedDestinationTag);
        if (destination == null) {
            return false;
        }
        clearBackStackAllowingStateLoss();
        showRootFragmentPreservingMain(destination, resolvedDestinationTag);
        applyProjectDestinationTitle(project, resolvedDestinationTag);
        updateCheckedDrawerItemForProjectDestination(resolvedDestinationTag);
        rememberCurrentProjectDestination(project, resolvedDestinationTag);
        return true;
    }

    /**
     * Examples: "devices" stays "devices" in any state. "satellite" and "monitor" need a
     * connection. "ntrip" and "output" also need correction output support. "nano_rtk" needs a
     * connected NANO_RTK device. Null, unknown tags and every refused case give "gnss_map".
     */
    @Nullable
    private String resolveAllowedProjectDestinationTag(@Nullable String destinationTag,
                                                       boolean connected,
                                                       @Nullable SerialService.ConnectionInfo connectInfo) {
        String normalizedDestinationTag = normalizeProjectDestinationTag(destinationTag);
        if ("devices".equals(normalizedDestinationTag)) {
            return "devices";
        }
        if ("satellite".equals(normalizedDestinationTag)) {
            return connected
                    ? "satellite"
                    : "gnss_map";
        }
        if ("monitor".equals(normalizedDestinationTag)
                || "ntrip".equals(normalizedDestinationTag)
                || "output".equals(normalizedDestinationTag)) {
            if (!connected) {
                return "gnss_map";
            }
            if (("ntrip".equals(normalizedDestinationTag)
                    || "output".equals(normalizedDestinationTag))
                    && !isCorrectionOutputSupported(connectInfo)) {
                return "gnss_map";
            }
            return normalizedDestinationTag;
        }
        if ("nano_rtk".equals(normalizedDestinationTag)
                && connected
                && connectInfo != null
                && connectInfo.deviceType == DeviceType.NANO_RTK) {
            return "nano_rtk";
        }
        return "gnss_map";
    }

    /**
     * A destination is allowed when resolving it returns the same tag, as with "satellite" while
     * connected. Null is allowed because it asks for no specific screen.
     */
    private boolean isProjectDestinationAllowed(@Nullable String destinationTag,
                                                boolean connected,
                                                @Nullable SerialService.ConnectionInfo connectInfo) {
        String normalized = normalizeProjectDestinationTag(destinationTag);
        return normalized == null
                || normalized.equals(resolveAllowedProjectDestinationTag(normalized, connected, connectInfo));
    }

    /**
     * A null ConnectionInfo returns true, so a caller with no link details does not hide
     * correction output on that account alone.
     */
    private boolean isCorrectionOutputSupported(@Nullable SerialService.ConnectionInfo connectInfo) {
        return connectInfo == null || connectInfo.linkType != Constants.LINK_TYPE_INTERNAL;
    }

    /**
     * "terminal" is treated as "gnss_map", so destinations stored under that name still open the
     * map screen. A blank tag becomes null.
     */
    @Nullable
    private String normalizeProjectDestinationTag(@Nullable String destinationTag) {
        if (destinationTag == null || destinationTag.trim().isEmpty()) {
            return null;
        }
        if ("terminal".equals(destinationTag)) {
            return "gnss_map";
        }
        return destinationTag;
    }

    /**
     * The monitor fragment is attached to the bound service when one exists and is returned
     * unattached otherwise. Tags with no case here return null.
     */
    @Nullable
    private Fragment createProjectDestinationFragment(@Nullable String destinationTag) {
        if ("devices".equals(destinationTag)) {
            return new DevicesFragment();
        }
        if ("monitor".equals(destinationTag)) {
            MonitorFragment monitorFragment = new MonitorFragment();
            SerialService attachedSerial = getSerialService();
            if (attachedSerial != null) {
                monitorFragment.attach(attachedSerial);
            }
            return monitorFragment;
        }
        if ("ntrip".equals(destinationTag)) {
            return new NtripFragment();
        }
        if ("output".equals(destinationTag)) {
            return new OutputFragment();
        }
        if ("nano_rtk".equals(destinationTag)) {
            return new NanoRtkFragment();
        }
        if ("satellite".equals(destinationTag)) {
            return new SatelliteFragment();
        }
        if ("gnss_map".equals(destinationTag)) {
            return new GnssMapFragment();
        }
        return null;
    }

    /**
     * Fixed-title screens clear the subtitle. The map screen takes the project name as its base
     * title and keeps any existing subtitle; a blank project name gives the map title.
     */
    private void applyProjectDestinationTitle(@NonNull RtkProject project,
                                              @Nullable String destinationTag) {
        if ("devices".equals(destinationTag)) {
            setTitle(R.string.title_devices);
            clearProjectSubtitle();
            return;
        }
        if ("monitor".equals(destinationTag)) {
            setTitle(R.string.title_monitor);
            clearProjectSubtitle();
            return;
        }
        if ("ntrip".equals(destinationTag)) {
            setTitle(R.string.title_ntrip_config);
            clearProjectSubtitle();
            return;
        }
        if ("output".equals(destinationTag)) {
            setTitle(R.string.title_output);
            clearProjectSubtitle();
            return;
        }
        if ("nano_rtk".equals(destinationTag)) {
            setTitle(R.string.title_nano_rtk);
            clearProjectSubtitle();
            return;
        }
        if ("satellite".equals(destinationTag)) {
            setToolbarBaseTitle(formatSatelliteTitle());
            clearProjectSubtitle();
            return;
        }
        setToolbarBaseTitle(formatTerminalTitle(project.getName()));
    }

    /**
     * Any tag not listed, including gnss_map and null, checks the map item.
     */
    private void updateCheckedDrawerItemForProjectDestination(@Nullable String destinationTag) {
        if (navigationView == null) {
            return;
        }
        if ("devices".equals(destinationTag)) {
            navigationView.setCheckedItem(R.id.nav_devices);
            return;
        }
        if ("monitor".equals(destinationTag)) {
            navigationView.setCheckedItem(R.id.nav_monitor);
            return;
        }
        if ("ntrip".equals(destinationTag)) {
            navigationView.setCheckedItem(R.id.nav_ntrip_config);
            return;
        }
        if ("output".equals(destinationTag)) {
            navigationView.setCheckedItem(R.id.nav_output);
            return;
        }
        if ("nano_rtk".equals(destinationTag)) {
            navigationView.setCheckedItem(R.id.nav_nano_rtk);
            return;
        }
        if ("satellite".equals(destinationTag)) {
            navigationView.setCheckedItem(R.id.nav_satellite);
            return;
        }
        navigationView.setCheckedItem(R.id.nav_gnss_map);
    }

    /**
     * Persists the destination per project through the session manager. onCreate reads it back
     * through getProjectDestinationTag to reopen the same screen.
     */
    private void rememberCurrentProjectDestination(@Nullable RtkProject project,
                                                   @Nullable String destinationTag) {
        if (qgisProjectSessionManager != null && project != null) {
            qgisProjectSessionManager.setProjectDestinationTag(project, destinationTag);
        }
    }

    /**
     * Used for screens that do not depend on the project or the link: a fresh root with a fixed
     * title, no subtitle and the given drawer item checked.
     */
    private void showTopLevelFragment(@NonNull Fragment fragment,
                                      @Nullable String tag,
                                      int titleResId,
                                      int navItemId) {
        clearBackStackAllowingStateLoss();
        showRootFragmentPreservingMain(fragment, tag);
        setTitle(titleResId);
        clearProjectSubtitle();
        if (navigationView != null) {
            navigationView.setCheckedItem(navItemId);
        }
    }

    /**
     * Replaces the content container's fragments in one transaction but keeps at most one map and
     * one satellite fragment alive. Every other fragment in R.id.fragment is removed, kept ones
     * that are not shown are hidden and capped at STARTED, and the shown one is capped at RESUMED.
     * Example: map to devices hides the map and adds devices; a later gnss_map request reuses the
     * hidden map and drops the new instance.
     */
    private void showRootFragmentPreservingMain(@NonNull Fragment newFragment, @Nullable String tag) {
        long uiBlockStartNs = System.nanoTime();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After state has been saved a commit could be lost, so the request is parked for
        // onPostResume together with a back stack clear.
        if (fragmentManager.isStateSaved()) {
            pendingRootDestination = newFragment;
            pendingRootDestinationTag = tag;
            pendingRootNeedsBackStackClear = true;
            return;
        }
        // Runs earlier commits first, so the tag lookups and getFragments below see their results.
        fragmentManager.executePendingTransactions();
        long afterPendingMs = (System.nanoTime() - uiBlockStartNs) / 1_000_000L;
        AppLogger.d(TAG, "showRootFragmentPreservingMain: executePendingTransactions took " + afterPendingMs + "ms");
        // A map fragment stored under the "terminal" tag is reused as well. Anything under these
        // tags that is not the expected type is treated as absent.
        Fragment gnssMapFragment = fragmentManager.findFragmentByTag("gnss_map");
        if (!(gnssMapFragment instanceof GnssMapFragment)) {
            gnssMapFragment = fragmentManager.findFragmentByTag("terminal");
        }
        if (!(gnssMapFragment instanceof GnssMapFragment)) {
            gnssMapFragment = null;
        }
        Fragment satelliteFragment = fragmentManager.findFragmentByTag("satellite");
        if (!(satelliteFragment instanceof SatelliteFragment)) {
            satelliteFragment = null;
        }
        boolean showGnssMapRoot = "gnss_map".equals(tag)
                && newFragment instanceof GnssMapFragment;
        boolean showSatelliteRoot = "satellite".equals(tag)
                && newFragment instanceof SatelliteFragment;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setReorderingAllowed(true);
        // Fragments outside R.id.fragment are left alone, so only the content area is reset.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment != gnssMapFragment && fragment != satelliteFragment
                    && fragment.getId() == R.id.fragment) {
                transaction.remove(fragment);
            }
        }
        Fragment primaryFragment = newFragment;
        if (showGnssMapRoot) {
            if (satelliteFragment != null) {
                transaction.hide(satelliteFragment);
                transaction.setMaxLifecycle(satelliteFragment, Lifecycle.State.STARTED);
            }
            // When no map exists yet, the new instance is added and primaryFragment already points
            // at it.
            if (gnssMapFragment == null) {
                transaction.add(R.id.fragment, newFragment, "gnss_map");
            } else {
                // The reused map is told to refresh its project context, because no new instance
                // is created for the newly selected project.
                transaction.show(gnssMapFragment);
                transaction.setMaxLifecycle(gnssMapFragment, Lifecycle.State.RESUMED);
                ((GnssMapFragment) gnssMapFragment).refreshProjectContext();
                primaryFragment = gnssMapFragment;
            }
        } else if (showSatelliteRoot) {
            if (gnssMapFragment != null) {
                transaction.hide(gnssMapFragment);
                transaction.setMaxLifecycle(gnssMapFragment, Lifecycle.State.STARTED);
            }
            if (satelliteFragment == null) {
                transaction.add(R.id.fragment, newFragment, "satellite");
                primaryFragment = newFragment;
            } else {
                transaction.show(satelliteFragment);
                transaction.setMaxLifecycle(satelliteFragment, Lifecycle.State.RESUMED);
                primaryFragment = satelliteFragment;
            }
        } else {
            if (gnssMapFragment != null) {
                transaction.hide(gnssMapFragment);
                transaction.setMaxLifecycle(gnssMapFragment, Lifecycle.State.STARTED);
            }
            if (satelliteFragment != null) {
                transaction.hide(satelliteFragment);
                transaction.setMaxLifecycle(satelliteFragment, Lifecycle.State.STARTED);
            }
            // Other screens are always added as new fragments under the given tag; a null tag adds
            // them with no tag.
            transaction.add(R.id.fragment, newFragment, tag);
        }
        // getCurrentContentFragment reads the primary navigation fragment first, so this decides
        // which screen the rest of the class treats as current.
        transaction.setPrimaryNavigationFragment(primaryFragment);
        transaction.commitAllowingStateLoss();
        // Posted rather than called directly, so the status refresh runs on a later main-loop turn
        // after the commit above has been scheduled.
        mainHandler.post(this::refreshToolbarStatusDisplay);
        long totalMs = (System.nanoTime() - uiBlockStartNs) / 1_000_000L;
        AppLogger.d(TAG, "showRootFragmentPreservingMain: total (incl. refreshProjectContext if called) " + totalMs + "ms");
    }

    /**
     * Screens that cannot remain without a current project. The list includes the feature manager
     * and feature properties screens, which are not top-level.
     */
    private boolean isProjectBoundFragment(Fragment fragment) {
        return fragment instanceof GnssMapFragment
                || fragment instanceof SatelliteFragment
                || fragment instanceof DevicesFragment
                || fragment instanceof MonitorFragment
                || fragment instanceof NtripFragment
                || fragment instanceof OutputFragment
                || fragment instanceof NanoRtkFragment
                || fragment instanceof QgisFeatureManagerFragment
                || fragment instanceof QgisFeaturePropertiesFragment;
    }

    /**
     * Applies visibility and blanks both lines, so stale text does not show when the container
     * reappears.
     */
    private void updateToolbarStatusUnavailable() {
        applyToolbarStatusVisibility();
        if (toolbarStatusLine1 != null) {
            toolbarStatusLine1.setText("");
        }
        if (toolbarStatusLine2 != null) {
            toolbarStatusLine2.setText("");
        }
    }

    /**
     * Visible only when show_toolbar_status is on, the current screen is not the map, NTRIP or
     * output screen, and the service is bound and connected. Callers use the returned value to
     * skip the text update.
     */
    private boolean applyToolbarStatusVisibility() {
        boolean visible = isToolbarStatusAllowedForCurrentPage()
                && toolbarSerialService != null && toolbarSerialService.isConnected();
        if (toolbarStatusContainer != null) {
            toolbarStatusContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return visible;
    }

    private void refreshToolbarStatusDisplay() {
        if (!applyToolbarStatusVisibility()) {
            updateToolbarStatusUnavailable();
            return;
        }
        // Covers a service that drops between the visibility check and the read below.
        if (toolbarSerialService == null) {
            updateToolbarStatusUnavailable();
            return;
        }
        updateToolbarStatus(toolbarSerialService.getGnssRuntimeState());
    }

    /**
     * Receives the runtime state either pushed by the GNSS listener or pulled in
     * refreshToolbarStatusDisplay; both paths re-check visibility first.
     */
    private void updateToolbarStatus(SerialService.GnssRuntimeState state) {
        if (!applyToolbarStatusVisibility()) {
            updateToolbarStatusUnavailable();
            return;
        }
        if (toolbarStatusLine1 == null || toolbarStatusLine2 == null) {
            return;
        }
        GnssStateSnapshot snapshot = state.getGnssStateSnapshot();
        toolbarStatusLine1.setText(resolveToolbarStatusText(snapshot));
        toolbarStatusLine2.setText(buildToolbarSatLine(snapshot));
    }

    /**
     * Shows "-" without a valid coordinate. The quality code is read through one of two tables:
     * PPP and CLAS engine modes use mapPppQuality, other modes use mapGnssQuality. So quality 1
     * reads "RTK Fixed" under PPP but "Single" otherwise.
     */
    private String resolveToolbarStatusText(@NonNull GnssStateSnapshot snapshot) {
        PositionSolution solution = snapshot.getPositionSolution();
        if (!solution.hasValidCoordinate()) {
            return "-";
        }
        int quality = solution.getQuality();
        GnssEngineMode engineMode = snapshot.getDiagnostics().getEngineMode();
        if (engineMode == GnssEngineMode.PPP || engineMode == GnssEngineMode.CLAS) {
            return mapPppQuality(quality);
        }
        return mapGnssQuality(quality);
    }

    /**
     * Prefers the solution's used count and falls back to the satellite status count when it is
     * zero or less; zero shows as "-". Example: used 0, in-use 14, in view 22 gives "Sat 14/22".
     * Locale.US keeps the digits ASCII.
     */
    private String buildToolbarSatLine(@NonNull GnssStateSnapshot snapshot) {
        PositionSolution solution = snapshot.getPositionSolution();
        SatelliteStatusSnapshot satellites = snapshot.getSatelliteStatus();
        int used = solution.getSatellitesUsed();
        if (used <= 0) {
            used = satellites.getSatellitesInUse();
        }
        int visible = satellites.getSatellitesInView();
        String usedText = used > 0 ? String.valueOf(used) : "-";
        String visibleText = visible > 0 ? String.valueOf(visible) : "-";
        return String.format(Locale.US, "Sat %s/%s", usedText, visibleText);
    }

    private boolean isTerminalPageActive() {
        return getCurrentContentFragment() instanceof GnssMapFragment;
    }

    /**
     * Reads the preference on every call, so toggling show_toolbar_status takes effect at the next
     * refresh without restarting.
     */
    private boolean isToolbarStatusAllowedForCurrentPage() {
        Fragment currentFragment = getCurrentContentFragment();
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("show_toolbar_status", false)
                && !(currentFragment instanceof GnssMapFragment)
                && !(currentFragment instanceof NtripFragment)
                && !(currentFragment instanceof OutputFragment);
    }

    /**
     * Unlisted positive codes print as the number itself, so 9 gives "9"; zero and negative values
     * give "-".
     */
    private String mapGnssQuality(int quality) {
        switch (quality) {
            case 1:
                return "Single";
            case 2:
                return "DGPS";
            case 3:
                return "PPP";
            case 4:
                return "RTK Fixed";
            case 5:
                return "RTK Float";
            case 6:
                return "Estimated";
            default:
                return quality > 0 ? String.valueOf(quality) : "-";
        }
    }

    /**
     * Uses a different code table from mapGnssQuality, with the same fallback for unlisted codes:
     * positive values print as digits and others as "-".
     */
    private String mapPppQuality(int quality) {
        switch (quality) {
            case 1:
                return "RTK Fixed";
            case 2:
                return "RTK Float";
            case 3:
                return "SBAS";
            case 4:
                return "DGPS";
            case 5:
                return "Single";
            case 6:
                return "PPP";
            case 7:
                return "DR";
            default:
                return quality > 0 ? String.valueOf(quality) : "-";
        }
    }

    private String formatMeters(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
            return "-";
        }
        return String.format(Locale.US, "%.2f", value);
    }

    private String formatSeconds(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
            return "-.- s";
        }
        return String.format(Locale.US, "%.1f s", value);
    }

    private String fixedWidth(String value, int width, boolean rightAlign) {
        String text = value == null ? "-" : value.trim();
        if (text.length() > width) {
            text = text.substring(0, width);
        }
        if (rightAlign) {
            return String.format(Locale.US, "%" + width + "s", text);
        }
        return String.format(Locale.US, "%-" + width + "s", text);
    }

    // ========== Mock Location Helper Methods ==========

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isAvailable();
    }

    private boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }

    private boolean isNetworkAvailable() {
        return isWifiConnected() || isMobileConnected();
    }

    /**
     * On API 22 and below this reads the ALLOW_MOCK_LOCATION secure setting. On newer versions it
     * tests by removing any GPS test provider, adding one, enabling it, setting its status,
     * disabling it and removing it. A full pass returns true, a SecurityException while adding
     * returns false, and any later failure leaves the result false.
     */
    public boolean isAllowMockLocation() {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                result = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
            } else {
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager == null) {
                    AppLogger.e(TAG, "LocationManager is null");
                    return false;
                }
                
                String MOCK_PROVIDER_NAME = LocationManager.GPS_PROVIDER;
                LocationProvider oldTestProvider = mLocationManager.getProvider(MOCK_PROVIDER_NAME);
                
                try {
                    // Removing first clears any test provider already registered under the GPS
                    // name, so the add below does not collide; a failure here is logged and
                    // ignored.
                    mLocationManager.removeTestProvider(MOCK_PROVIDER_NAME);
                } catch (Exception ex) {
                    AppLogger.d(TAG, "Remove test provider failed: " + ex.getMessage());
                }
                
                try {
                    // Copies the real GPS provider's properties when it exists; otherwise fixed
                    // values with high power and fine accuracy are used.
                    if (oldTestProvider != null) {
                        mLocationManager.addTestProvider(
                            oldTestProvider.getName(),
                            oldTestProvider.requiresNetwork(),
                            oldTestProvider.requiresSatellite(),
                            oldTestProvider.requiresCell(),
                            oldTestProvider.hasMonetaryCost(),
                            oldTestProvider.supportsAltitude(),
                            oldTestProvider.supportsSpeed(),
                            oldTestProvider.supportsBearing(),
                            oldTestProvider.getPowerRequirement(),
                            oldTestProvider.getAccuracy()
                        );
                    } else {
                        mLocationManager.addTestProvider(
                            MOCK_PROVIDER_NAME,
                            true, true, false, false, true, true, true,
                            Criteria.POWER_HIGH,
                            Criteria.ACCURACY_FINE
                        );
                    }
                } catch (SecurityException e) {
                    AppLogger.e(TAG, "Add test provider failed: " + e.getMessage());
                    return false;
                }
                
                try {
                    // Enabling and then tearing down the test provider succeeds only when this app
                    // may set mock locations, and a pass leaves no test provider behind.
                    mLocationManager.setTestProviderEnabled(MOCK_PROVIDER_NAME, true);
                    mLocationManager.setTestProviderStatus(MOCK_PROVIDER_NAME, 
                        LocationProvider.AVAILABLE, null, System.currentTimeMillis());
                    mLocationManager.setTestProviderEnabled(MOCK_PROVIDER_NAME, false);
                    mLocationManager.removeTestProvider(MOCK_PROVIDER_NAME);
                    result = true;
                } catch (Exception e) {
                    AppLogger.e(TAG, "Verify mock location failed: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Check mock location permission failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Offers developer options, where the mock location app is chosen. If that screen cannot be
     * started it opens general settings with a hint toast, and if that fails too it logs and shows
     * a failure toast.
     */
    private void setDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mock_location_dialog_title)
                .setMessage(getString(R.string.mock_location_dialog_message))
                .setPositiveButton(R.string.mock_location_dialog_positive, (dialog1, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                            Toast.makeText(this, R.string.mock_location_open_settings_fallback, Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            AppLogger.e(TAG, "Cannot open system settings: " + ex.getMessage());
                            Toast.makeText(this, R.string.mock_location_open_settings_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        applyDialogFonts(dialog);
    }

    private void showGpsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mock_location_dialog_title)
                .setMessage(R.string.mock_location_enable_gps_message)
                .setPositiveButton(R.string.mock_location_enable_gps_positive, (dialog1, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                })
                .setNegativeButton(android.R.string.cancel, (dialog1, which) -> {})
                .create();
        dialog.show();
        applyDialogFonts(dialog);
    }

    /**
     * Reports whether the GPS provider is enabled in system settings. The result is only stored in
     * isGPSOpen and logged by initMockLocation.
     */
    private boolean isGpsOpened() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
