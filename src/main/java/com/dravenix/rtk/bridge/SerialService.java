package com.dravenix.rtk.bridge;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravenix.rtk.bridge.core.MockLocationProvider;
import com.dravenix.rtk.bridge.core.UnixSocketManager;
import com.dravenix.rtk.bridge.fw.YModemProtocol;

import com.dravenix.rtk.bridge.model.GnssEpochAccumulator;
import com.dravenix.rtk.bridge.model.GnssEpochState;
import com.dravenix.rtk.bridge.model.PrcOptFactory;
import com.dravenix.rtk.bridge.model.gnss.GnssDataSourceType;
import com.dravenix.rtk.bridge.model.gnss.GnssEngineMode;
import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.model.gnss.GstQualityMetrics;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.model.gnss.SatelliteSignal;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusItem;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusSnapshot;
import com.dravenix.rtk.bridge.model.gnss.SolutionDiagnostics;
import com.dravenix.rtk.bridge.project.ProjectRawLogPolicy;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.transport.BleSerialTransport;
import com.dravenix.rtk.bridge.transport.InternalGnssTransport;
import com.dravenix.rtk.bridge.transport.LinkTransport;
import com.dravenix.rtk.bridge.transport.UsbSerialTransport;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.utils.RawTagRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The hub between the app and the receiver: owns the link, parses every received byte through
 * {@link GNSSData}, keeps the runtime state built from it, and sends commands paced by ACK/NAK.
 * Every listener callback runs on the main thread, except data-feed listeners that ask otherwise.
 */
public class SerialService extends Service {

    private static final String TAG = "SerialService";
    private static final long COMMAND_TIMEOUT_MS = 2000L;
    private static final long BLE_COMMAND_TIMEOUT_MS = 3000L;
    private static final int TRACK_HISTORY_LIMIT = 3600;
    static final float KNOTS_TO_METERS_PER_SECOND = 0.514444f;
    private static final int DEFAULT_TCP_SERVER_PORT = 9999;
    private static final long STATE_BROADCAST_INTERVAL_MS = 1000L;
    private static final long FIRMWARE_REPLY_TIMEOUT_MS = 10000L;
    private static final int FIRMWARE_FRAME_RETRIES = 10;

    public class SerialBinder extends Binder {
        public SerialService getService() {
            return SerialService.this;
        }
    }

    /**
     * What the screens show about the current link. Link types are those of {@link TransportType}.
     */
    public static final class ConnectionInfo {
        public final int linkType;
        public final String displayName;
        public final String details;
        public final DeviceType deviceType;
        public final DeviceOperatingMode operatingMode;

        public ConnectionInfo(int linkType, String displayName, String details) {
            this(linkType, displayName, details, DeviceType.GENERIC, DeviceOperatingMode.ROVER);
        }

