package com.dravenix.rtk.bridge;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.map.GridViewportFollowState;
import com.dravenix.rtk.bridge.map.ProjectBaseMapViewport;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.view.ConfigurableCardLayout;
import com.dravenix.rtk.bridge.view.GnssStatusCardView;
import com.dravenix.rtk.bridge.view.MainInfoToggleButton;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

/**
 * GNSS 地图页。
 *
 * <p>集成设备控制、GNSS 状态显示和数据记录等功能，
 * 地图层按 OSM / Google / Grid 三态切换。</p>
 */
public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener,
        SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener,
        CogoPanelFragment.Callback {

    // 连接状态枚举
    private enum Connected {False, Pending, True}

    // ---- 服务连接 ----
    private SerialService service;
    private Connected connected = Connected.False;
    private boolean mainInfoCollapsed = false;

    // ---- UI 控件引用 ----
    private GnssStatusCardView gnssStatusCardView;
    private MainInfoToggleButton mainInfoToggle;

    // ---- 主信息卡片引用 ----
    private View mainInfoCard;

    // ---- 数据记录 ----
    private View btnLogData;
    private View viewLogIndicator;

    // ---- 地图控件引用 ----
    private MapView mapView;
    private BaseMapController baseMapController;
    private GoogleMap googleMap;
    private TrackGridView trackGridView;

    private TextView osmAttribution;

    private View googleMapContainer;
    private View capsuleToolbar;
    private View gisToolbarToggleChip;
    private View recenterChip;
    private View cogoChip;
    /**
     * Null means no QGIS project is loaded. This controls the GIS toggle and the COGO panel.
     */
    private String lastLoadedQgisProjectPath;

    private ImageView recenterButton;
    private View gridZoomContainer;
    private ImageView gridZoomInButton;
    private ImageView gridZoomOutButton;

    // ---- 主线程 Handler（用于延时任务） ----
    private final Handler mainLooper = new Handler(Looper.getMainLooper());

    /**
     * 报文计数（用于心跳检测）
     */
    private long lastHeartbeatRxCount = 0L;
    private long lastHeartbeatPppReceivedAt = 0L;

    /**
     * Kept at ROVER until connection info reports another mode.
     */
    private DeviceOperatingMode currentDeviceOperatingMode = DeviceOperatingMode.ROVER;

    private boolean gisToolbarRevealed = false;

    /**
     * 上次 GNSS 位置（用于回正地图）
     */
    private double lastGnssLat = 0.0;
    private double lastGnssLon = 0;
    private final GridViewportFollowState gridViewportFollowState = new GridViewportFollowState();

    // ---- 日志记录状态 ----
    private boolean isLogging = false;

    /**
     * 更新地图控制按钮状态
     */
    private void updateControlButtons() {
        if (recenterButton != null) {
            recenterButton.setEnabled(true);
            recenterButton.setAlpha(1.0f);
            // The recenter button stays enabled even when disconnected; only its icon shows the
            // connection.
            recenterButton.setImageResource(isQgisCaptureDeviceConnected()
                    ? R.drawable.ic_my_location
                    : R.drawable.ic_my_location_no_fix);
        }
        if (gridZoomInButton != null) {
            ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
            // Zoom is disabled and dimmed to 0.4 alpha when no viewport is active or the zoom
            // limit is reached.
            boolean canZoomIn = viewport != null && viewport.canZoomIn();
            gridZoomInButton.setEnabled(canZoomIn);
            gridZoomInButton.setAlpha(canZoomIn ? 1.0f : 0.4f);
        }
        if (gridZoomOutButton != null) {
            ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
            boolean canZoomOut = viewport != null && viewport.canZoomOut();
            gridZoomOutButton.setEnabled(canZoomOut);
            gridZoomOutButton.setAlpha(canZoomOut ? 1.0f : 0.4f);
        }
    }

    private void setupControlButtons() {
        // GIS 工具按钮：切换 GIS 工具栏的显示
        if (gisToolbarToggleChip != null) {
            gisToolbarToggleChip.setOnClickListener(v -> {
                gisToolbarRevealed = !gisToolbarRevealed;
                gisToolbarToggleChip.setSelected(gisToolbarRevealed);
                updateGisUiVisibility();
            });
        }

        // 回正按钮 - 点击回到最新 GNSS 点；未连接设备时打开设备页
        if (recenterButton != null) {
            recenterButton.setOnClickListener(v -> {
                // Without a connected device, the tap opens the devices page when hosted in
                // MainActivity and does not move the map.
                if (!isQgisCaptureDeviceConnected()) {
                    if (requireActivity() instanceof MainActivity) {
                        ((MainActivity) requireActivity()).openDevicesDestination();
                    }
                    return;
                }
                // Grid mode resumes following before recentring, so the grid keeps tracking new
                // points afterwards.
                if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID && trackGridView != null) {
                    gridViewportFollowState.resumeForPositionFocus();
                    trackGridView.recenterToLatestPoint();
                    updateControlButtons();
                } else if (lastGnssLat != 0.0) {
                    ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
                    if (viewport != null) {
                        viewport.focusOnLocation(lastGnssLat, lastGnssLon,
                                20.0f, true);
                    }
                }
            });
            recenterButton.setOnLongClickListener(v -> {
                // Outside grid mode this returns false, so the long press is not consumed.
                if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID && trackGridView != null) {
                    gridViewportFollowState.resumeForPositionFocus();
                    trackGridView.fitToData();
                    updateControlButtons();
                    return true;
                }
                return false;
            });
        }

        // 缩放按钮 - 作用于当前激活的地图视图
        if (gridZoomInButton != null) {
            gridZoomInButton.setOnClickListener(v -> {
                ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
                // Button states are refreshed only when the zoom step actually happened.
                if (viewport != null && viewport.zoomIn()) {
                    updateControlButtons();
                }
            });
        }
        if (gridZoomOutButton != null) {
            gridZoomOutButton.setOnClickListener(v -> {
                ProjectBaseMapViewport viewport = getActiveProjectBaseMapViewport();
                if (viewport != null && viewport.zoomOut()) {
                    updateControlButtons();
                }
            });
        }
        updateControlButtons();
    }

    private void setupMainInfoCard() {
        if (mainInfoToggle != null) {
            mainInfoToggle.setOnClickListener(v -> {
                mainInfoCollapsed = !mainInfoCollapsed;
                updateTopInfoPanelVisibility();
            });
        }
    }

    private void updateTrackPanelVisibility() {
        updateTopInfoPanelVisibility();
        if (mapView != null) {
            mapView.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.OSM ? View.VISIBLE : View.GONE);
        }
        if (googleMapContainer != null) {
            googleMapContainer.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE ? View.VISIBLE : View.GONE);
        }
        if (trackGridView != null) {
            // INVISIBLE rather than GONE keeps the grid view laid out with its size while another
            // map is shown.
            trackGridView.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.GRID ? View.VISIBLE : View.INVISIBLE);
        }
        updateCapsuleToolbarVisibility();
        if (gridZoomContainer != null) {
            gridZoomContainer.setVisibility(getActiveProjectBaseMapViewport() != null ? View.VISIBLE : View.GONE);
        }
        updateBaseMapUi();
        updateControlButtons();
    }

    // ==================== BaseMap 模式管理 ====================

    /**
     * 获取当前地图模式
     */
    private BaseMapController.Mode getCurrentBaseMapMode() {
        // Before the controller exists, the mode reads as OSM.
        return baseMapController != null ? baseMapController.getMode() : BaseMapController.Mode.OSM;
    }

    /**
     * 从 SharedPreferences 读取上次保存的地图模式
     */
    private BaseMapController.Mode loadSavedBaseMapMode() {
        String saved = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("map_base_layer", BaseMapController.Mode.OSM.name());
        try {
            // An unknown stored name falls back to OSM instead of throwing.
            return BaseMapController.Mode.valueOf(saved);
        } catch (IllegalArgumentException e) {
            return BaseMapController.Mode.OSM;
        }
    }

    /**
     * 保存地图模式到 SharedPreferences
     */
    private void saveBaseMapMode(BaseMapController.Mode mode) {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit().putString("map_base_layer", mode.name()).apply();
    }

    /**
     * 从 SharedPreferences 同步地图模式
     */
    private void syncBaseMapModeWithPrefs() {
        BaseMapController.Mode saved = loadSavedBaseMapMode();
        if (saved != getCurrentBaseMapMode()) {
            // false suppresses the first-use toast for the Google map. Nothing is applied when the
            // saved mode already matches.
            applyBaseMapMode(saved, false);
        }
    }

    /**
     * 应用地图模式：初始化对应地图并显示
     */
    private void applyBaseMapMode(BaseMapController.Mode mode, boolean applyDefaultForNewMap) {
        // The OSM map is initialized before the controller switches, so switching to OSM finds the
        // map view ready.
        if (mode == BaseMapController.Mode.OSM) {
            ensureOsmMapInitialized();
        }
        if (baseMapController != null) {
            baseMapController.setMode(mode);
        }
        saveBaseMapMode(mode);
        syncOsmMapLifecycle();

        if (mapView != null) {
            // The OSM tile source is reset to MAPNIK on every mode change, whichever mode is
            // chosen.
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.invalidate();
        }
        if (trackGridView != null) {
            trackGridView.setBackgroundColor(mode == BaseMapController.Mode.GRID ? Color.WHITE : Color.TRANSPARENT);
        }
        // The toast appears only on an explicit switch to Google before the Google map exists.
        // Syncing from preferences passes false and stays silent.
        if (mode == BaseMapController.Mode.GOOGLE
                && applyDefaultForNewMap
                && googleMap == null
                && isAdded()) {
            Toast.makeText(requireContext(), R.string.map_base_google, Toast.LENGTH_SHORT).show();
        }
        if (mode == BaseMapController.Mode.GOOGLE && googleMap == null) {
            setupGoogleMap();
        }
        applyGoogleMapType();
        if (mode == BaseMapController.Mode.GOOGLE && baseMapController != null) {
            baseMapController.refreshActiveTrack();
            // A latitude of 0.0 means no GNSS position has been received yet. The view is then
            // left where it is; otherwise it moves to the last fix at the saved startup zoom
            // (default 10) without animation.
            if (lastGnssLat != 0.0) {
                float startupZoom = PreferenceManager.getDefaultSharedPreferences(requireContext()).getFloat("map_startup_zoom", 10.0f);
                ProjectBaseMapViewport viewport = baseMapController.getActiveViewport();
                if (viewport != null) {
                    viewport.focusOnLocation(lastGnssLat, lastGnssLon, startupZoom, false);
                }
            }
        }

        updateTrackPanelVisibility();
        updateBaseMapUi();
    }

    private void updateBaseMapUi() {
        if (osmAttribution != null) {
            osmAttribution.setVisibility(getCurrentBaseMapMode() == BaseMapController.Mode.OSM ? View.VISIBLE : View.GONE);
        }
        if (mainInfoCard instanceof ConfigurableCardLayout) {
            ConfigurableCardLayout cardLayout = (ConfigurableCardLayout) mainInfoCard;
            if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID) {
                // In grid mode the card gets an outline with alpha 0x33 (about 20% black), at
                // least 1 px wide. Density 2.625 gives 3 px; density 0.75 rounds to 1 px.
                cardLayout.setCardStroke(0x33000000,
                        Math.max(1, Math.round(getResources().getDisplayMetrics().density)));
            } else {
                cardLayout.setCardStroke(0, 0);
            }
        }
    }

    private void updateCapsuleToolbarVisibility() {
        if (capsuleToolbar == null) {
            return;
        }
        // A null project path means no QGIS project is loaded. In that case an open COGO panel is
        // closed and the GIS toggle is hidden.
        boolean qgisProjectLoaded = lastLoadedQgisProjectPath != null;
        if (!qgisProjectLoaded && isCogoPanelVisible()) {
            closeCogoPanel();
        }
        capsuleToolbar.setVisibility(View.VISIBLE);
        if (recenterChip != null) {
            recenterChip.setVisibility(View.VISIBLE);
        }
        if (gisToolbarToggleChip != null) {
            gisToolbarToggleChip.setVisibility(qgisProjectLoaded ? View.VISIBLE : View.GONE);
        }
        // The COGO chip is always hidden and deselected here, whatever the project state.
        if (cogoChip != null) {
            cogoChip.setVisibility(View.GONE);
            cogoChip.setSelected(false);
        }
    }

    // ==================== 日志记录功能 ====================

    /**
     * 设置数据记录按钮
     */
    private void setupLogButton() {
        if (btnLogData == null) return;

        // 初始化日志状态
        isLogging = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("save_log", true);
        updateLogButtonState();

        btnLogData.setOnClickListener(v -> toggleLogging());
    }

    /**
     * 切换日志记录状态
     */
    private void toggleLogging() {
        setLogging(!isLogging);
    }

    /**
     * 设置日志记录状态
     */
    private void setLogging(boolean shouldLog) {
        // Setting the same state again does nothing, so no preference write or service intent is
        // repeated.
        if (isLogging == shouldLog) return;

        isLogging = shouldLog;
        updateLogButtonState();

        // 保存状态到偏好设置
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit().putBoolean("save_log", isLogging).apply();

        // 通知 SerialService 开始或停止日志记录
        Intent intent = new Intent(requireContext(), SerialService.class);
        intent.setAction("com.dravenix.rtk.bridge.SAVE_LOG");
        intent.putExtra("save_log_enabled", isLogging);
        intent.putExtra("save_log_path", getDefaultSavePath());
        requireActivity().startService(intent);

        AppLogger.d("GnssMapFragment", "setLogging: " + (isLogging ? "Logging started" : "Logging stopped"));
    }

    /**
     * 更新日志按钮UI状态
     */
    private void updateLogButtonState() {
        if (btnLogData == null) return;

        // isLogging can stay true while disconnected. The button and indicator show as selected
        // only when connected and logging.
        boolean isConnected = connected == Connected.True;
        boolean isActive = isConnected && isLogging;

        // 更新按钮选中状态（触发 selector 背景）
        btnLogData.setSelected(isActive);

        // 更新状态指示器（仅连接且记录时选中）
        if (viewLogIndicator != null) {
            viewLogIndicator.setSelected(isActive);
        }

        // 根据连接状态禁用按钮
        btnLogData.setEnabled(isConnected);
        btnLogData.setAlpha(isConnected ? 1.0f : 0.5f);

        AppLogger.d("GnssMapFragment", String.format("updateLogButtonState: isConnected=%b, isLogging=%b, selected=%b",
                isConnected, isLogging, isActive));
    }

    // ==================== PPP 功能 ====================

    /**
     * 启动或停止 PPP（仅在偏好设置启用 PPP 时）
     */
    private void handlePPP(boolean isStart) {
        AppLogger.d("GnssMapFragment", "handlePPP()");

        boolean pppEnabled = RtkApplication.getInstance().getPrefs().getBoolean("ppp_enabled", false);
        AppLogger.d("GnssMapFragment", "pppEnabled: " + pppEnabled);
        // Without the ppp_enabled preference, PPP is neither started nor stopped.
        if (!pppEnabled) {
            return;
        }
        Intent intent = new Intent(requireContext(), SerialService.class);
        intent.setAction(isStart ? "com.dravenix.rtk.bridge.PPP_START" : "com.dravenix.rtk.bridge.PPP_STOP");
        requireActivity().startService(intent);

    }

    // ==================== 工具方法 ====================

    /**
     * 获取默认保存路径（应用专属的外部存储目录）
     */
    private String getDefaultSavePath() {
        AppLogger.d("GnssMapFragment", "getDefaultSavePath()");
        // The first non-null external media directory wins. The app's external files directory is
        // used only when none is available.
        File[] externalMediaDirs = requireContext().getExternalMediaDirs();
        if (externalMediaDirs != null) {
            for (File dir : externalMediaDirs) {
                if (dir != null) {
                    String path = dir.getAbsolutePath();
                    AppLogger.d("GnssMapFragment", "storage root path: " + path);
                    return path;
                }
            }
        }
        File appDir = requireContext().getExternalFilesDir(null);
        AppLogger.d("GnssMapFragment", "appDir: " + appDir);
        if (appDir != null) {
            return appDir.getAbsolutePath();
        }
        AppLogger.e("GnssMapFragment", "Failed to get application private directory");
        return "";
    }

    // ==================== 串口服务操作 ====================

    public SerialService getSerialService() {
        return service;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (service != null) service.disconnect();
    }

    /**
     * 发送自定义命令
     */
    public void sendCommand(String command, boolean isHex) throws IOException {
        // When not connected, the caller gets a toast and no exception. IOException is declared,
        // but send never throws it.
        if (connected != Connected.True) {
            Toast.makeText(getActivity(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        send(command, isHex);
    }

    /**
     * 发送输入命令
     */
    private void send(String str, boolean isHex) {
        // With no service bound, nothing is sent. Any write or parse exception is routed to
        // onSerialIoError instead of reaching the caller.
        if (service != null) {
            try {
                byte[] data;
                if (isHex) {
                    StringBuilder sb = new StringBuilder();
                    // The hex input is parsed to bytes, 0x0D 0x0A is appended, and the result is
                    // parsed back. "B562" is therefore written as B5 62 0D 0A.
                    TextUtil.toHexString(sb, TextUtil.fromHexString(str));
                    TextUtil.toHexString(sb, "\r\n".getBytes());
                    data = TextUtil.fromHexString(sb.toString());
                } else {
                    data = (str + "\r\n").getBytes();
                }
                service.write(data);
            } catch (Exception e) {
                onSerialIoError(e);
            }
        }
    }

    /**
     * 状态打印
     */
    private void status(String str) {
        if (isAdded() && getActivity() != null) {
            AppLogger.d("GnssMapFragment", "Status: " + str);
            // Besides logging, the status is shown on screen only in QGIS project mode.
            // updateStatusbar only logs.
            if (isCurrentQgisProjectMode()) {
                showTransientQgisStatus(str);
            }
        }
    }

    private void updateStatusbar(String str) {
        if (isAdded() && getActivity() != null) {
            AppLogger.d("GnssMapFragment", "Status: " + str);
        }
    }

    // ==================== 设备初始化 ====================

    /**
     * 设备初始化流程
     * 连接后延时1秒发送初始命令
     */
    private void device_init() {
        AppLogger.d("GnssMapFragment", "Starting device initialization with 1s delay...");
        // The check runs after the 1000 ms delay because the link can drop while waiting. The
        // posted task is not cancelled on disconnect, so this check is what stops it.
        mainLooper.postDelayed(() -> {
            if (connected != Connected.True) {
                AppLogger.w("GnssMapFragment", "Device disconnected during init delay, aborting");
                return;
            }
            init_cmds();
        }, 1000);
    }

    /**
     * 发送初始化命令
     */
    private void init_cmds() {
        AppLogger.d("GnssMapFragment", "Sending initial configuration commands...");

        // 发送 NAV-PVT 使能命令
        if (service == null) {
            return;
        }
        byte[] cmd = ALS.enableNavPvt();
        service.sendSingleCmd(cmd);

        AppLogger.d("GnssMapFragment", "Sending enableNavPosLlax command...");
        byte[] llaxCmd = ALS.enableNavPosLlax();
        service.sendSingleCmd(llaxCmd);
    }

    /**
     * 初始化设备命令（从保存的配置恢复）
     */
    private void init_commands() {
        AppLogger.d("GnssMapFragment", "Initializing device commands...");
        String commands = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("last_gnss_commands", "");
        if (commands.isEmpty()) {
            AppLogger.d("GnssMapFragment", "No saved commands found");
            return;
        }

        // Saved commands are one hex string per line. Blank lines and surrounding spaces are
        // dropped, so "B562\n\n  B563 " yields two commands.
        String[] cmds = commands.split("\n");
        AppLogger.d("GnssMapFragment", String.format("Found %d commands to execute", cmds.length));

        // 转换为 Queue 以便顺序执行
        ArrayDeque<String> cmdQueue = new ArrayDeque<>();
        for (String cmd : cmds) {
            if (!cmd.trim().isEmpty()) {
                cmdQueue.add(cmd.trim());
            }
        }

        if (cmdQueue.isEmpty()) return;

        int total = cmdQueue.size();
        // 显示初始化状态
        status("Restoring " + total + " configs...");
        processNextInitCommand(cmdQueue, total);
    }

    private void processNextInitCommand(ArrayDeque<String> queue, int total) {
        if (queue.isEmpty()) {
            AppLogger.d("GnssMapFragment", "Device initialization completed");
            status("Config restored");
            return;
        }

        // If the service goes away mid-chain, the remaining commands are dropped and "Config
        // restored" is never shown.
        if (service == null) {
            AppLogger.e("GnssMapFragment", "Service lost during init");
            return;
        }

        String cmdHex = queue.poll(); // 取出下一条命令

        // 发送单条命令并注册回调
        byte[] bytes = TextUtil.fromHexString(cmdHex);
        // Each command is sent only after the previous one gets an ACK, a NAK or a timeout, so
        // restored commands never overlap on the link. A NAK or timeout is logged and does not
        // stop the chain.
        service.sendSingleCmd(bytes, new SerialService.CommandCallback() {
            @Override
            public void onAck(int cls, int id) {
                // ACK 收到，继续下一条
                processNextInitCommand(queue, total);
            }

            @Override
            public void onNak(int cls, int id) {
                // NAK 收到，记录并继续
                AppLogger.w("GnssMapFragment", "Init cmd NAK: " + cmdHex);
                processNextInitCommand(queue, total);
            }

            @Override
            public void onTimeout(int cls, int id) {
                // 超时，记录并继续
                AppLogger.w("GnssMapFragment", "Init cmd Timeout: " + cmdHex);
                processNextInitCommand(queue, total);
            }
        });
    }

    // ==================== 串口监听器实现 ====================

    @Override
    public void onSerialConnect(boolean connect) {
        if (!isAdded() || getActivity() == null) return;

        // Serial callbacks may arrive off the UI thread, so all state and view changes are posted
        // to it.
        getActivity().runOnUiThread(() -> {
            if (connect) {
                // This must be set before device_init() and updateLogButtonState(): the delayed
                // init aborts unless connected is True, and the log button is enabled only when it
                // is True.
                connected = Connected.True;
                if (gnssStatusCardView != null) {
                    gnssStatusCardView.setDeviceConnected(true);
                    syncPositionCardMode();
                }
                status("connected");
                AppLogger.d("GnssMapFragment", "onSerialConnect(): connected");
                updateStatusbar("connected");

                // 重置轨迹历史
                resetTrackHistory();

                // 启动设备初始化流程
                device_init();

                // 更新日志按钮状态
                updateLogButtonState();

                // 同步 UI 刷新定时器
                syncUiUpdateTimerState();
            } else {
                // 更新连接状态和 UI
                if (connected != Connected.False) status("disconnected");
                connected = Connected.False;
                if (gnssStatusCardView != null) {
                    gnssStatusCardView.setDeviceConnected(false);
                }
                syncPositionCardMode();

                // 重置心跳状态
                lastHeartbeatRxCount = 0;
                lastHeartbeatPppReceivedAt = 0L;

                AppLogger.d("GnssMapFragment", "onSerialConnect(): disconnected");

                // 处理断开后的逻辑
                handleDisconnect();
                if (isStakeOutPanelVisible()) {
                    dismissStakeOutPanel();
                }

                updateStatusbar("disconnected");
                updateLogButtonState();

                // 同步 UI 刷新定时器
                syncUiUpdateTimerState();
            }
        });
    }

    @Override
    public void onSerialConnectError(Exception e) {
        if (!isAdded() || getActivity() == null) return;

        // Marks the link as down without resetting heartbeat counters or running the disconnect
        // cleanup.
        getActivity().runOnUiThread(() -> {
            status("connection failed: " + e.getMessage());
            disconnect();
            connected = Connected.False;
            if (gnssStatusCardView != null) {
                gnssStatusCardView.setDeviceConnected(false);
            }
            updateLogButtonState();
        });
    }

    private void syncPositionCardMode() {
        SerialService.ConnectionInfo info = service != null ? service.getConnectionInfo() : null;
        // Falls back to ROVER when there is no service or no connection info.
        currentDeviceOperatingMode = info != null ? info.operatingMode : DeviceOperatingMode.ROVER;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.setOperatingMode(currentDeviceOperatingMode);
        }
        updateCapsuleToolbarVisibility();
        updateTerminalProjectSubtitle();
        updateTopInfoPanelVisibility();
    }

    @Override
    public void onSerialIoError(Exception e) {
        // Unlike the other callbacks, this calls status() on the calling thread rather than
        // posting to the UI thread.
        if (!isAdded() || getActivity() == null) return;
        status("connection lost: " + e.getMessage());
        disconnect();
    }

}
