package com.dravenix.rtk.bridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.map.GoogleMapOverlayManager;
import com.dravenix.rtk.bridge.map.GridProjectionState;
import com.dravenix.rtk.bridge.map.MapOverlayManager;
import com.dravenix.rtk.bridge.map.ProjectBaseMapViewport;
import com.dravenix.rtk.bridge.map.TrackGridQgisRenderer;
import com.dravenix.rtk.bridge.model.GnssEpochState;
import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.view.GnssStatusCardView;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;

/**
 * GNSS 地图主页面 Fragment
 *
 * 该 Fragment 负责：
 * 1. 展示底图（OSM / 网格 / Google）、轨迹与 stake-out，并承载 GNSS 状态卡
 * 2. 与 SerialService 通信，定时获取和展示 GNSS 数据
 *
 * Fragment 生命周期管理 SerialService 的连接状态，
 * 并通过 SerialListener 接口接收串口数据更新 UI。
 */
public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

    private enum Connected { False, Pending, True }

    private SerialService service;
    private Connected connected = Connected.False;
    private Timer uiUpdateTimer;
    private GnssStatusCardView gnssStatusCardView;
    private View nmeaContainer;
    private BaseMapController baseMapController;
    private MapOverlayManager mapOverlayManager;
    private TrackGridQgisRenderer trackGridQgisRenderer;
    private final GridProjectionState gridProjectionState            = new GridProjectionState();
    private NtripConnectManager.NtripConfig ntripConfig = null;

    private int mapViewGeneration;
    private ProjectBaseMapViewport osmBaseMapViewport;
    private ProjectBaseMapViewport gridBaseMapViewport;
    private ProjectBaseMapViewport googleBaseMapViewport;
    private GoogleMap googleMap;
    private SupportMapFragment googleMapFragment;
    private GoogleMapOverlayManager googleMapOverlayManager;
    private MapHeightManager mapHeightManager;
    private MapView mapView;
    private boolean osmMapResumed;
    private QgisLayerController qgisLayerController;
    private TrackGridView trackGridView;
    private String transientQgisStatusMessage;
    private SerialService.GnssRuntimeState latestGnssRuntimeState = SerialService.GnssRuntimeState.EMPTY;
    private long lastHeartbeatRxCount = 0L;
    private long lastHeartbeatPppReceivedAt = 0L;
    private boolean liveTrackRedrawScheduled = false;
    private final Runnable liveTrackRedrawRunnable = this::performLiveTrackRedraw;
    private boolean googleMapSetupRequested = false;
    private final View.OnLayoutChangeListener positionCardLayoutChangeListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateGridScaleIndicatorInset();
    private boolean hasTrackOrigin = false;
    private long lastTrackHistoryTimestampLoaded = 0L;
    private final Runnable clearTransientQgisStatusRunnable = new Runnable() {
        @Override
        public void run() {
            transientQgisStatusMessage = null;
            updateQgisCaptureStatus();
        }
    };
    private boolean isLogging = false;
    private final Handler mainLooper = new Handler(Looper.getMainLooper());

    private void updateNtripConfig() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // The JSON profile takes priority. If it is missing or fails to parse, the config is
        // rebuilt from the separate per-field keys below.
        String selectedProfileJson = sharedPref.getString("ntrip_config_selected", "");
        if (!TextUtils.isEmpty(selectedProfileJson)) {
            try {
                ntripConfig =
                        new NtripConnectManager.NtripConfig(selectedProfileJson);
                return;
            } catch (IllegalArgumentException parseEx) {
                AppLogger.w("GnssMapFragment",
                               "Failed to parse selected correction profile, fallback to legacy prefs",
                               parseEx);
            }
        }

        String profileName = sharedPref.getString("ntrip_profile_name_selected", "");
        String host = sharedPref.getString("ntrip_host_selected", "");
        // 2101 is the default port when no port was stored.
        int port = sharedPref.getInt("ntrip_port_selected", 2101);
        String mountPoint = sharedPref.getString("ntrip_mount_selected", "");
        String username = sharedPref.getString("ntrip_username_selected", "");
        String password = sharedPref.getString("ntrip_password_selected", "");

        // A mount point of "TCP" in any letter case selects the TCP profile type. In that case the
        // mount point is passed on as empty rather than as the literal "TCP".
        NtripConnectManager.CorrectionProfileType profileType =
            "TCP".equalsIgnoreCase(mountPoint) ? NtripConnectManager.CorrectionProfileType.TCP :
                NtripConnectManager.CorrectionProfileType.NTRIP;
        ntripConfig = new NtripConnectManager.NtripConfig(profileType,
                                                          profileName,
                                                          host,
                                                          port,
                                                                                                                    "TCP".equalsIgnoreCase(mountPoint) ? "" : mountPoint,
                                                          username,
                                                          password,
                                                          false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The enum's ordinal is what gets saved here, so reordering or inserting Connected values
        // changes what a saved state means when it is restored.
        savedInstanceState.putInt("connected", connected.ordinal());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Incremented on every onDestroyView, so a generation value captured while an earlier view
        // existed no longer matches once that view is gone.
        mapViewGeneration++;
        if (qgisLayerController != null) {
            qgisLayerController.updateCogoPreview(null);
        }
        if (nmeaContainer != null) {
            nmeaContainer.removeOnLayoutChangeListener(positionCardLayoutChangeListener);
        }
        if (trackGridView != null) {
            trackGridView.setScaleIndicatorBottomInsetPx(0f);
        }
        super.onDestroyView();
        // The handler lives on the main looper and outlives the view. Dropping the pending clear
        // keeps it from updating QGIS status after the view is destroyed.
        mainLooper.removeCallbacks(clearTransientQgisStatusRunnable);
        transientQgisStatusMessage = null;
        if (mapOverlayManager != null) {
            if (baseMapController != null) {
                baseMapController.unregisterRenderer(BaseMapController.Mode.OSM);
            }
            mapOverlayManager.destroy();
            mapOverlayManager = null;
        }
        if (baseMapController != null) {
            baseMapController.unregisterViewport(BaseMapController.Mode.OSM);
        }
        osmBaseMapViewport = null;
        if (baseMapController != null) {
            baseMapController.unregisterRenderer(BaseMapController.Mode.GRID);
            baseMapController.unregisterViewport(BaseMapController.Mode.GRID);
        }
        trackGridQgisRenderer = null;
        gridBaseMapViewport = null;
        gridProjectionState.clearReference();
        if (mapView != null) {
            mapView.onDetach();
        }
        osmMapResumed = false;
        if (baseMapController != null) {
            baseMapController.unregisterRenderer(BaseMapController.Mode.GOOGLE);
            baseMapController.unregisterViewport(BaseMapController.Mode.GOOGLE);
        }
        if (googleMapFragment != null) {
            // onDestroyView can run after the fragment state has been saved. A plain commit()
            // would throw IllegalStateException at that point, so the state-loss variant is used.
            getChildFragmentManager()
                .beginTransaction()
                .remove(googleMapFragment)
                .commitAllowingStateLoss();
        }
        googleMapOverlayManager = null;
        googleMap = null;
        googleMapFragment = null;
        // Reset so the next view created will request Google map setup again instead of assuming a
        // request is already pending.
        googleMapSetupRequested = false;
        googleBaseMapViewport = null;
        // Track origin and history timestamp start over, so the next view reloads track history
        // from the beginning.
        hasTrackOrigin = false;
        lastTrackHistoryTimestampLoaded = 0;
    }

    @Override
    public void onDestroy() {
        // The service is stopped only when the activity is really finishing. On a configuration
        // change it keeps running and the new fragment rebinds to it.
        if (getActivity().isFinishing()) {
            getActivity().stopService(new Intent(getActivity(), SerialService.class));
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateGnssMapTitle();
        updateNtripConfig();
        // If already bound, only the listeners are re-attached. Otherwise the service is started
        // explicitly so it keeps running independent of this fragment's binding.
        if (service != null) {
            service.attach(this);
            service.addGnssRuntimeStateListener(this);
        } else {
            requireActivity().startService(new Intent(getActivity(), SerialService.class));
        }
        // The timer runs only while the service reports a connection.
        syncUiUpdateTimerState();
    }

    private void startUiUpdateTimer() {
        // Cancel any previous timer first so two timers never post UI updates at the same time.
        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
        }
        
        uiUpdateTimer = new Timer();
        // Fires immediately and then every 100 ms on the Timer thread. All UI work is posted to
        // the main thread.
        uiUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The fragment may already be detached when the timer thread fires.
                if (getActivity() == null) return;
                
                getActivity().runOnUiThread(() -> {
                    // Checked again on the UI thread, because the fragment may have stopped
                    // between the post and this run.
                    if (!isFragmentUiActive()) {
                        return;
                    }

                    if (service != null) {
                        SerialService.GnssRuntimeState runtimeState = service.getGnssRuntimeState();
                        latestGnssRuntimeState = runtimeState;
                        GnssStateSnapshot gnssStateSnapshot = runtimeState.getGnssStateSnapshot();
                        GnssEpochState epochState = gnssStateSnapshot.getDiagnostics().getEpochState();
                        gnssStatusCardView.updateEpochState(epochState);
                        gnssStatusCardView.updateGnssStateSnapshot(gnssStateSnapshot);
                        gnssStatusCardView.setDisplayedAltitudeOverride(selectedDisplayHeight(runtimeState),
                                mapHeightManager != null && mapHeightManager.usesOrthometricHeight());
                        gnssStatusCardView.setElapsedMs(runtimeState.getFixElapsedMs());
                        gnssStatusCardView.setRawLoggingActive(runtimeState.isRawLoggingActive());
                        updateMainCompactInfo(gnssStateSnapshot);
                        updateTrackWithCurrentLocation(runtimeState);
                        updateStakeOutWithCurrentLocation(runtimeState);

                        // A heartbeat counts only when the received byte total grows. For example,
                        // 1024 followed by 1024 marks nothing, while 1024 followed by 1100 marks
                        // one.
                        long rxCount = runtimeState.getRxBytes();
                        if (rxCount > lastHeartbeatRxCount) {
                            lastHeartbeatRxCount = rxCount;
                            if (gnssStatusCardView != null) {
                                gnssStatusCardView.markHeartbeatDataSeen();
                            }
                        }
                        
                        // 使用快照中的消息统计更新状态卡
                        Map<String, Integer> snapshotMessageCounts =
                                gnssStateSnapshot.getDiagnostics().getMessageCounters();
                        if (snapshotMessageCounts != null) {
                            gnssStatusCardView.updateMessageCounts(snapshotMessageCounts);
                        }

                        // 心跳二级依据：出现新的接收快照
                        Long snapshotMs = gnssStateSnapshot != null
                                ? gnssStateSnapshot.getSnapshotTimeMillis()
                                : null;
                        // Secondary heartbeat source: a newer snapshot timestamp marks data seen
                        // even if the byte count has not grown.
                        if (snapshotMs != null && snapshotMs > lastHeartbeatPppReceivedAt) {
                            lastHeartbeatPppReceivedAt = snapshotMs;
                            if (gnssStatusCardView != null) {
                                gnssStatusCardView.markHeartbeatDataSeen();
                            }
                        }
                    }
                });
            }
        }, 0, 100);
    }

    private void updateGnssMapTitle() {
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).updateGnssMapTitleFromPrefs();
            updateTerminalProjectSubtitle();
        } else {
            requireActivity().setTitle(R.string.title_gnss_map);
        }
    }

    private void stopUiUpdateTimer() {
        if (uiUpdateTimer != null) {
            uiUpdateTimer.cancel();
            uiUpdateTimer = null;
        }
    }

    private void syncUiUpdateTimerState() {
        if (service != null && service.isConnected()) {
            startUiUpdateTimer();
        } else {
            stopUiUpdateTimer();
        }
    }

    /** 返回串口服务当前是否已连接 */
    public boolean isSerialConnected() {
        AppLogger.d("GnssMapFragment", String.format("isSerialConnected(): connected=%s, service=%s", connected, service));
        if (service != null) {
            boolean serviceConnected = service.isConnected();
            AppLogger.d("GnssMapFragment", String.format("isSerialConnected(): service.isConnected()=%b", serviceConnected));
            return serviceConnected;
        }
        return false;
    }

    @Override
    public void onStop() {
        stopUiUpdateTimer();
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // BIND_AUTO_CREATE creates the service if needed. The binding lasts from attach to detach,
        // across view recreation.
        requireActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // unbindService throws if this connection is not bound. The exception is ignored so detach
        // always completes.
        try { requireActivity().unbindService(this); } catch (Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Integer division by 1,000,000 truncates nanoseconds to whole milliseconds, so steps
        // under 1 ms log as 0.
        long startNs = System.nanoTime();
        super.onResume();
        updateGnssMapTitle();
        long afterTitleNs = System.nanoTime();
        syncBaseMapModeWithPrefs();
        applyGoogleMapType();
        // Google map setup is requested only when Google is the active base map and no map
        // instance has been obtained yet.
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap == null) {
            requestGoogleMapSetupDeferred();
        }
        long afterBaseMapNs = System.nanoTime();
        updateTrackPanelVisibility();
        long afterTrackPanelNs = System.nanoTime();
        syncOsmMapLifecycle();
        long afterOsmLifecycleNs = System.nanoTime();
        requireActivity().invalidateOptionsMenu();
        long afterInvalidateMenuNs = System.nanoTime();
        syncStateWithService();
        long afterSyncStateNs = System.nanoTime();
        AppLogger.d("GnssMapFragment", "onResume timing(ms): "
            + "title=" + ((afterTitleNs - startNs) / 1_000_000L)
            + " baseMap=" + ((afterBaseMapNs - afterTitleNs) / 1_000_000L)
            + " trackPanel=" + ((afterTrackPanelNs - afterBaseMapNs) / 1_000_000L)
            + " osmLifecycle=" + ((afterOsmLifecycleNs - afterTrackPanelNs) / 1_000_000L)
            + " invalidateMenu=" + ((afterInvalidateMenuNs - afterOsmLifecycleNs) / 1_000_000L)
            + " syncStateWithService=" + ((afterSyncStateNs - afterInvalidateMenuNs) / 1_000_000L)
            + " total=" + ((afterSyncStateNs - startNs) / 1_000_000L));
    }

    private void syncStateWithService() {
        if (service != null) {
            boolean serviceConnected = service.isConnected();
            connected = serviceConnected ? Connected.True : Connected.False;
            // Raw logging defaults to on when the preference has never been set.
            isLogging = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("save_log", true);
            AppLogger.d("GnssMapFragment", "syncStateWithService: connected=" + connected + ", isLogging=" + isLogging);
            // These registrations are undone in onPause. Adding or removing one here needs the
            // matching change there.
            service.attach(this);
            service.addGnssRuntimeStateListener(this);
            service.getTrackRecordingManager().addListener(this);
            latestGnssRuntimeState = service.getGnssRuntimeState();
            long step1Ns = System.nanoTime();
            performLiveTrackRedraw();
            long step2Ns = System.nanoTime();
            // NTRIP config and track history are refreshed from the service only while it is
            // connected.
            if (serviceConnected) {
                updateNtripConfig();
            }
            long step3Ns = System.nanoTime();
            if (gnssStatusCardView != null) {
                gnssStatusCardView.setDeviceConnected(serviceConnected);
                // -1 is passed as elapsed time when the device is disconnected.
                gnssStatusCardView.setElapsedMs(serviceConnected ? latestGnssRuntimeState.getFixElapsedMs() : -1L);
                gnssStatusCardView.setRawLoggingActive(serviceConnected && latestGnssRuntimeState.isRawLoggingActive());
            }
            syncPositionCardMode();
            long step4Ns = System.nanoTime();
            if (serviceConnected) {
                restoreTrackHistoryFromService();
            }
            long step5Ns = System.nanoTime();
            updateLogButtonState();
            syncUiUpdateTimerState();
            long step6Ns = System.nanoTime();
            AppLogger.d("GnssMapFragment", "syncStateWithService timing(ms): "
                + "liveTrackRedraw=" + ((step2Ns - step1Ns) / 1_000_000L)
                + " ntripConfig=" + ((step3Ns - step2Ns) / 1_000_000L)
                + " gnssStatusCardView+posCardMode=" + ((step4Ns - step3Ns) / 1_000_000L)
                + " restoreTrackHistory=" + ((step5Ns - step4Ns) / 1_000_000L)
                + " logButtonState+uiTimer=" + ((step6Ns - step5Ns) / 1_000_000L));
        } else {
            connected = Connected.False;
            if (gnssStatusCardView != null) {
                gnssStatusCardView.setDeviceConnected(false);
                gnssStatusCardView.setElapsedMs(-1L);
                gnssStatusCardView.setRawLoggingActive(false);
            }
            syncPositionCardMode();
            updateLogButtonState();
            syncUiUpdateTimerState();
        }
    }

    @Override
    public void onPause() {
        stopUiUpdateTimer();
        // Pause the OSM map only if it was resumed, so it is never paused twice. The flag lets the
        // next resume pair up again.
        if (mapView != null && osmMapResumed) {
            mapView.onPause();
            osmMapResumed = false;
        }
        if (service != null) {
            service.detach(this);
            service.removeGnssRuntimeStateListener(this);
            service.getTrackRecordingManager().removeListener(this);
        }
        // The flag is cleared together with the queued runnable, so it never claims a redraw that
        // is no longer posted.
        liveTrackRedrawScheduled = false;
        mainLooper.removeCallbacks(liveTrackRedrawRunnable);
        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder comes from SerialService in the same process, so casting it to SerialBinder
        // gives direct access to the service object.
        service = ((SerialService.SerialBinder) binder).getService();
        syncStateWithService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // This callback runs when the service connection is lost unexpectedly. Syncing the timer
        // state afterwards stops UI polling because service is now null.
        service = null;
        connected = Connected.False;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.setDeviceConnected(false);
        }
        syncPositionCardMode();
        syncUiUpdateTimerState();
    }
}