        private ConnectionInfo(int linkType, String displayName, String details,
                DeviceType deviceType, DeviceOperatingMode operatingMode) {
            this.linkType = linkType;
            this.displayName = displayName == null ? "" : displayName;
            this.details = details == null ? "" : details;
            this.deviceType = deviceType;
            this.operatingMode = operatingMode;
        }
    }

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected, @Nullable ConnectionInfo info);
    }

    public static final class GnssRuntimeState {
        public static final GnssRuntimeState EMPTY =
                new GnssRuntimeState(GnssStateSnapshot.EMPTY, 0L, -1L, false);

        private final GnssStateSnapshot gnssStateSnapshot;
        private final long rxBytes;
        private final long fixElapsedMs;
        private final boolean rawLoggingActive;

        GnssRuntimeState(GnssStateSnapshot gnssStateSnapshot, long rxBytes, long fixElapsedMs,
                boolean rawLoggingActive) {
            this.gnssStateSnapshot = gnssStateSnapshot;
            this.rxBytes = rxBytes;
            this.fixElapsedMs = fixElapsedMs;
            this.rawLoggingActive = rawLoggingActive;
        }

        @NonNull
        public GnssStateSnapshot getGnssStateSnapshot() {
            return gnssStateSnapshot;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        /**
         * Time since the link came up, or -1 while disconnected.
         */
        public long getFixElapsedMs() {
            return fixElapsedMs;
        }

        public boolean isRawLoggingActive() {
            return rawLoggingActive;
        }
    }

    public interface GnssRuntimeStateListener {
        void onGnssRuntimeStateUpdated(GnssRuntimeState state);
    }

    /**
     * What the monitor pages see of the stream. Callbacks come on the main thread unless
     * {@link #dispatchDataFeedOnMainThread()} returns false; then they come on the parser threads.
     */
    public interface DataFeedListener {
        void onNmeaMessage(String message);

        void onRtcmMessage(String message);

        void onRtcmFrame(byte[] frame);

        void onAlsFrame(byte[] frame);

        /** groupId and subId are those of the command that was acknowledged. */
        void onAckNak(boolean isAck, int groupId, int subId);

        void onPppSolution(String solution);

        default void onRawDataChunk(byte[] data) {
        }

        default void onDgsMessage(String message) {
        }

        default void onClasStatus(String status) {
        }

        default boolean dispatchDataFeedOnMainThread() {
            return true;
        }
    }

    /**
     * Base station position from the last RTCM 1005/1006, latitude and longitude in degrees.
     */
    public static final class BaseStationPosition {
        public final double latitude;
        public final double longitude;
        public final double ellipsoidalHeight;
        public final long receivedAt;

        BaseStationPosition(double latitude, double longitude, double ellipsoidalHeight,
                long receivedAt) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.ellipsoidalHeight = ellipsoidalHeight;
            this.receivedAt = receivedAt;
        }
    }

    /**
     * Result of one ALS command. A send error or a cancel by disconnect is reported as a timeout.
     */
    public interface CommandCallback {
        void onAck(int groupId, int subId);

        void onNak(int groupId, int subId);

        void onTimeout(int groupId, int subId);
    }

    public interface PollCallback {
        /** payload is the answer's ALS payload, without header and checksum. */
        void onPollResponse(int groupId, int subId, byte[] payload);

        void onPollTimeout(int groupId, int subId);
    }

    /**
     * One fixed position of the live track; altitude as in the position solution.
     */
    public static final class TrackPointSample {
        public final double latitude;
        public final double longitude;
        public final double altitude;
        public final long timestampMillis;
        public final int quality;

        TrackPointSample(double latitude, double longitude, double altitude, long timestampMillis,
                int quality) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.timestampMillis = timestampMillis;
            this.quality = quality;
        }
    }

    public enum MockLocationPreferenceResult {
        DISABLED,
        DEFERRED_UNTIL_CONNECT,
        WAITING_FOR_VALID_FIX,
        ENABLED,
        START_FAILED
    }

    public interface FirmwareVersionReadCallback {
        void onSuccess(String versionText);

        void onFailed(String reason);
    }

    public interface FirmwareUpdateCallback {
        void onProgress(int percent);

        void onCompleted();

        void onFailed(String reason);

        void onStatus(String status);
    }

    /** An ALS poll waiting for its answer. */
    private static final class PendingPoll {
        final int[] acceptedIds;
        final PollCallback callback;
        Runnable timeout;

        PendingPoll(int[] acceptedIds, PollCallback callback) {
            this.acceptedIds = acceptedIds;
            this.callback = callback;
        }
    }

    private final IBinder binder = new SerialBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SerialListener> attachedListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionStateListener> connectionStateListeners = new CopyOnWriteArrayList<>();
    private final List<GnssRuntimeStateListener> runtimeStateListeners = new CopyOnWriteArrayList<>();
    private final List<DataFeedListener> dataFeedListeners = new CopyOnWriteArrayList<>();
    private final List<PendingPoll> pendingPolls = new CopyOnWriteArrayList<>();
    private final GnssEpochAccumulator epochAccumulator = new GnssEpochAccumulator();
    private final List<TrackPointSample> trackHistory = new ArrayList<>();
    private final StringBuilder usbInitialCommandLog = new StringBuilder();
    private final AtomicLong rxBytes = new AtomicLong();
    private final AtomicBoolean runtimeStatePostPending = new AtomicBoolean();

    private TrackRecordingManager trackRecordingManager;

    private volatile LinkTransport transport;
    private volatile LinkTransport auxTransport;
    private volatile boolean connected;
    private volatile ConnectionInfo connectionInfo;
    private volatile long connectedAtMillis;
    /** DeviceInfoStore generation of the current link. */
    private volatile long deviceInfoGeneration;
    private volatile GNSSData gnssData;
    private volatile SerialCommandDispatcher commandDispatcher;
    private volatile BleInitialCommandSession bleInitialCommandSession;
    private volatile GnssStateSnapshot gnssStateSnapshot = GnssStateSnapshot.EMPTY;
    private volatile Map<String, Integer> messageCounters = Collections.emptyMap();
    private volatile BaseStationPosition latestBaseStationPosition;
    private volatile boolean rawLoggingActive;
    /** The initial PCTL session of the current BLE link has ended. */
    private volatile boolean bleInitialCommandSent;

    // Raw logging: one file at a time, plain or with an RTKLIB tag sidecar.
    private final Object rawLogLock = new Object();
    private String saveLogPath;
    private File rawLogFile;
    private OutputStream rawLogStream;
    private RawTagRecorder rawTagRecorder;

    private NtripConnectManager ntripClient;
    private NtripServerManager ntripServerManager;

    private final List<TcpServerClient> tcpServerClients = new CopyOnWriteArrayList<>();
    private final AtomicLong tcpRxCount = new AtomicLong();
    private final AtomicLong tcpTxCount = new AtomicLong();
    private volatile ServerSocket tcpServerSocket;
    private volatile long lastTcpStateBroadcast;

    /** PPP engine streams (NewRtkServer's UNIX socket servers); null while PPP is off. */
    private volatile UnixSocketManager pppRoverSocket;
    private volatile UnixSocketManager pppBaseSocket;
    private volatile UnixSocketManager pppCorrSocket;
    private UnixSocketManager pppSolutionSocket;
    private UnixSocketManager pppStatusSocket;

    private volatile MockLocationProvider mockLocationProvider;

    /** Bytes from the link while a firmware update runs; null otherwise. */
    private volatile BlockingQueue<Byte> firmwareRx;

    private final OnNmeaMessageListener internalNmeaListener = (message, timestamp) -> {
        String line = message.endsWith("\n") ? message : message + "\r\n";
        onLinkBytes(line.getBytes(StandardCharsets.US_ASCII));
    };
    private final LocationListener internalLocationListener = location -> {
    };

    @Override
    public void onCreate() {
        super.onCreate();
        trackRecordingManager = new TrackRecordingManager(getApplicationContext());
        ntripClient = new NtripConnectManager(getApplicationContext(), ntripClientCallback);
        ntripServerManager = new NtripServerManager(getApplicationContext(), ntripServerCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The screens' requests: SAVE_LOG, NTRIP_CONNECT/DISCONNECT, NTRIP_SERVER_CONNECT/DISCONNECT,
     * TCP_SERVER_START/STOP/PORT_UPDATE and PPP_START/STOP. A plain start only keeps the service
     * up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch (action) {
            case Constants.ACTION_SAVE_LOG:
                if (intent.hasExtra(Constants.EXTRA_SAVE_LOG_ENABLED)) {
                    prefs.edit().putBoolean(Constants.PREFS_SAVE_LOG,
                            intent.getBooleanExtra(Constants.EXTRA_SAVE_LOG_ENABLED, true)).apply();
                }
                if (intent.hasExtra(Constants.EXTRA_SAVE_LOG_PATH)) {
                    saveLogPath = intent.getStringExtra(Constants.EXTRA_SAVE_LOG_PATH);
                }
                refreshRawLogging();
                break;
            case Constants.ACTION_NTRIP_CONNECT:
                try {
                    ntripClient.connect(new NtripConnectManager.NtripConfig(
                            intent.getStringExtra(Constants.EXTRA_NTRIP_CONN_INFO)));
                } catch (IllegalArgumentException e) {
                    AppLogger.e(TAG, "Bad correction profile", e);
                    broadcastState(Constants.ACTION_NTRIP_STATE,
                            "Invalid profile: " + e.getMessage());
                }
                break;
            case Constants.ACTION_NTRIP_DISCONNECT:
                ntripClient.disconnect();
                break;
            case Constants.ACTION_NTRIP_SERVER_CONNECT:
                try {
                    NtripServerManager.ServerConfig config = NtripServerManager.ServerConfig
                            .fromLinkString(intent.getStringExtra(Constants.EXTRA_NTRIP_CONN_INFO));
                    ntripServerManager.connect(config.getHost(), config.getPort(),
                            config.getMountpoint(), config.getPassword());
                } catch (IllegalArgumentException e) {
                    AppLogger.e(TAG, "Bad NTRIP server link", e);
                    broadcastState(Constants.ACTION_NTRIP_SERVER_STATE,
                            "Invalid link: " + e.getMessage());
                }
                break;
            case Constants.ACTION_NTRIP_SERVER_DISCONNECT:
                ntripServerManager.disconnect();
                break;
            case Constants.ACTION_TCP_SERVER_PORT_UPDATE:
                prefs.edit().putInt(Constants.PREFS_TCP_SERVER_PORT, intent.getIntExtra(
                        Constants.EXTRA_TCP_SERVER_PORT, DEFAULT_TCP_SERVER_PORT)).apply();
                break;
            case Constants.ACTION_TCP_SERVER_START:
                startTcpServer(prefs.getInt(Constants.PREFS_TCP_SERVER_PORT,
                        DEFAULT_TCP_SERVER_PORT));
                break;
            case Constants.ACTION_TCP_SERVER_STOP:
                stopTcpServer();
                break;
            case Constants.ACTION_PPP_START:
                startPpp();
                break;
            case Constants.ACTION_PPP_STOP:
                stopPpp();
                break;
            default:
                AppLogger.w(TAG, "Unhandled action " + action);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        ntripClient.disconnect();
        ntripServerManager.disconnect();
        stopTcpServer();
        stopPpp();
        super.onDestroy();
    }

    // ---- listeners ----

    /** The listener is told of link connects, disconnects and errors. */
    public void attach(SerialListener listener) {
        if (!attachedListeners.contains(listener)) {
            attachedListeners.add(listener);
        }
    }

    public void detach(SerialListener listener) {
        attachedListeners.remove(listener);
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (!connectionStateListeners.contains(listener)) {
            connectionStateListeners.add(listener);
        }
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    public void addGnssRuntimeStateListener(GnssRuntimeStateListener listener) {
        if (!runtimeStateListeners.contains(listener)) {
            runtimeStateListeners.add(listener);
        }
    }

    public void removeGnssRuntimeStateListener(GnssRuntimeStateListener listener) {
        runtimeStateListeners.remove(listener);
    }

    public void registerDataFeedListener(DataFeedListener listener) {
        if (!dataFeedListeners.contains(listener)) {
            dataFeedListeners.add(listener);
        }
    }

    public void unregisterDataFeedListener(DataFeedListener listener) {
        dataFeedListeners.remove(listener);
    }

    // ---- connection ----

    public void connect(LinkTransport main) throws Exception {
        connect(main, null);
    }

    /**
     * Drops any current link and opens main (and aux, whose failure is only logged). Links that
     * are up when their connect returns count as connected at once; BLE reports later.
     */
    public void connect(LinkTransport main, @Nullable LinkTransport aux) throws Exception {
        disconnect();
        synchronized (this) {
            transport = main;
            auxTransport = aux;
            connected = false;
            String name = main.getDisplayName();
            DeviceType deviceType = main instanceof BleSerialTransport
                    && name != null && name.trim().toUpperCase(Locale.US).startsWith("NANO_RTK")
                    ? DeviceType.NANO_RTK : DeviceType.GENERIC;
            connectionInfo = new ConnectionInfo(main.getTransportType().getLinkType(), name, "",
                    deviceType, main.getOperatingMode());
            rxBytes.set(0L);
            epochAccumulator.reset();
            gnssStateSnapshot = GnssStateSnapshot.EMPTY;
            messageCounters = Collections.emptyMap();
            latestBaseStationPosition = null;
            bleInitialCommandSent = false;
            synchronized (trackHistory) {
                trackHistory.clear();
            }
            synchronized (usbInitialCommandLog) {
                usbInitialCommandLog.setLength(0);
            }
            GNSSData data = new GNSSData(gnssDataListener);
            data.start();
            gnssData = data;
            commandDispatcher = new SerialCommandDispatcher(this::write, mainHandler::post);
        }
        try {
            main.connect(new LinkListener(main, false));
        } catch (Exception e) {
            disconnect();
            throw e;
        }
        if (aux != null) {
            try {
                aux.connect(new LinkListener(aux, true));
            } catch (Exception e) {
                AppLogger.w(TAG, "AUX link failed to connect", e);
                auxTransport = null;
            }
        }
        if (main.isConnected()) {
            onLinkConnected(main);
        }
    }

    public void disconnect() {
        LinkTransport main;
        LinkTransport aux;
        GNSSData data;
        SerialCommandDispatcher dispatcher;
        BleInitialCommandSession session;
        synchronized (this) {
            main = transport;
            if (main == null) {
                return;
            }
            aux = auxTransport;
            data = gnssData;
            dispatcher = commandDispatcher;
            session = bleInitialCommandSession;
            transport = null;
            auxTransport = null;
            gnssData = null;
            commandDispatcher = null;
            bleInitialCommandSession = null;
            connected = false;
            connectionInfo = null;
        }
        if (main instanceof InternalGnssTransport) {
            stopInternalGnss();
        }
        if (session != null) {
            session.close();
        }
        if (dispatcher != null) {
            dispatcher.close();
        }
        main.disconnect();
        if (aux != null) {
            aux.disconnect();
        }
        if (data != null) {
            data.stop();
        }
        refreshRawLogging();
        stopMockLocation();
        stopPpp();
        DeviceInfoStore.markDisconnected();
        notifyConnectionState(false, null);
        postToAttached(listener -> listener.onSerialConnect(false));
        postRuntimeState();
    }

    public boolean isConnected() {
        LinkTransport link = transport;
        return connected && link != null && link.isConnected();
    }

    @Nullable
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Takes link type, name and details from info; the device type and operating mode stay those
     * of the link.
     */
    public void updateConnectionInfo(ConnectionInfo info) {
        ConnectionInfo current = connectionInfo;
        if (current == null || info == null) {
            return;
        }
        ConnectionInfo updated = new ConnectionInfo(info.linkType, info.displayName, info.details,
                current.deviceType, current.operatingMode);
        connectionInfo = updated;
        if (connected) {
            notifyConnectionState(true, updated);
        }
    }

    private void onLinkConnected(LinkTransport link) {
        ConnectionInfo info;
        boolean reconnect;
        synchronized (this) {
            if (link != transport) {
                return;
            }
            info = connectionInfo;
            reconnect = connected;
            connected = true;
            if (!reconnect) {
                connectedAtMillis = System.currentTimeMillis();
                deviceInfoGeneration = DeviceInfoStore.beginConnection(info.linkType,
                        info.displayName, link instanceof BleSerialTransport
                                ? ((BleSerialTransport) link).getDeviceAddress() : "");
            }
        }
        AppLogger.i(TAG, "Link connected: " + info.displayName + (reconnect ? " (again)" : ""));
        notifyConnectionState(true, info);
        postToAttached(listener -> listener.onSerialConnect(true));
        if (reconnect) {
            return;
        }
        if (link instanceof UsbSerialTransport) {
            runUsbInitialCommands(((UsbSerialTransport) link).getInitialConfig());
        } else if (link instanceof BleSerialTransport) {
            startBleInitialCommands((BleSerialTransport) link);
        } else if (link instanceof InternalGnssTransport) {
            startInternalGnss();
        }
        refreshRawLogging();
        refreshMockLocationPreference();
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(Constants.PREFS_PPP_ENABLED, false)) {
            startPpp();
        }
    }

    /**
     * Bytes from the main link, or from the phone's own receiver. While a firmware update runs
     * they go to the update alone.
     */
    private void onLinkBytes(byte[] data) {
        rxBytes.addAndGet(data.length);
        BlockingQueue<Byte> firmware = firmwareRx;
        if (firmware != null) {
            for (byte b : data) {
                firmware.offer(b);
            }
            return;
        }
        feed(listener -> listener.onRawDataChunk(data));
        appendRawLog(data);
        for (TcpServerClient client : tcpServerClients) {
            client.send(data);
        }
        UnixSocketManager rover = pppRoverSocket;
        if (rover != null) {
            rover.write(data);
        }
        BleInitialCommandSession session = bleInitialCommandSession;
        if (session != null) {
            session.onBytesReceived(data);
        }
        GNSSData parser = gnssData;
        if (parser != null) {
            parser.parseMessage(data, data.length);
        }
    }

    /** SerialListener of one link; stale links and the aux link change nothing here. */
    private final class LinkListener implements SerialListener {
        private final LinkTransport link;
        private final boolean aux;

        LinkListener(LinkTransport link, boolean aux) {
            this.link = link;
            this.aux = aux;
        }

        private boolean isMain() {
            return !aux && link == transport;
        }

        @Override
        public void onSerialConnect(boolean isConnected) {
            if (!isMain()) {
                return;
            }
            if (isConnected) {
                onLinkConnected(link);
            } else {
                disconnect();
            }
        }

        @Override
        public void onSerialConnectError(Exception e) {
            if (!isMain()) {
                return;
            }
            AppLogger.e(TAG, "Link connect error", e);
            postToAttached(listener -> listener.onSerialConnectError(e));
            disconnect();
        }

        @Override
        public void onSerialRead(byte[] data) {
            if (data == null || data.length == 0) {
                return;
            }
            if (isMain()) {
                onLinkBytes(data);
            } else if (aux && link == auxTransport) {
                // AUX bytes (L6/SSR corrections) go to the PPP/CLAS engine.
                UnixSocketManager corr = pppCorrSocket;
                if (corr != null) {
                    corr.write(data);
                }
            }
        }

        @Override
        public void onSerialRead(ArrayDeque<byte[]> datas) {
            for (byte[] data : datas) {
                onSerialRead(data);
            }
        }

        @Override
        public void onSerialRead(String s) {
            onSerialRead(s.getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void onSerialIoError(Exception e) {
            if (aux) {
                AppLogger.w(TAG, "AUX link error", e);
                return;
            }
            if (!isMain()) {
                return;
            }
            AppLogger.e(TAG, "Link I/O error", e);
            postToAttached(listener -> listener.onSerialIoError(e));
            disconnect();
        }

        @Override
        public void onNtripConnect() {
        }

        @Override
        public void onNtripError(Exception e) {
        }

        @Override
        public void onNtripDisconnect() {
        }
    }

    @SuppressLint("MissingPermission")
    private void startInternalGnss() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.addNmeaListener(internalNmeaListener, mainHandler);
            // NMEA flows only while the GPS provider is in use.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f,
                    internalLocationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            AppLogger.e(TAG, "Internal GNSS unavailable", e);
        }
    }

    private void stopInternalGnss() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeNmeaListener(internalNmeaListener);
            locationManager.removeUpdates(internalLocationListener);
        }
    }

    // ---- runtime state ----

    public GnssRuntimeState getGnssRuntimeState() {
        boolean linkUp = isConnected();
        return new GnssRuntimeState(gnssStateSnapshot, rxBytes.get(),
                linkUp ? System.currentTimeMillis() - connectedAtMillis : -1L, rawLoggingActive);
    }

    public long getRxBytes() {
        return rxBytes.get();
    }

    @Nullable
    public BaseStationPosition getLatestBaseStationPosition() {
        return latestBaseStationPosition;
    }

    public TrackRecordingManager getTrackRecordingManager() {
        return trackRecordingManager;
    }

    public List<TrackPointSample> getTrackHistorySnapshot() {
        synchronized (trackHistory) {
            return new ArrayList<>(trackHistory);
        }
    }

    /** Tells the runtime-state listeners, at most once per main-loop turn. */
    private void postRuntimeState() {
        if (!runtimeStatePostPending.compareAndSet(false, true)) {
            return;
        }
        mainHandler.post(() -> {
            runtimeStatePostPending.set(false);
            GnssRuntimeState state = getGnssRuntimeState();
            for (GnssRuntimeStateListener listener : runtimeStateListeners) {
                listener.onGnssRuntimeStateUpdated(state);
            }
        });
    }

    private void recordTrackPoint() {
        PositionSolution solution = gnssStateSnapshot.getPositionSolution();
        Long time = solution.getTimeMillis();
        if (!solution.hasValidCoordinate() || solution.getQuality() <= 0 || time == null) {
            return;
        }
        TrackPointSample sample = new TrackPointSample(solution.getLatitude(),
                solution.getLongitude(), solution.getAltitude(), time, solution.getQuality());
        synchronized (trackHistory) {
            if (!trackHistory.isEmpty()
                    && trackHistory.get(trackHistory.size() - 1).timestampMillis >= time) {
                return;
            }
            trackHistory.add(sample);
            if (trackHistory.size() > TRACK_HISTORY_LIMIT) {
                trackHistory.remove(0);
            }
        }
        mainHandler.post(() -> trackRecordingManager.onTrackPointSample(sample));
    }

    private GnssStateSnapshot buildSnapshot(@Nullable GnssEpochState epoch) {
        boolean internal = transport instanceof InternalGnssTransport;
        GnssDataSourceType source = internal
                ? GnssDataSourceType.INTERNAL_NMEA : GnssDataSourceType.DEVICE_NMEA;
        SolutionDiagnostics.Builder diagnostics = new SolutionDiagnostics.Builder()
                .setEngineMode(internal ? GnssEngineMode.INTERNAL_GNSS : GnssEngineMode.NMEA)
                .setEpochState(epoch)
                .setMessageCounters(messageCounters);
        GnssStateSnapshot.Builder snapshot = new GnssStateSnapshot.Builder()
                .setSnapshotTimeMillis(System.currentTimeMillis());
        if (epoch == null) {
            return snapshot.setDiagnostics(diagnostics.build()).build();
        }
        GnssEpochState.PositionStatus position = epoch.getPosition();
        GnssEpochState.AccuracyStatus accuracy = epoch.getAccuracy();
        if (position != null) {
            PositionSolution.Builder solution = new PositionSolution.Builder()
                    .setSourceType(source)
                    .setLatitude(position.getLatitudeDeg())
                    .setLongitude(position.getLongitudeDeg())
                    .setAltitude(position.getAltitudeM())
                    .setQuality(Math.max(0, position.getQualityCode()))
                    .setSatellitesUsed(position.getSatellitesUsed())
                    .setSpeedMetersPerSecond(orNull(position.getSpeedKnots() * KNOTS_TO_METERS_PER_SECOND))
                    .setBearingDegrees(orNull(position.getCourseDeg()))
                    .setTimeMillis(epoch.getEpochMillis());
            if (accuracy != null) {
                solution.setHorizontalAccuracy(
                        (float) Math.hypot(accuracy.getLatErrorM(), accuracy.getLonErrorM()))
                        .setVerticalAccuracy(accuracy.getAltErrorM());
            }
            snapshot.setPositionSolution(solution.build());
            diagnostics.setHdop(orNull(position.getHdop()))
                    .setPdop(orNull(position.getPdop()))
                    .setVdop(orNull(position.getVdop()))
                    .setAgeSeconds(orNull(position.getAgeSeconds()));
        }
        if (accuracy != null) {
            diagnostics.setLatitudeSigma(accuracy.getLatErrorM())
                    .setLongitudeSigma(accuracy.getLonErrorM())
                    .setAltitudeSigma(accuracy.getAltErrorM())
                    .setGstMetrics(new GstQualityMetrics.Builder()
                            .setSourceType(source)
                            .setTimeMillis(epoch.getEpochMillis())
                            .setUtcTimeText(formatUtcTime(epoch.getEpochMillis()))
                            .setSigmaSemiMajor(accuracy.getRmsMajor())
                            .setSigmaSemiMinor(accuracy.getRmsMinor())
                            .setSigmaOrientationDeg(accuracy.getOrientationDeg())
                            .setSigmaLat(accuracy.getLatErrorM())
                            .setSigmaLon(accuracy.getLonErrorM())
                            .setSigmaAlt(accuracy.getAltErrorM())
                            .build());
        }
        snapshot.setSatelliteStatus(buildSatelliteStatus(epoch, source));
        return snapshot.setDiagnostics(diagnostics.build()).build();
    }

    /** Bands fold into the four SNR slots L1, L2, L5, L6 as AlsSignalTable groups them. */
    private static SatelliteStatusSnapshot buildSatelliteStatus(GnssEpochState epoch,
            GnssDataSourceType source) {
        List<SatelliteStatusItem> items = new ArrayList<>();
        float[] sums = new float[4];
        int[] counts = new int[4];
        int inUse = 0;
        int observations = 0;
        for (GnssEpochState.SatelliteState satellite : epoch.getSatellites().values()) {
            Float[] snr = new Float[4];
            for (Map.Entry<GnssEpochState.SignalBand, GnssEpochState.SnrInfo> entry
                    : satellite.getSnrByBand().entrySet()) {
                int slot = snrSlot(entry.getKey());
                if (slot < 0) {
                    continue;
                }
                float value = entry.getValue().getSnrDbHz();
                snr[slot] = snr[slot] == null ? value : Math.max(snr[slot], value);
                observations++;
            }
            for (int slot = 0; slot < 4; slot++) {
                if (snr[slot] != null) {
                    sums[slot] += snr[slot];
                    counts[slot]++;
                }
            }
            if (satellite.isUsedInFix()) {
                inUse++;
            }
            items.add(new SatelliteStatusItem.Builder()
                    .setSourceType(source)
                    .setSystem(satellite.getKey().getSystem())
                    .setSatelliteId(satellite.getKey().getSvid())
                    .setAzimuthDeg(satellite.getAzimuthDeg())
                    .setElevationDeg(satellite.getElevationDeg())
                    .setUsedInFix(satellite.isUsedInFix())
                    .setSignal(SatelliteSignal.of(snr[0], snr[1], snr[2], snr[3]))
                    .build());
        }
        return new SatelliteStatusSnapshot.Builder()
                .setSourceType(source)
                .setSatellitesInView(items.size())
                .setSatellitesInUse(inUse)
                .setObservations(observations)
                .setAverageSnrL1(counts[0] > 0 ? sums[0] / counts[0] : null)
                .setAverageSnrL2(counts[1] > 0 ? sums[1] / counts[1] : null)
                .setAverageSnrL5(counts[2] > 0 ? sums[2] / counts[2] : null)
                .setAverageSnrL6(counts[3] > 0 ? sums[3] / counts[3] : null)
                .setSatellites(items)
                .build();
    }

    private static int snrSlot(GnssEpochState.SignalBand band) {
        switch (band) {
            case L1:
            case E1:
            case B1:
            case G1:
                return 0;
            case L2:
            case G2:
                return 1;
            case L5:
            case E5:
            case B2:
                return 2;
            case L6:
            case E6:
            case B3:
                return 3;
            default:
                return -1;
        }
    }

    @Nullable
    private static Float orNull(float value) {
        return Float.isNaN(value) ? null : value;
    }

    private static String formatUtcTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---- parser callbacks ----

    private final GNSSData.GNSSDataListener gnssDataListener = new GNSSData.GNSSDataListenerAdapter() {
        @Override
        public void onNMEAReceived(String nmea) {
            feed(listener -> listener.onNmeaMessage(nmea));
        }

        /**
         * A GGA starts a new epoch; the one it closes, now complete, becomes the runtime state.
         */
        @Override
        public void onGGAReceived(GNSSData.GgaData ggaData) {
            ntripClient.setGga(ggaData.originNmea());
            GnssEpochState finalized = epochAccumulator.onGga(ggaData, ggaData.originNmea());
            if (finalized != null) {
                gnssStateSnapshot = buildSnapshot(finalized);
                PositionSolution solution = gnssStateSnapshot.getPositionSolution();
                RtkApplication.getInstance().updateLocation(solution.getLatitude(),
                        solution.getLongitude(), solution.getQuality());
                RtkApplication.getInstance().setEpochState(finalized);
                postRuntimeState();
                recordTrackPoint();
                pushMockLocation();
            }
        }

        @Override
        public void onRMCReceived(GNSSData.RmcData rmcData) {
            epochAccumulator.onRmc(rmcData, rmcData.originNmea());
        }

        @Override
        public void onGSTReceived(GNSSData.GstData gstData) {
            epochAccumulator.onGst(gstData, gstData.originNmea());
        }

        @Override
        public void onGSVReceived(GNSSData.GsvData gsvData, boolean isComplete) {
            // A null group only closes a group whose last sentence was lost.
            if (gsvData != null) {
                epochAccumulator.onGsv(gsvData, isComplete, gsvData.originNmea());
            }
        }

        @Override
        public void onGSAReceived(GNSSData.GsaData gsaData, boolean isComplete) {
            epochAccumulator.onGsa(gsaData, gsaData.originNmea());
        }

        @Override
        public void onPALYSBLSReceived(GNSSData.PalySblsData palysblsData) {
            epochAccumulator.onPalySbls(palysblsData, palysblsData.originNmea());
        }

        @Override
        public void onOtherReceived(GNSSData.OtherData otherData) {
            String line = otherData.originNmea();
            if (line.startsWith("$PINFO,")) {
                DeviceInfoStore.setGnssHardwareVersion(deviceInfoGeneration, line.substring(7));
            }
            if (otherData.shouldDispatchToAdditionalAsciiFeed()) {
                feed(listener -> listener.onNmeaMessage(line));
            }
        }

        @Override
        public void onRTCMDataReceived(String message) {
            feed(listener -> listener.onRtcmMessage(message));
        }

        @Override
        public void onRTCMDataRaw(byte[] data) {
            feed(listener -> listener.onRtcmFrame(data));
            // The NTRIP server pushes the receiver's RTCM frames to the caster.
            ntripServerManager.sendData(data);
        }

        @Override
        public void onType1005Received(GNSSData.Type1005Data type1005Data) {
            onBasePosition(type1005Data);
        }

        @Override
        public void onType1006Received(GNSSData.Type1005Data type1006Data) {
            onBasePosition(type1006Data);
        }

        @Override
        public void onStatisticsUpdate(Map<String, Integer> counters) {
            messageCounters = counters;
        }

        @Override
        public void onALSDataReceived(String messageType, byte[] data) {
            feed(listener -> listener.onAlsFrame(data));
            feed(listener -> listener.onDgsMessage(messageType));
            deliverPollResponse(data);
        }

        @Override
        public void onAckReceived(int groupId, int subId) {
            SerialCommandDispatcher dispatcher = commandDispatcher;
            if (dispatcher != null) {
                dispatcher.complete(groupId, subId, SerialCommandDispatcher.Result.ACK);
            }
            feed(listener -> listener.onAckNak(true, groupId, subId));
        }

        @Override
        public void onNakReceived(int groupId, int subId) {
            SerialCommandDispatcher dispatcher = commandDispatcher;
            if (dispatcher != null) {
                dispatcher.complete(groupId, subId, SerialCommandDispatcher.Result.NAK);
            }
            feed(listener -> listener.onAckNak(false, groupId, subId));
        }
    };

    private void onBasePosition(GNSSData.Type1005Data data) {
        latestBaseStationPosition = new BaseStationPosition(Math.toDegrees(data.llh[0]),
                Math.toDegrees(data.llh[1]), data.llh[2], System.currentTimeMillis());
    }

    private void feed(Consumer<DataFeedListener> event) {
        for (DataFeedListener listener : dataFeedListeners) {
            if (listener.dispatchDataFeedOnMainThread()) {
                mainHandler.post(() -> event.accept(listener));
            } else {
                event.accept(listener);
            }
        }
    }

    private void notifyConnectionState(boolean isConnected, @Nullable ConnectionInfo info) {
        RtkApplication.getInstance().setConnected(isConnected);
        RtkApplication.getInstance().setConnectionType(isConnected && info != null
                ? TransportType.fromLinkType(info.linkType).name() : "None");
        mainHandler.post(() -> {
            for (ConnectionStateListener listener : connectionStateListeners) {
                listener.onConnectionStateChanged(isConnected, info);
            }
        });
    }

    private void postToAttached(Consumer<SerialListener> event) {
        mainHandler.post(() -> {
            for (SerialListener listener : attachedListeners) {
                event.accept(listener);
            }
        });
    }

    // ---- commands ----

    public void write(byte[] data) throws IOException {
        LinkTransport link = transport;
        if (link == null || !link.isConnected()) {
            throw new IOException("not connected");
        }
        link.write(data);
    }

    public void sendSingleCmd(byte[] cmd) {
        sendSingleCmd(cmd, null);
    }

    /**
     * Queues cmd behind earlier commands. An ALS frame waits for its ACK/NAK (or the timeout)
     * before the next command goes out; anything else is sent and reported as acknowledged.
     */
    public void sendSingleCmd(byte[] cmd, @Nullable CommandCallback callback) {
        SerialCommandDispatcher.Completion completion = (result, groupId, subId) -> {
            if (callback == null) {
                return;
            }
            if (result == SerialCommandDispatcher.Result.ACK) {
                callback.onAck(groupId, subId);
            } else if (result == SerialCommandDispatcher.Result.NAK) {
                callback.onNak(groupId, subId);
            } else {
                callback.onTimeout(groupId, subId);
            }
        };
        SerialCommandDispatcher dispatcher = commandDispatcher;
        if (dispatcher == null) {
            mainHandler.post(() -> completion.onComplete(SerialCommandDispatcher.Result.CANCELLED,
                    ALS.getGroupId(cmd, 0), ALS.getSubId(cmd, 0)));
        } else if (cmd.length >= ALS.MIN_PACKET_LENGTH && ALS.isAlsPacket(cmd, 0, cmd.length)) {
            dispatcher.dispatch(ALS.getGroupId(cmd, 0), ALS.getSubId(cmd, 0), cmd,
                    COMMAND_TIMEOUT_MS, completion);
        } else {
            dispatcher.dispatchFireAndForget(cmd, completion);
        }
    }

    /**
     * Sends an ALS poll and hands back the payload of the first answer whose id (group << 8 | sub)
     * is in acceptedIds; an empty list accepts the poll's own id.
     */
    public void pollAls(byte[] cmd, int[] acceptedIds, long timeoutMs, PollCallback callback) {
        int groupId = ALS.getGroupId(cmd, 0);
        int subId = ALS.getSubId(cmd, 0);
        PendingPoll poll = new PendingPoll(acceptedIds.length > 0
                ? acceptedIds : new int[]{(groupId << 8) | subId}, callback);
        poll.timeout = () -> {
            if (pendingPolls.remove(poll)) {
                callback.onPollTimeout(groupId, subId);
            }
        };
        pendingPolls.add(poll);
        mainHandler.postDelayed(poll.timeout, timeoutMs);
        SerialCommandDispatcher dispatcher = commandDispatcher;
        if (dispatcher != null) {
            dispatcher.dispatchFireAndForget(cmd);
        }
    }

    private void deliverPollResponse(byte[] frame) {
        int id = (ALS.getGroupId(frame, 0) << 8) | ALS.getSubId(frame, 0);
        for (PendingPoll poll : pendingPolls) {
            boolean accepted = false;
            for (int acceptedId : poll.acceptedIds) {
                accepted |= (acceptedId & 0xFFFF) == id;
            }
            if (accepted && pendingPolls.remove(poll)) {
                mainHandler.removeCallbacks(poll.timeout);
                byte[] payload = Arrays.copyOfRange(frame, 6,
                        Math.min(frame.length, 6 + ALS.getMessageLength(frame, 0)));
                mainHandler.post(() -> poll.callback.onPollResponse(id >> 8, id & 0xFF, payload));
            }
        }
    }

    // ---- initial commands ----

    public String getUsbInitialCommandLogText() {
        synchronized (usbInitialCommandLog) {
            return usbInitialCommandLog.toString();
        }
    }

    private void appendUsbLog(String text) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (usbInitialCommandLog) {
            usbInitialCommandLog.append(time).append("  ").append(text).append('\n');
        }
    }

    /**
     * Sends the plan one command at a time, each after the previous one's ACK/NAK/timeout, and
     * logs every result; the log ends with COMPLETE, CANCEL or SEND FAILED.
     */
    private void runUsbInitialCommands(UsbDeviceInitialConfig config) {
        SerialCommandDispatcher dispatcher = commandDispatcher;
        if (dispatcher == null) {
            return;
        }
        if (!config.isEnabled()) {
            appendUsbLog("Configure on connect is disabled");
            return;
        }
        List<byte[]> commands = UsbInitialCommandPlan.build(config);
        int total = commands.size();
        int[] acked = new int[1];
        boolean[] ended = new boolean[1];
        appendUsbLog("START " + total + " commands");
        for (int i = 0; i < total; i++) {
            byte[] cmd = commands.get(i);
            int index = i + 1;
            dispatcher.dispatch(ALS.getGroupId(cmd, 0), ALS.getSubId(cmd, 0), cmd, COMMAND_TIMEOUT_MS,
                    (result, groupId, subId) -> {
                        // Completions run in order on the main thread.
                        if (ended[0]) {
                            return;
                        }
                        String step = String.format(Locale.US, "%d/%d 0x%02X%02X", index, total,
                                groupId & 0xFF, subId & 0xFF);
                        if (result == SerialCommandDispatcher.Result.CANCELLED) {
                            ended[0] = true;
                            appendUsbLog("CANCEL " + step);
                            return;
                        }
                        if (result == SerialCommandDispatcher.Result.SEND_ERROR) {
                            ended[0] = true;
                            appendUsbLog("SEND FAILED " + step);
                            return;
                        }
                        if (result == SerialCommandDispatcher.Result.ACK) {
                            acked[0]++;
                        }
                        appendUsbLog(result + " " + step);
                        if (index == total) {
                            ended[0] = true;
                            appendUsbLog("COMPLETE " + acked[0] + "/" + total + " acknowledged");
                        }
                    });
        }
    }

    /**
     * Runs the PCTL session on the first connect of a BLE link: GNSS settings when the device's
     * initial commands are on, then the firmware and Wi-Fi queries for the device information.
     */
    private void startBleInitialCommands(BleSerialTransport link) {
        BleDeviceConfig config = link.getDeviceConfig();
        long linkGeneration = link.getConnectionGeneration();
        long infoGeneration = deviceInfoGeneration;
        BleInitialCommandSession session = new BleInitialCommandSession(config,
                config.isInitialCommandEnabled(),
                payload -> link.writeForConnection(payload.getBytes(StandardCharsets.US_ASCII),
                        linkGeneration),
                (step, response) -> {
                    if (step == BleInitialCommandPlan.Step.FIRMWARE_VERSION) {
                        DeviceInfoStore.setFirmwareVersion(infoGeneration,
                                BleDevicePropertiesParser.parseFirmwareVersion(response));
                    } else if (step == BleInitialCommandPlan.Step.WIFI_STATUS) {
                        DeviceInfoStore.setWifiIpAddress(infoGeneration,
                                BleDevicePropertiesParser.parseWifiIpAddress(response));
                    }
                },
                result -> {
                    AppLogger.i(TAG, "BLE initial commands: " + result);
                    DeviceInfoStore.finishMetadataQuery(infoGeneration);
                    bleInitialCommandSent = true;
                    refreshRawLogging();
                },
                BLE_COMMAND_TIMEOUT_MS);
        bleInitialCommandSession = session;
        session.start();
    }

    // ---- raw logging ----

    /**
     * Opens or closes the raw log to match the settings: the log switch, the selected device's
     * raw-logging setting for the current project's template and, on BLE, the end of the initial
     * commands. The file goes to the project's raw folder (without a project, to raw/ under the
     * save path); a project with a tagged template, or the tag setting, adds the RTKLIB tag file.
     * A changed folder or mode starts a new file.
     */
    private void refreshRawLogging() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ConnectionInfo info = connectionInfo;
        RtkProject project = null;
        File dir = null;
        boolean wanted = isConnected() && info != null
                && prefs.getBoolean(Constants.PREFS_SAVE_LOG, true);
        if (wanted) {
            project = new QgisProjectSessionManager(this).getCurrentProject();
            wanted = new RawLoggingPreferenceStore(this).isEnabledForSelectedDevice(
                    project != null ? project.getTemplate() : RtkProject.Template.DEFAULT);
            wanted &= !RawRecordingStartupPolicy.shouldDelayBleRawRecording(info.linkType, wanted,
                    bleInitialCommandSent);
            String root = saveLogPath != null ? saveLogPath
                    : prefs.getString(Constants.PREFS_SAVE_PATH, getFilesDir().getAbsolutePath());
            dir = ProjectRawLogPolicy.resolveRawDirectory(root, project);
        }
        boolean projectTagged = ProjectRawLogPolicy.usesTaggedRtcmRecorder(project);
        boolean tagged = projectTagged
                || prefs.getBoolean(Constants.PREFS_RECORD_RAW_DATA_WITH_TAG, false);
        synchronized (rawLogLock) {
            if (wanted && dir != null && rawLogFile != null && dir.equals(rawLogFile.getParentFile())
                    && tagged == (rawTagRecorder != null)) {
                return;
            }
            closeRawLog();
            if (wanted && dir != null) {
                String prefix = projectTagged
                        ? ProjectRawLogPolicy.taggedRtcmFilePrefix(project) : "raw_";
                File file = new File(dir, prefix
                        + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                        + ".rtcm3");
                try {
                    if (tagged) {
                        rawTagRecorder = new RawTagRecorder(file);
                    } else if (dir.isDirectory() || dir.mkdirs()) {
                        rawLogStream = new FileOutputStream(file, true);
                    } else {
                        throw new IOException("Cannot create " + dir);
                    }
                    rawLogFile = file;
                    AppLogger.i(TAG, "Raw logging to " + file);
                } catch (IOException e) {
                    AppLogger.e(TAG, "Raw logging failed to start", e);
                }
            }
            rawLoggingActive = rawLogFile != null;
        }
        postRuntimeState();
    }

    private void appendRawLog(byte[] data) {
        synchronized (rawLogLock) {
            try {
                if (rawTagRecorder != null) {
                    rawTagRecorder.append(data);
                } else if (rawLogStream != null) {
                    rawLogStream.write(data);
                }
            } catch (IOException e) {
                AppLogger.e(TAG, "Raw logging stopped", e);
                closeRawLog();
                postRuntimeState();
            }
        }
    }

    /** Called with rawLogLock held. */
    private void closeRawLog() {
        if (rawTagRecorder != null) {
            rawTagRecorder.close();
        }
        if (rawLogStream != null) {
            try {
                rawLogStream.close();
            } catch (IOException e) {
                AppLogger.w(TAG, "Raw log close failed", e);
            }
        }
        rawTagRecorder = null;
        rawLogStream = null;
        rawLogFile = null;
        rawLoggingActive = false;
    }

    /** Name of the tagged raw file being written (the rover file of captured vertices), or null. */
    @Nullable
    public String getCurrentProjectTaggedRawFileName() {
        synchronized (rawLogLock) {
            return rawTagRecorder != null ? rawLogFile.getName() : null;
        }
    }

    // ---- mock location ----

    /**
     * Starts or stops the mock provider to match the mock_location setting. It starts only while
     * a device is connected and is fed each fixed epoch.
     */
    public MockLocationPreferenceResult refreshMockLocationPreference() {
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(Constants.PREFS_MOCK_LOCATION, false)) {
            stopMockLocation();
            return MockLocationPreferenceResult.DISABLED;
        }
        if (!isConnected()) {
            return MockLocationPreferenceResult.DEFERRED_UNTIL_CONNECT;
        }
        if (mockLocationProvider == null) {
            try {
                mockLocationProvider = new MockLocationProvider(LocationManager.GPS_PROVIDER, this);
            } catch (RuntimeException e) {
                AppLogger.e(TAG, "Mock location unavailable", e);
                return MockLocationPreferenceResult.START_FAILED;
            }
        }
        return pushMockLocation() ? MockLocationPreferenceResult.ENABLED
                : MockLocationPreferenceResult.WAITING_FOR_VALID_FIX;
    }

    /** Hands the current fix to the mock provider; false when there is no provider or fix. */
    private boolean pushMockLocation() {
        MockLocationProvider provider = mockLocationProvider;
        PositionSolution solution = gnssStateSnapshot.getPositionSolution();
        if (provider == null || !solution.hasValidCoordinate() || solution.getQuality() <= 0) {
            return false;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(solution.getLatitude());
        location.setLongitude(solution.getLongitude());
        location.setAltitude(solution.getAltitude());
        Long time = solution.getTimeMillis();
        location.setTime(time != null ? time : System.currentTimeMillis());
        if (solution.getHorizontalAccuracy() != null) {
            location.setAccuracy(solution.getHorizontalAccuracy());
        }
        if (solution.getSpeedMetersPerSecond() != null) {
            location.setSpeed(solution.getSpeedMetersPerSecond());
        }
        if (solution.getBearingDegrees() != null) {
            location.setBearing(solution.getBearingDegrees());
        }
        Bundle extras = new Bundle();
        extras.putInt(Constants.KEY_EXTRA_SATELLITES, solution.getSatellitesUsed());
        location.setExtras(extras);
        provider.pushLocation(location);
        return true;
    }

    private void stopMockLocation() {
        MockLocationProvider provider = mockLocationProvider;
        mockLocationProvider = null;
        if (provider != null) {
            provider.shutdown();
        }
    }

    // ---- PPP / CLAS ----

    /**
     * Starts NewRtkServer with the PPP options from the settings. Its streams are UNIX socket
     * servers: rover (main link), base (NTRIP corrections), corrections (AUX link: L6 for CLAS,
     * else RTCM3), then two outputs read back as solutions and CLAS status.
     */
    private synchronized void startPpp() {
        if (pppRoverSocket != null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        RtkApplication app = RtkApplication.getInstance();
        int mode = prefs.getInt(Constants.PREFS_PPP_PMODE, Constants.DEFAULT_PPP_PMODE);
        NewRtkServer server = NewRtkServer.getInstance();
        server.setPrcOpt(PrcOptFactory.create(prefs, mode));
        int traceLevel = prefs.getInt(Constants.PREFS_PPP_TRACE_LEVEL, 1);
        if (traceLevel > 0) {
            server.traceOpen(app.getLogfilepath());
            server.traceLevel(traceLevel);
        }
        // stream types of rover, base, corrections, then their formats
        int[] rcvOpt = {Constants.STR_UNIXSVR, Constants.STR_UNIXSVR, Constants.STR_UNIXSVR,
                Constants.STRFMT_RTCM3, Constants.STRFMT_RTCM3,
                mode == Constants.PPP_MODE_CLAS ? Constants.STRFMT_L6E : Constants.STRFMT_RTCM3};
        String[] sockets = {Constants.INPSTR1_SOCKET_NAME, Constants.INPSTR2_SOCKET_NAME,
                Constants.INPSTR3_SOCKET_NAME, Constants.OUTSTR1_SOCKET_NAME,
                Constants.OUTSTR2_SOCKET_NAME};
        String[] paths = new String[sockets.length + 1];
        for (int i = 0; i < sockets.length; i++) {
            paths[i] = app.getUnixSocketPath(sockets[i]);
        }
        paths[sockets.length] = app.getNavfilepath();
        if (!server.start(app.getAntfile(), rcvOpt, paths)) {
            AppLogger.e(TAG, "PPP engine failed to start");
            server.traceClose();
            return;
        }
        pppSolutionSocket = startPppSocket(paths[3],
                text -> feed(listener -> listener.onPppSolution(text)));
        pppStatusSocket = startPppSocket(paths[4],
                text -> feed(listener -> listener.onClasStatus(text)));
        pppBaseSocket = startPppSocket(paths[1], null);
        pppCorrSocket = startPppSocket(paths[2], null);
        pppRoverSocket = startPppSocket(paths[0], null);
        AppLogger.i(TAG, "PPP started, mode " + mode);
    }

    /** lines, when given, receives each text line the engine writes to the socket. */
    private UnixSocketManager startPppSocket(String path, @Nullable Consumer<String> lines) {
        StringBuilder pending = new StringBuilder();
        UnixSocketManager socket = new UnixSocketManager(path,
                new UnixSocketManager.UnixSocketCallback() {
            @Override
            public void onDataReceived(byte[] data) {
                if (lines == null) {
                    return;
                }
                pending.append(new String(data, StandardCharsets.US_ASCII));
                int end;
                while ((end = pending.indexOf("\n")) >= 0) {
                    String line = pending.substring(0, end).trim();
                    pending.delete(0, end + 1);
                    if (!line.isEmpty()) {
                        lines.accept(line);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        });
        socket.start();
        return socket;
    }

    private synchronized void stopPpp() {
        UnixSocketManager rover = pppRoverSocket;
        if (rover == null) {
            return;
        }
        pppRoverSocket = null;
        for (UnixSocketManager socket : new UnixSocketManager[]{rover, pppBaseSocket, pppCorrSocket,
                pppSolutionSocket, pppStatusSocket}) {
            socket.stop();
        }
        pppBaseSocket = null;
        pppCorrSocket = null;
        pppSolutionSocket = null;
        pppStatusSocket = null;
        NewRtkServer server = NewRtkServer.getInstance();
        server.stop();
        server.traceClose();
        AppLogger.i(TAG, "PPP stopped");
    }

    public boolean isPppActive() {
        return pppRoverSocket != null;
    }

    // ---- firmware ----

    public boolean isFirmwareUpdateRunning() {
        return firmwareRx != null;
    }

    /** Polls MON-VERSION; the answer's NUL-separated strings come back one per line. */
    public void readFirmwareVersion(FirmwareVersionReadCallback callback) {
        if (!isConnected()) {
            mainHandler.post(() -> callback.onFailed("device not connected"));
            return;
        }
        pollAls(ALS.pollVersionInfo(), new int[]{0x0A04}, COMMAND_TIMEOUT_MS, new PollCallback() {
            @Override
            public void onPollResponse(int groupId, int subId, byte[] payload) {
                callback.onSuccess(new String(payload, StandardCharsets.US_ASCII)
                        .replaceAll("\u0000+", "\n").trim());
            }

            @Override
            public void onPollTimeout(int groupId, int subId) {
                callback.onFailed("no answer");
            }
        });
    }

    /**
     * Switches the receiver to its update mode and sends the file by YModem (1K blocks, CRC) on
     * a worker thread. Callbacks come on the main thread.
     */
    public void startFirmwareUpdate(Uri firmwareUri, String firmwareName,
            FirmwareUpdateCallback callback) {
        BlockingQueue<Byte> rx = new LinkedBlockingQueue<>();
        synchronized (this) {
            if (firmwareRx != null || !isConnected()) {
                mainHandler.post(() -> callback.onFailed(firmwareRx != null
                        ? "update already running" : "device not connected"));
                return;
            }
            firmwareRx = rx;
        }
        new Thread(() -> {
            String error = null;
            try {
                sendFirmware(firmwareUri, firmwareName, rx, callback);
            } catch (Exception e) {
                AppLogger.e(TAG, "Firmware update failed", e);
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            firmwareRx = null;
            String reason = error;
            mainHandler.post(() -> {
                if (reason == null) {
                    callback.onCompleted();
                } else {
                    callback.onFailed(reason);
                }
            });
        }, "FirmwareUpdate").start();
    }

    private void sendFirmware(Uri uri, String name, BlockingQueue<Byte> rx,
            FirmwareUpdateCallback callback) throws IOException, InterruptedException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
        }
        byte[] file = buffer.toByteArray();
        mainHandler.post(() -> callback.onStatus("Entering update mode..."));
        write(ALS.enterFirmwareUpdateMode());
        // The update mode asks for the file with 'C'; until then the receiver may still stream,
        // so only a 'C' followed by a pause counts.
        long deadline = System.currentTimeMillis() + FIRMWARE_REPLY_TIMEOUT_MS;
        Byte b;
        do {
            b = pollFirmwareByte(rx, deadline);
            if (b == null) {
                throw new IOException("receiver did not enter update mode");
            }
        } while (b != YModemProtocol.C || rx.poll(200L, TimeUnit.MILLISECONDS) != null);
        mainHandler.post(() -> callback.onStatus(
                "Sending " + name + " (" + file.length + " bytes)"));
        sendYModemFrame(YModemProtocol.buildFileInfoFrame(name, file.length), rx);
        awaitYModemByte(rx, YModemProtocol.C);
        int packets = YModemProtocol.calculateDataPacketCount(file.length);
        for (int i = 0; i < packets; i++) {
            sendYModemFrame(YModemProtocol.buildDataFrame((i + 1) & 0xFF, file,
                    i * YModemProtocol.DATA_PAYLOAD_SIZE).frame, rx);
            int percent = (i + 1) * 100 / packets;
            mainHandler.post(() -> callback.onProgress(percent));
        }
        sendYModemFrame(YModemProtocol.buildEotFrame(), rx);
        awaitYModemByte(rx, YModemProtocol.C);
        sendYModemFrame(YModemProtocol.buildFinalEmptyFrame(), rx);
        mainHandler.post(() -> callback.onStatus("Transfer complete"));
    }

    /** Sends frame until the receiver ACKs it; NAK or silence sends it again, CAN aborts. */
    private void sendYModemFrame(byte[] frame, BlockingQueue<Byte> rx)
            throws IOException, InterruptedException {
        for (int attempt = 0; attempt < FIRMWARE_FRAME_RETRIES; attempt++) {
            write(frame);
            long deadline = System.currentTimeMillis() + FIRMWARE_REPLY_TIMEOUT_MS;
            Byte b;
            while ((b = pollFirmwareByte(rx, deadline)) != null) {
                if (b == YModemProtocol.ACK) {
                    return;
                }
                if (b == YModemProtocol.CAN) {
                    throw new IOException("cancelled by receiver");
                }
                if (b == YModemProtocol.NAK) {
                    break;
                }
            }
        }
        throw new IOException("no ACK from receiver");
    }

    private static void awaitYModemByte(BlockingQueue<Byte> rx, byte expected)
            throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + FIRMWARE_REPLY_TIMEOUT_MS;
        Byte b;
        while ((b = pollFirmwareByte(rx, deadline)) != null) {
            if (b == expected) {
                return;
            }
        }
        throw new IOException(String.format(Locale.US, "no 0x%02X from receiver", expected));
    }

    /** The next byte from the receiver, or null once deadline has passed. */
    @Nullable
    private static Byte pollFirmwareByte(BlockingQueue<Byte> rx, long deadline)
            throws InterruptedException {
        long left = deadline - System.currentTimeMillis();
        return left > 0 ? rx.poll(left, TimeUnit.MILLISECONDS) : null;
    }

    // ---- NTRIP client and server ----

    private final NtripConnectManager.NtripCallback ntripClientCallback =
            new NtripConnectManager.NtripCallback() {
        @Override
        public void onConnect() {
            postToAttached(SerialListener::onNtripConnect);
        }

        @Override
        public void onDisconnect() {
            postToAttached(SerialListener::onNtripDisconnect);
        }

        @Override
        public void onError(Exception e) {
            postToAttached(listener -> listener.onNtripError(e));
        }

        /** Corrections go to the receiver, and to the PPP engine's base stream while it runs. */
        @Override
        public void onDataReceived(byte[] data) {
            if (firmwareRx == null) {
                try {
                    write(data);
                } catch (IOException e) {
                    AppLogger.w(TAG, "Corrections not written: " + e.getMessage());
                }
            }
            UnixSocketManager base = pppBaseSocket;
            if (base != null) {
                base.write(data);
            }
        }
    };

    private final NtripServerManager.ServerCallback ntripServerCallback =
            new NtripServerManager.ServerCallback() {
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }

        /** The manager's own broadcasts end before its last failure; this one reports it. */
        @Override
        public void onError(Exception e) {
            broadcastState(Constants.ACTION_NTRIP_SERVER_STATE, "Error: " + e.getMessage());
        }

        @Override
        public void onStatusUpdate(long txCount, long rxCount) {
        }

        @Override
        public void onStatusBroadcast(boolean connected, String connectionInfo) {
        }

        @Override
        public void onReconnecting(int currentAttempt, int maxAttempts) {
            AppLogger.i(TAG, "NTRIP server reconnecting " + currentAttempt + "/" + maxAttempts);
        }
    };

    /** A not-connected NTRIP_STATE or NTRIP_SERVER_STATE broadcast carrying info. */
    private void broadcastState(String action, String info) {
        Intent intent = new Intent(action);
        intent.putExtra(Constants.EXTRA_NTRIP_STATE, false);
        intent.putExtra(Constants.EXTRA_NTRIP_CONN_INFO, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isNtripClientConnected() {
        return ntripClient.isConnected();
    }

    @Nullable
    public NtripConnectManager.NtripConfig getNtripClientConfig() {
        return ntripClient.getConfig();
    }

    public long getNtripClientRxCount() {
        return ntripClient.getRxCount();
    }

    public long getNtripClientTxCount() {
        return ntripClient.getTxCount();
    }

    public boolean isNtripServerConnected() {
        return ntripServerManager.isConnected();
    }

    @Nullable
    public NtripServerManager.ServerConfig getNtripServerConfig() {
        return ntripServerManager.getConfig();
    }

    public long getNtripServerRxCount() {
        return ntripServerManager.getRxCount();
    }

    public long getNtripServerTxCount() {
        return ntripServerManager.getTxCount();
    }

    // ---- TCP server ----

    /**
     * Listens on port (all interfaces). Every client gets the receiver's bytes, and what a client
     * sends goes to the receiver. A start on another port restarts the server.
     */
    private synchronized void startTcpServer(int port) {
        ServerSocket current = tcpServerSocket;
        if (current != null && current.getLocalPort() == port) {
            broadcastTcpServerState();
            return;
        }
        stopTcpServer();
        try {
            ServerSocket server = new ServerSocket(port);
            tcpServerSocket = server;
            tcpRxCount.set(0L);
            tcpTxCount.set(0L);
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        TcpServerClient client = new TcpServerClient(server.accept());
                        tcpServerClients.add(client);
                        client.start();
                        broadcastTcpServerState();
                    } catch (IOException e) {
                        break;
                    }
                }
            }, "TcpServerAccept");
            accept.setDaemon(true);
            accept.start();
            AppLogger.i(TAG, "TCP server listening on port " + port);
        } catch (IOException e) {
            AppLogger.e(TAG, "TCP server cannot listen on port " + port, e);
        }
        broadcastTcpServerState();
    }

    private synchronized void stopTcpServer() {
        ServerSocket server = tcpServerSocket;
        if (server == null) {
            return;
        }
        tcpServerSocket = null;
        try {
            server.close();
        } catch (IOException e) {
            AppLogger.w(TAG, "TCP server close failed", e);
        }
        for (TcpServerClient client : tcpServerClients) {
            client.close();
        }
        broadcastTcpServerState();
    }

    private void broadcastTcpServerState() {
        lastTcpStateBroadcast = System.currentTimeMillis();
        Intent intent = new Intent(Constants.ACTION_TCP_SERVER_STATE);
        intent.putExtra(Constants.EXTRA_TCP_SERVER_RUNNING, isTcpServerRunning());
        intent.putExtra(Constants.EXTRA_TCP_CLIENT_CONNECTED, !tcpServerClients.isEmpty());
        intent.putExtra(Constants.EXTRA_TCP_RX_COUNT, tcpRxCount.get());
        intent.putExtra(Constants.EXTRA_TCP_TX_COUNT, tcpTxCount.get());
        intent.putExtra(Constants.EXTRA_TCP_CLIENT_INFO, getTcpClientInfo());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** One client of the TCP server: a reader thread and a writer fed from a bounded queue. */
    private final class TcpServerClient {
        private final Socket socket;
        private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>(256);

        TcpServerClient(Socket socket) {
            this.socket = socket;
        }

        void start() {
            Thread reader = new Thread(this::readLoop, "TcpServerClientRx");
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(this::writeLoop, "TcpServerClientTx");
            writer.setDaemon(true);
            writer.start();
        }

        /** A client that does not keep up loses data rather than holding up the link. */
        void send(byte[] data) {
            outgoing.offer(data);
        }

        private void readLoop() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    tcpRxCount.addAndGet(n);
                    if (firmwareRx != null) {
                        continue;
                    }
                    try {
                        write(Arrays.copyOf(buffer, n));
                    } catch (IOException e) {
                        AppLogger.w(TAG, "TCP client data not written: " + e.getMessage());
                    }
                }
            } catch (IOException ignored) {
            }
            close();
        }

        private void writeLoop() {
            try {
                OutputStream out = socket.getOutputStream();
                while (!socket.isClosed()) {
                    byte[] data = outgoing.poll(1, TimeUnit.SECONDS);
                    if (data == null) {
                        continue;
                    }
                    out.write(data);
                    tcpTxCount.addAndGet(data.length);
                    if (System.currentTimeMillis() - lastTcpStateBroadcast
                            >= STATE_BROADCAST_INTERVAL_MS) {
                        broadcastTcpServerState();
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (tcpServerClients.remove(this)) {
                broadcastTcpServerState();
            }
        }
    }

    public boolean isTcpServerRunning() {
        return tcpServerSocket != null;
    }

    public long getTcpRxCount() {
        return tcpRxCount.get();
    }

    public long getTcpTxCount() {
        return tcpTxCount.get();
    }

    /** Remote addresses of the connected clients ("/host:port", comma-separated), or "". */
    public String getTcpClientInfo() {
        StringBuilder info = new StringBuilder();
        for (TcpServerClient client : tcpServerClients) {
            if (info.length() > 0) {
                info.append(", ");
            }
            info.append(client.socket.getRemoteSocketAddress());
        }
        return info.toString();
    }
}
