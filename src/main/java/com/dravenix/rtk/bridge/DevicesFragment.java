/*
 * Lists GNSS receiver endpoints for four link types (USB serial ports, BLE peripherals, saved TCP
 * profiles and the phone's own GNSS), lets the user pick and preconfigure one, and hands a
 * transport built by DeviceTransportFactory to the bound SerialService. The fragment starts and
 * binds the service on attach. It learns connection changes through a listener that reposts onto
 * the main thread into updateConnectionState, which clears the attempt flags and redraws the
 * buttons, lists and summary. A connect runs beginConnectAttempt, then a link-specific path, and
 * ends through the service callback, or through finishConnectAttempt on failure or timeout.
 * Selections, profiles, BLE names and per-device settings are kept in default SharedPreferences
 * and helper stores.
 */
package com.dravenix.rtk.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.transport.BleSerialTransport;
import com.dravenix.rtk.bridge.transport.DummyTransport;
import com.dravenix.rtk.bridge.transport.TcpClientTransport;
import com.dravenix.rtk.bridge.transport.UsbSerialTransport;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * The built-in ListFragment list shows USB ports, TCP profiles or the internal GNSS entry through
 * listAdapter. BLE scan results go to the separate bleListView instead. updateListVisibility
 * decides which of the two is visible from currentLinkSelection, so both lists stay alive while
 * the user switches link types.
 */
public class DevicesFragment extends ListFragment {

    private static final String TAG = "DevicesFragment";
    /**
     * The two request codes tell onRequestPermissionsResult which flow to resume: a BLE scan or an
     * internal GNSS connect. Their values only need to differ from each other.
     */
    private static final int REQUEST_BLE_PERMISSIONS = 177;
    private static final int REQUEST_INTERNAL_GNSS_PERMISSION = 178;
    /**
     * startBleScan posts bleStopRunnable with this delay, so a scan ends by itself after 10 s
     * unless stopBleScan runs earlier from onPause or connectBle.
     */
    private static final long BLE_SCAN_PERIOD_MS = 10_000L;
    /**
     * The short prefix filters scan results when the "filter_ble_name" preference is on. The
     * longer DEFAULT_BLE_NAME_PREFIX gates auto-selection and the long-press info menu, so a
     * device can pass the scan filter and still be neither auto-selected nor offered the menu.
     */
    private static final String BLE_SCAN_NAME_PREFIX = "NANO_";
    private static final String DEFAULT_BLE_NAME_PREFIX = "NANO_RTK";
    private static final int DEFAULT_TCP_PORT = 2101;
    /**
     * An AUX port is opened at this fixed rate whatever baud rate the MAIN port uses; see
     * createAuxUsbTransportIfAvailable and createMa10pAuxTransportIfMatched.
     */
    private static final int AUX_BAUD_RATE = 115200;
    /**
     * Both values are positions in the ble_base_position_modes spinner array, which the BLE and
     * USB dialogs share. Reordering that array would swap survey-in and fixed-position handling in
     * both dialogs.
     */
    private static final int BASE_POSITION_MODE_SURVEY_IN = 0;
    private static final int BASE_POSITION_MODE_FIXED_LLA = 1;

    /**
     * Null until onServiceConnected delivers the binder, and set back to null by
     * onServiceDisconnected and onDetach, so code that uses it first checks for null.
     */
    private SerialService service;

    /**
     * Rebuilt by refresh(). A probed device adds one entry per visible port, and a device no
     * prober recognises adds a single port-0 placeholder labelled "<no driver>" that
     * selectUsbEndpoint refuses.
     */
    private final ArrayList<UsbDeviceEndpoint> usbEndpoints = new ArrayList<>();
    /**
     * Backing list of listAdapter. Its content depends on the link type: TCP profiles, the single
     * internal GNSS entry, or USB endpoints. rebuildMainDeviceItems clears and refills it.
     */
    private final ArrayList<DeviceItem> mainDeviceItems = new ArrayList<>();
    private DeviceItemAdapter listAdapter;
    private TcpProfileStore tcpProfileStore;
    private BleDeviceConfigStore bleDeviceConfigStore;
    private QgisProjectSessionManager qgisProjectSessionManager;
    private MapHeightManager mapHeightManager;
    private RawLoggingPreferenceStore rawLoggingPreferenceStore;
    private UsbDeviceBaudRateStore usbBaudRateStore;
    private UsbDeviceInitialConfigStore usbInitialConfigStore;
    private TextView selectedInfoText;
    private Button connectButton;
    private View devicePropertiesButton;
    private TextView dataRateText;
    private View rootView;
    private View bleConnectingOverlay;
    private LinearLayout bleConnectingOverlayCard;

    /**
     * Overwritten in onCreate from the "baud_rate" preference. It is passed to
     * DeviceTransportFactory for BLE, TCP and internal links, while USB ports use
     * getEffectiveUsbBaudRate, which can apply a per-device override.
     */
    private int baudRate = 19200;
    private boolean forwardOnly = false;
    private UsbDeviceEndpoint selectedUsbEndpoint = null;

    /**
     * The value is both a link type constant and a spinner position: onItemSelected assigns the
     * position directly and setSelection is called with the constant, so the order of
     * link_transport_options must match the LINK_TYPE_ values.
     */
    private int currentLinkSelection = Constants.LINK_TYPE_USB;
    private AppCompatSpinner linkSelectorSpinner;
    private ImageView linkRefreshView;

    /**
     * Scan-ordered device list. rebuildBleDeviceItems builds rows in this order and
     * updateBleListSelection checks the row at the same index, so both rely on it.
     */
    private final ArrayList<BluetoothDevice> bleDevices = new ArrayList<>();
    /**
     * Addresses seen during the current scan. A device restored by restoreLastConnectedBleDevice
     * is in bleDevices without a scan, so it is absent here and onLongPress offers it no menu.
     */
    private final java.util.Set<String> scannedBleAddresses = new java.util.HashSet<>();
    /**
     * Address-to-name cache. It survives startBleScan's clearing, so a device whose getName()
     * later returns null or throws still shows the name seen earlier.
     */
    private final Map<String, String> bleNameCache = new HashMap<>();
    private ListView bleListView;
    private TextView mainListEmptyView;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private final ArrayList<DeviceItem> bleDeviceItems = new ArrayList<>();
    private DeviceItemAdapter bleListAdapter;
    private BluetoothDevice selectedBleDevice = null;
    /**
     * Mirror the "selected_ble_address" and "selected_ble_name" preferences.
     * lastConnectedBleAddress changes only when updateConnectionState sees a connected BLE link,
     * and it drives the "last connected" label.
     */
    private String savedBleAddress;
    private String savedBleName;
    private String lastConnectedBleAddress;
    private final Handler bleHandler = new Handler();
    private boolean bleScanning = false;
    /**
     * Makes restoreLastConnectedBleDevice run once per fragment instance. It is set even when the
     * first call returns early, so a later onCreateView does not replace scan results with the
     * saved device.
     */
    private boolean lastConnectedBleApplied = false;
    /**
     * Set by the refresh button from the "auto_select_ble" preference and cleared by stopBleScan,
     * so an auto-select request lasts for one scan.
     */
    private boolean autoSelectNanoBleOnNextScan = false;
    /**
     * connectInProgress covers an attempt on any link and locks the device list.
     * bleConnectInProgress marks the attempt as BLE. While both are set,
     * ignoreNextBleDisconnectedCallback makes updateConnectionState skip the first "disconnected"
     * report instead of ending the attempt; the BLE timeout or a later callback ends it.
     */
    private boolean connectInProgress = false;
    private boolean bleConnectInProgress = false;
    private boolean ignoreNextBleDisconnectedCallback = false;
    private final ArrayList<TcpDeviceEndpoint> tcpProfiles = new ArrayList<>();
    private TcpDeviceEndpoint selectedTcpProfile;
    /**
     * One shared instance serves as the list row, the summary name and the endpoint passed to
     * DeviceTransportFactory for the phone's GNSS.
     */
    private final InternalGnssEndpoint internalGnssEndpoint = new InternalGnssEndpoint();

    private final Runnable bleStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopBleScan();
        }
    };

    /**
     * Fires after getBleConnectTimeoutMs. It re-checks the state because it may run after the link
     * came up, the attempt was finished, or the user switched away from BLE. Only a BLE attempt
     * still pending and unconnected is abandoned, by disconnecting the service and resetting the
     * attempt UI.
     */
    private final Runnable bleConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            boolean connected = service != null && service.isConnected();
            if (!bleConnectInProgress || !connectInProgress || connected
                    || currentLinkSelection != Constants.LINK_TYPE_BLE) {
                return;
            }
            AppLogger.w(TAG, "BLE connection timed out after " + getBleConnectTimeoutMs()
                    + " ms");
            if (service != null) {
                service.disconnect();
            }
            finishConnectAttempt(false);
            Toast.makeText(getActivity(), "BLE connection timeout", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Fires 5 s after a USB, TCP, internal or debug attempt starts. The same guards as the BLE
     * timeout apply, with the link check inverted so the two timeouts never act on the same
     * attempt. It disconnects the service before resetting the UI so a half-opened transport is
     * dropped.
     */
    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            boolean connected = service != null && service.isConnected();
            if (!connectInProgress || connected
                    || currentLinkSelection == Constants.LINK_TYPE_BLE) {
                return;
            }
            AppLogger.w(TAG, "Connection timed out for linkType=" + currentLinkSelection);
            if (service != null) {
                service.disconnect();
            }
            finishConnectAttempt(false);
            Toast.makeText(
                    getActivity(),
                    R.string.device_connect_timeout,
                    Toast.LENGTH_SHORT
            ).show();
        }
    };
    private boolean serviceBound = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler dataRateHandler = new Handler(Looper.getMainLooper());
    private long lastRxBytes = 0;
    private long lastRateTimestamp = 0;
    /**
     * Reposts itself every second while the service is connected and shows the receive rate as
     * bytes delta × 1000 / elapsed ms. For example, 4800 new bytes over 1200 ms gives 4000 B/s.
     * Once disconnected it stops rescheduling and shows "0 B/s".
     */
    private final Runnable dataRateRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null && service.isConnected()) {
                long currentRxBytes = service.getRxBytes();
                long currentTime = SystemClock.elapsedRealtime();
                
                // A zero timestamp means no baseline sample exists yet. startDataRateUpdates seeds
                // one, so normally the first tick already yields a rate. The elapsed-time check
                // avoids division by zero.
                if (lastRateTimestamp > 0 && currentTime > lastRateTimestamp) {
                    long bytesDelta = currentRxBytes - lastRxBytes;
                    long timeDeltaMs = currentTime - lastRateTimestamp;
                    double rateBps = (bytesDelta * 1000.0) / timeDeltaMs;
                    // A drop in the byte counter would give a negative rate, so it is shown as 0.
                    if (rateBps < 0) rateBps = 0;
                    
                    if (dataRateText != null) {
                        dataRateText.setText(String.format(Locale.US, "%.0f B/s", rateBps));
                    }
                }
                
                lastRxBytes = currentRxBytes;
                lastRateTimestamp = currentTime;
                dataRateHandler.postDelayed(this, 1000);
            } else {
                if (dataRateText != null) {
                    dataRateText.setText("0 B/s");
                }
            }
        }
    };

    /**
     * The service may invoke the listener off the main thread; updateConnectionState touches
     * views, so the call is reposted onto mainHandler.
     */
    private final SerialService.ConnectionStateListener connectionStateListener = (connected, connectionInfo) ->
            mainHandler.post(() -> updateConnectionState(connected, connectionInfo));

    /**
     * The service is started as well as bound, so it may already hold a live connection when the
     * binder arrives. refreshConnectionState syncs the UI right away instead of waiting for the
     * next state change.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SerialService.SerialBinder) binder).getService();
            service.addConnectionStateListener(connectionStateListener);
            refreshConnectionState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (service != null) {
                service.removeConnectionStateListener(connectionStateListener);
            }
            service = null;
            updateConnectionState(false, null);
        }
    };

    /**
     * Together with pendingUsbDevice and pendingUsbPreconfigureEndpoint, this describes the one
     * outstanding USB permission request. The grant receiver, the detach handler and
     * permissionTimeout all reset the three fields together.
     */
    private UsbPermissionPurpose pendingUsbPermissionPurpose = UsbPermissionPurpose.NONE;
    private final Handler permissionHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs when no grant broadcast arrived within the delay chosen in requestUsbPermission. The
     * user is told the request timed out. Only a CONNECT request has an in-progress UI to unwind;
     * a PRECONFIGURE request simply leaves no dialog open.
     */
    private final Runnable permissionTimeout = () -> {
        Toast.makeText(getActivity(), R.string.usb_permission_timeout, Toast.LENGTH_SHORT).show();
        boolean wasConnectAttempt = pendingUsbPermissionPurpose == UsbPermissionPurpose.CONNECT;
        pendingUsbDevice = null;
        pendingUsbPreconfigureEndpoint = null;
        pendingUsbPermissionPurpose = UsbPermissionPurpose.NONE;
        if (wasConnectAttempt) {
            finishConnectAttempt(false);
        }
    };

    private android.hardware.usb.UsbDevice pendingUsbDevice;
    private UsbDeviceEndpoint pendingUsbPreconfigureEndpoint;
    /**
     * Handles two broadcasts: the package-local USB grant sent through the PendingIntent from
     * requestUsbPermission, and USB detach. It is registered in onStart and unregistered in
     * onStop.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravenix.rtk.bridge.GRANT_USB".equals(action)) {
                android.hardware.usb.UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                
                // Grants for devices other than the pending one are ignored, so a late broadcast
                // from an earlier request cannot open a dialog or a port.
                if (usbDevice != null && usbDevice.equals(pendingUsbDevice)) {
                    permissionHandler.removeCallbacks(permissionTimeout);
                    // The purpose and endpoint are copied and the pending fields cleared before
                    // acting, so the dialog or connect started below begins from a clean state.
                    UsbPermissionPurpose purpose = pendingUsbPermissionPurpose;
                    UsbDeviceEndpoint pendingEndpoint = pendingUsbPreconfigureEndpoint;
                    pendingUsbDevice = null;
                    pendingUsbPreconfigureEndpoint = null;
                    pendingUsbPermissionPurpose = UsbPermissionPurpose.NONE;
                    
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    // The manager is asked again, so the connect or dialog proceeds only when the
                    // system agrees the permission is held, not just because the extra says so.
                    if (granted && usbManager != null && usbManager.hasPermission(usbDevice)) {
                        if (purpose == UsbPermissionPurpose.PRECONFIGURE && pendingEndpoint != null && isAdded()) {
                            showDevicePreconfigureDialog(pendingEndpoint);
                        } else if (purpose == UsbPermissionPurpose.CONNECT) {
                            openUsbDevice(usbDevice);
                        }
                    } else {
                        if (purpose == UsbPermissionPurpose.CONNECT) {
                            finishConnectAttempt(false);
                        }
                        Toast.makeText(getActivity(), R.string.usb_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                android.hardware.usb.UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null && usbDevice.equals(pendingUsbDevice)) {
                    permissionHandler.removeCallbacks(permissionTimeout);
                    boolean wasConnectAttempt = pendingUsbPermissionPurpose == UsbPermissionPurpose.CONNECT;
                    pendingUsbDevice = null;
                    pendingUsbPreconfigureEndpoint = null;
                    pendingUsbPermissionPurpose = UsbPermissionPurpose.NONE;
                    if (wasConnectAttempt) {
                        finishConnectAttempt(false);
                    }
                }
                if (usbDevice != null && service != null && service.isConnected()) {
                    SerialService.ConnectionInfo info = service.getConnectionInfo();
                    if (info != null && info.linkType == Constants.LINK_TYPE_USB
                            && (selectedUsbEndpoint == null || usbDevice.equals(selectedUsbEndpoint.getUsbDevice()))) {
                        service.disconnect();
                    }
                }
            }
        }
    };

    /**
     * Drops results without an address or name, or rejected by matchesBleScanFilter, and ignores
     * repeat advertisements by address. A new device is recorded with its name, becomes the
     * selection if its address matches the saved one, may be auto-selected, and then the list,
     * checked row and summary are redrawn.
     */
    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null || device.getAddress() == null) {
                return;
            }
            String name = device.getName();
            if (name == null || name.trim().isEmpty()) {
                return;
            }
            if (!matchesBleScanFilter(name)) {
                return;
            }
            // Linear search by address; devices arrive one result at a time and the list holds at
            // most one entry per address.
            for (BluetoothDevice existing : bleDevices) {
                if (existing.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            bleDevices.add(device);
            scannedBleAddresses.add(device.getAddress());
            bleNameCache.put(device.getAddress(), name);
            if (savedBleAddress != null && savedBleAddress.equals(device.getAddress())) {
                selectedBleDevice = device;
            }
            if (autoSelectNanoBleOnNextScan) {
                selectPreferredBleDeviceIfNeeded();
            }
            rebuildBleDeviceItems();
            updateBleListSelection();
            updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
        }
    };

    /**
     * Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the persisted settings and creates the stores before the view exists; the adapter
        // built at the end is attached to the list later, in onActivityCreated.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requireActivity().setTitle(R.string.title_devices);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        baudRate = prefs.getInt("baud_rate", UsbDeviceBaudRateStore.DEFAULT_SYSTEM_BAUD_RATE);
        forwardOnly = prefs.getBoolean("forward_only", false);
        currentLinkSelection = prefs.getInt(
                "link_type",
                Constants.LINK_TYPE_USB
        );
        // A stored link type outside USB..INTERNAL would be an invalid spinner index, so it falls
        // back to USB.
        if (currentLinkSelection < Constants.LINK_TYPE_USB
                || currentLinkSelection > Constants.LINK_TYPE_INTERNAL) {
            currentLinkSelection = Constants.LINK_TYPE_USB;
        }
        tcpProfileStore = new TcpProfileStore(prefs);
        bleDeviceConfigStore = new BleDeviceConfigStore(prefs);
        qgisProjectSessionManager = new QgisProjectSessionManager(requireContext());
        mapHeightManager = new MapHeightManager(requireContext());
        rawLoggingPreferenceStore = new RawLoggingPreferenceStore(requireContext());
        usbBaudRateStore = new UsbDeviceBaudRateStore(prefs);
        usbInitialConfigStore = new UsbDeviceInitialConfigStore(prefs);
        tcpProfiles.addAll(tcpProfileStore.loadProfiles());
        // When the stored profile id no longer matches a profile, the first profile becomes the
        // selection and is written back, so the store and the UI agree from the start.
        selectedTcpProfile = findTcpProfile(tcpProfileStore.getSelectedProfileId());
        if (selectedTcpProfile == null && !tcpProfiles.isEmpty()) {
            selectedTcpProfile = tcpProfiles.get(0);
            tcpProfileStore.saveSelectedProfile(selectedTcpProfile);
        }
        savedBleAddress = prefs.getString("selected_ble_address", null);
        savedBleName = prefs.getString("selected_ble_name", null);
        // With no recorded last connection, the saved selection doubles as the "last connected"
        // BLE device.
        lastConnectedBleAddress = prefs.getString("last_connected_ble_address", savedBleAddress);
        if (savedBleAddress != null && savedBleName != null && !savedBleName.trim().isEmpty()) {
            bleNameCache.put(savedBleAddress, savedBleName);
        }
        listAdapter = new DeviceItemAdapter(
                requireActivity(),
                mainDeviceItems,
                createDeviceActionListener()
        );
        rebuildMainDeviceItems();
    }

    // Called when the fragment becomes attached to the activity
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Intent intent = new Intent(context, SerialService.class);
        // Start service and keep it running after Activity unbindService()
        context.startService(intent);
        // serviceBound tells onDetach to unbind; the service keeps running after unbinding because
        // it was also started.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    // Called when the fragment is no longer attached to the activity
    @Override
    public void onDetach() {
        // Pending timeouts are cancelled and the listener removed before unbinding, so the
        // long-lived service and the handlers do not call into a detached fragment.
        cancelBleConnectTimeout();
        cancelConnectTimeout();
        permissionHandler.removeCallbacks(permissionTimeout);
        if (service != null) {
            service.removeConnectionStateListener(connectionStateListener);
        }
        if (serviceBound) {
            requireActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        service = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravenix.rtk.bridge.GRANT_USB");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered for the fragment's started period only. A grant arriving while stopped is
        // missed; permissionTimeout, which onStop does not cancel, then clears the pending
        // request.
        requireActivity().registerReceiver(usbReceiver, filter);
        refreshConnectionState();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelBleConnectTimeout();
        cancelConnectTimeout();
        stopDataRateUpdates();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is tolerated here.
            requireActivity().unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the views, wires the buttons and the link spinner, creates the BLE adapter and
        // restores the last BLE device. updateLinkSelectorState runs again at the end because the
        // restore can change what the lock state shows.
        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        rootView = view;
        linkSelectorSpinner = view.findViewById(R.id.device_link_spinner);
        linkRefreshView = view.findViewById(R.id.device_link_refresh);
        bleListView = view.findViewById(R.id.ble_device_list);
        selectedInfoText = view.findViewById(R.id.selected_device_info);
        connectButton = view.findViewById(R.id.button_connect);
        devicePropertiesButton = view.findViewById(R.id.button_device_properties);
        dataRateText = view.findViewById(R.id.text_data_rate);
        bleConnectingOverlay = view.findViewById(R.id.ble_connecting_overlay);
        bleConnectingOverlayCard = view.findViewById(R.id.ble_connecting_overlay_card);
        if (connectButton != null) {
            connectButton.setOnClickListener(v -> onConnectButtonClicked());
        }
        if (devicePropertiesButton != null) {
            devicePropertiesButton.setOnClickListener(v -> showBleDevicePropertiesDialog());
        }
        if (dataRateText != null) {
            dataRateText.setText("0 B/s");
        }
        // The card is sized to 80 % of the root width and 25 % of its height. Before layout the
        // root reports zero size, so the display size is used: a 1080×2400 display gives an
        // 864×600 card.
        updateBleConnectingOverlay();
        sizeBleConnectingOverlayCard();
        BluetoothManager bluetoothManager =
                (BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }
        if (linkSelectorSpinner != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    requireContext(),
                    R.array.link_transport_options,
                    R.layout.device_link_spinner_item
            );
            adapter.setDropDownViewResource(R.layout.device_link_spinner_dropdown_item);
            linkSelectorSpinner.setAdapter(adapter);
            // Selecting without animation before attaching the listener restores the saved link
            // type without running the selection handler at this point.
            linkSelectorSpinner.setSelection(currentLinkSelection, false);
            linkSelectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    // The spinner position is used as the link type. Changing it relocks the
                    // controls, swaps the visible list, persists the choice and rewrites the
                    // summary.
                    currentLinkSelection = position;
                    updateLinkSelectorState();
                    updateLinkRefreshVisibility(position);
                    View rootView = getView();
                    if (rootView != null) {
                        updateListVisibility();
                    }
                    saveLinkTypePreference(currentLinkSelection);
                    updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        if (linkRefreshView != null) {
            linkRefreshView.setOnClickListener(v -> refreshCurrentSelection());
            updateLinkRefreshVisibility(currentLinkSelection);
        }
        updateLinkSelectorState();
        bleListAdapter = new DeviceItemAdapter(requireContext(), bleDeviceItems, createDeviceActionListener());
        rebuildBleDeviceItems();
        if (bleListView != null) {
            bleListView.setAdapter(bleListAdapter);
            bleListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // BLE rows share selectDeviceEndpoint with the main list, so the lock check and
            // persistence are the same.
            bleListView.setOnItemClickListener((parent, itemView, position, id) -> {
                DeviceItem item = bleListAdapter.getItem(position);
                if (item != null) {
                    selectDeviceEndpoint(item.getEndpoint());
                }
            });
        }
        restoreLastConnectedBleDevice();
        updateLinkSelectorState();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Unbind from the old view and delete the reference to it...
        setListAdapter(null);

        // The list is detached and reattached to the adapter built in onCreate. The empty-view
        // text set here is replaced per link type by updateListVisibility.
        View emptyView = getListView().getEmptyView();
        if (emptyView instanceof TextView) {
            mainListEmptyView = (TextView) emptyView;
            mainListEmptyView.setTextSize(18);
            mainListEmptyView.setTextColor(getResources().getColor(R.color.text_secondary));
        }

        // ... and bind to the new adapter.
        setListAdapter(listAdapter);
        updateListVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.title_devices);
        // USB devices can be plugged in while the fragment is away, so the ports are enumerated
        // again on resume before the visibility and connection state are refreshed.
        refresh();
        updateListVisibility();
        refreshConnectionState();
    }

    /**
     * For TCP the button adds a profile; for other links it refreshes the list. It is dimmed to 35
     * % and disabled while connected or connecting. The data-rate text is hidden for the internal
     * GNSS link.
     */
    private void updateLinkRefreshVisibility(int selection) {
        if (linkRefreshView == null) {
            return;
        }
        linkRefreshView.setVisibility(View.VISIBLE);
        boolean tcpSelection = selection == Constants.LINK_TYPE_TCP;
        linkRefreshView.setImageResource(tcpSelection ? R.drawable.ic_add_mod : R.drawable.ic_refresh_mod);
        linkRefreshView.setContentDescription(getString(tcpSelection ? R.string.tcp_profile_add : R.string.refresh_devices));
        boolean enabled = !isDeviceListLocked();
        linkRefreshView.setEnabled(enabled);
        linkRefreshView.setClickable(enabled);
        linkRefreshView.setAlpha(enabled ? 1f : 0.35f);
        if (dataRateText != null) {
            dataRateText.setVisibility(selection == Constants.LINK_TYPE_INTERNAL
                    ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Locks the link spinner, both adapters' row actions and both lists while a link is up or an
     * attempt runs. The main list stays enabled while a USB link is connected, so its rows still
     * receive touches, while selectDeviceEndpoint still refuses changes while locked.
     */
    private void updateLinkSelectorState() {
        if (linkSelectorSpinner == null) {
            return;
        }
        boolean locked = isDeviceListLocked();
        linkSelectorSpinner.setEnabled(!locked);
        linkSelectorSpinner.setClickable(!locked);
        linkSelectorSpinner.setAlpha(locked ? 0.5f : 1f);
        if (listAdapter != null) {
            listAdapter.setInteractionsEnabled(!locked);
        }
        if (bleListAdapter != null) {
            bleListAdapter.setInteractionsEnabled(!locked);
        }
        // getListView throws IllegalStateException before the content view exists, for example
        // when a state callback arrives before onActivityCreated.
        try {
            boolean usbConnected = service != null && service.isConnected()
                    && currentLinkSelection == Constants.LINK_TYPE_USB;
            getListView().setEnabled(!locked || usbConnected);
        } catch (IllegalStateException ignored) {
        }
        if (bleListView != null) {
            bleListView.setEnabled(!locked);
        }
    }

    private boolean isDeviceListLocked() {
        return (service != null && service.isConnected()) || connectInProgress;
    }

    /**
     * DeviceListVisibilityPolicy decides whether the main list or the BLE list is shown. For the
     * main list, the items are rebuilt first so the empty-view text, TCP or USB, matches the
     * current content. The summary is refreshed at the end in either case.
     */
    private void updateListVisibility() {
        ListView usbListView;
        try {
            usbListView = getListView();
        } catch (IllegalStateException ignored) {
            return;
        }
        boolean deviceSelection = DeviceListVisibilityPolicy.shouldBindMainListEmptyView(currentLinkSelection);
        if (!deviceSelection) {
            if (usbListView != null) {
                usbListView.setEmptyView(null);
                usbListView.setVisibility(View.GONE);
                if (mainListEmptyView != null) {
                    mainListEmptyView.setVisibility(View.GONE);
                }
            }
            if (bleListView != null) {
                bleListView.setVisibility(View.VISIBLE);
            }
        } else {
            rebuildMainDeviceItems();
            if (usbListView != null) {
                usbListView.setVisibility(View.VISIBLE);
                if (mainListEmptyView != null) {
                    mainListEmptyView.setText(
                            currentLinkSelection == Constants.LINK_TYPE_TCP
                                    ? R.string.tcp_profiles_empty
                                    : R.string.usb_devices_empty
                    );
                    usbListView.setEmptyView(mainListEmptyView);
                    mainListEmptyView.setVisibility(mainDeviceItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
            if (bleListView != null) {
                bleListView.setVisibility(View.GONE);
            }
        }
        updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
    }

    /**
     * USB enumerates again. BLE rescans, which is refused while connected or connecting. TCP opens
     * the new-profile dialog. Internal only redraws the single entry.
     */
    private void refreshCurrentSelection() {
        if (currentLinkSelection == Constants.LINK_TYPE_USB) {
            refresh();
        } else if (currentLinkSelection == Constants.LINK_TYPE_BLE) {
            if (connectInProgress || (service != null && service.isConnected())) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            autoSelectNanoBleOnNextScan = prefs.getBoolean("auto_select_ble", true);
            startBleScan();
        } else if (currentLinkSelection == Constants.LINK_TYPE_TCP) {
            showTcpProfileDialog(null);
        } else if (currentLinkSelection == Constants.LINK_TYPE_INTERNAL) {
            rebuildMainDeviceItems();
            updateListVisibility();
        }
    }

    /**
     * Checks adapter, enabled state and permissions in that order; missing permissions start the
     * request flow, whose result handler calls back here. A fresh scan clears earlier results but
     * not bleNameCache. The null filter list receives all advertisers, and name filtering happens
     * in the callback. A call during a running scan does nothing, so the 10 s window is not
     * extended.
     */
    private void startBleScan() {
        if (bluetoothAdapter == null || bluetoothLeScanner == null) {
            Toast.makeText(getActivity(), "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(getActivity(), "Bluetooth is disabled", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasBlePermissions()) {
            requestBlePermissions();
            return;
        }
        if (!bleScanning) {
            bleDevices.clear();
            scannedBleAddresses.clear();
            rebuildBleDeviceItems();
            updateBleListSelection();
            bleHandler.postDelayed(bleStopRunnable, BLE_SCAN_PERIOD_MS);
            bleScanning = true;
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            bluetoothLeScanner.startScan(null, settings, bleScanCallback);
            Toast.makeText(getActivity(), getString(R.string.ble_scanning), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing unless a scan is running. Clearing the auto-select flag limits an auto-select
     * request to one scan, and an empty result is reported to the user.
     */
    private void stopBleScan() {
        if (bleScanning && bluetoothLeScanner != null) {
            bleHandler.removeCallbacks(bleStopRunnable);
            bluetoothLeScanner.stopScan(bleScanCallback);
            bleScanning = false;
            autoSelectNanoBleOnNextScan = false;
            if (bleDevices.isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.ble_scan_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * From Android 12 (API 31) BLE needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions need
     * fine location for scanning.
     */
    private boolean hasBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasPermission(Manifest.permission.BLUETOOTH_SCAN) && hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, a dialog explains it first and asks only
     * after "continue"; otherwise the system prompt appears directly.
     */
    private void requestBlePermissions() {
        if (shouldShowBlePermissionRationale()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.ble_permission_title)
                    .setMessage(getString(R.string.ble_permission_rationale))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.continue_label, (dialog, which) -> requestBlePermissionDirectly())
                    .show();
            return;
        }
        requestBlePermissionDirectly();
    }

    private void requestBlePermissionDirectly() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, REQUEST_BLE_PERMISSIONS);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_BLE_PERMISSIONS);
        }
    }

    private boolean shouldShowBlePermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                    || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * A denied permission for which the system no longer wants a rationale is treated as
     * permanently denied, which is when the settings shortcut is offered. It reads only the arrays
     * passed in, stopping at the shorter one, so the internal GNSS flow reuses it.
     */
    private boolean hasPermanentlyDeniedBlePermissions(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(permissions[i])) {
                return true;
            }
        }
        return false;
    }

    private void showBlePermissionSettingsDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ble_permission_title)
                .setMessage(R.string.ble_permission_settings_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
                    startActivity(intent);
                })
                .show();
    }

    /**
     * The live permission state is checked rather than grantResults. A granted BLE request resumes
     * with a scan, including when the request started from connectBle, and a granted location
     * request resumes the internal GNSS connect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLE_PERMISSIONS) {
            if (hasBlePermissions()) {
                startBleScan();
            } else {
                Toast.makeText(getActivity(), R.string.ble_permission_denied, Toast.LENGTH_SHORT).show();
                if (hasPermanentlyDeniedBlePermissions(permissions, grantResults)) {
                    showBlePermissionSettingsDialog();
                }
            }
        } else if (requestCode == REQUEST_INTERNAL_GNSS_PERMISSION) {
            if (hasInternalGnssPermission()) {
                connectInternalGnss();
            } else {
                Toast.makeText(getActivity(), R.string.internal_gnss_permission_denied, Toast.LENGTH_SHORT).show();
                if (hasPermanentlyDeniedBlePermissions(permissions, grantResults)) {
                    showInternalGnssPermissionSettingsDialog();
                }
            }
        }
    }

    /**
     * Each attached device is tried with the default prober first and then with CustomProber. A
     * recognised device adds one endpoint per visible port, labelled by getUsbPortLabel. An
     * unrecognised one adds a placeholder without a driver. The selection is then restored before
     * the list and summary are rebuilt.
     */
    void refresh() {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        UsbSerialProber usbDefaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber usbCustomProber = CustomProber.getCustomProber();
        usbEndpoints.clear();
        AppLogger.d(TAG, "Refreshing device list");
        for (final UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = usbDefaultProber.probeDevice(device);
            if (driver == null) {
                driver = usbCustomProber.probeDevice(device);
            }
            if (driver != null) {
                int visiblePortCount = getVisibleUsbPortCount(device, driver);
                for (int port = 0; port < visiblePortCount; port++) {
                    usbEndpoints.add(new UsbDeviceEndpoint(device, port, driver, getUsbPortLabel(device, port, driver)));
                }
            } else {
                usbEndpoints.add(new UsbDeviceEndpoint(device, 0, null, "<no driver>"));
            }
        }
        restoreSelectedState();
        rebuildMainDeviceItems();
        updateListVisibility();
        updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending BLE timeout and a running scan are stopped when the fragment leaves the
        // foreground.
        cancelBleConnectTimeout();
        stopBleScan();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        DeviceItem item = listAdapter.getItem(position);
        if (item == null) {
            return;
        }
        selectDeviceEndpoint(item.getEndpoint());
    }

    @SuppressLint("MissingPermission")
    private void selectDeviceEndpoint(DeviceEndpoint endpoint) {
        if (isDeviceListLocked()) {
            return;
        }
        if (endpoint instanceof UsbDeviceEndpoint) {
            selectUsbEndpoint((UsbDeviceEndpoint) endpoint);
        } else if (endpoint instanceof TcpDeviceEndpoint) {
            selectedTcpProfile = (TcpDeviceEndpoint) endpoint;
            tcpProfileStore.saveSelectedProfile(selectedTcpProfile);
        } else if (endpoint instanceof BleDeviceEndpoint) {
            selectBleEndpoint((BleDeviceEndpoint) endpoint);
        } else if (endpoint instanceof InternalGnssEndpoint) {
            saveLinkTypePreference(Constants.LINK_TYPE_INTERNAL);
        }
        rebuildMainDeviceItems();
        rebuildBleDeviceItems();
        updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
    }

    @SuppressLint("MissingPermission")
    private void selectBleEndpoint(BleDeviceEndpoint endpoint) {
        BluetoothDevice device = endpoint.getBluetoothDevice();
        String prevAddress = savedBleAddress;
        String prevName = savedBleName;
        selectedBleDevice = device;
        savedBleAddress = device.getAddress();
        String deviceName = device.getName();
        if (deviceName == null || deviceName.trim().isEmpty()) {
            deviceName = bleNameCache.get(device.getAddress());
        }
        if ((deviceName == null || deviceName.trim().isEmpty())
                && prevAddress != null && prevAddress.equals(device.getAddress()) && prevName != null) {
            deviceName = prevName;
        }
        savedBleName = deviceName;
        if (savedBleName != null && !savedBleName.trim().isEmpty()) {
            bleNameCache.put(device.getAddress(), savedBleName);
        }
        saveBleSelection(device, savedBleName);
        updateBleListSelection();
    }

    @SuppressLint("MissingPermission")
    private void selectUsbEndpoint(UsbDeviceEndpoint endpoint) {
        if (!endpoint.isConnectable()) {
            Toast.makeText(getActivity(), "no driver", Toast.LENGTH_SHORT).show();
            selectedUsbEndpoint = null;
            return;
        }
        selectedUsbEndpoint = endpoint;
        int selectedBaudRate = getEffectiveUsbBaudRate(endpoint);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putInt("selected_device_id", endpoint.getUsbDevice().getDeviceId())
                .putInt("selected_port", endpoint.getPort())
                .putInt("selected_baud", selectedBaudRate)
                .putBoolean("forward_only", forwardOnly)
                .apply();
    }

    /**
     * Matches the stored device id and port against the current endpoints. Without a match it
     * falls back to the first driver-backed endpoint, and that fallback is written back. Example:
     * endpoints [A no driver, B port 0, C port 1] with C stored restore C; with an id no longer
     * present, B is chosen and saved.
     */
    private void restoreSelectedState() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int deviceId = pref.getInt("selected_device_id", -1);
        int port = pref.getInt("selected_port", 0);

        UsbDeviceEndpoint restored = null;
        UsbDeviceEndpoint firstConnectable = null;

        // In this branch firstConnectable is collected while searching and the loop breaks on a
        // match, so the fallback is only used when no endpoint matches.
        if (deviceId != -1) {
            for (UsbDeviceEndpoint endpoint : usbEndpoints) {
                if (endpoint.getUsbDevice().getDeviceId() == deviceId && endpoint.getPort() == port) {
                    restored = endpoint;
                    break;
                }
                if (firstConnectable == null && endpoint.getDriver() != null) {
                    firstConnectable = endpoint;
                }
            }
        } else {
            for (UsbDeviceEndpoint endpoint : usbEndpoints) {
                if (endpoint.getDriver() != null) {
                    firstConnectable = endpoint;
                    break;
                }
            }
        }

        selectedUsbEndpoint = restored != null ? restored : firstConnectable;
        if (selectedUsbEndpoint != null && restored == null) {
            pref.edit()
                    .putInt("selected_device_id", selectedUsbEndpoint.getUsbDevice().getDeviceId())
                    .putInt("selected_port", selectedUsbEndpoint.getPort())
                    .putBoolean("forward_only", forwardOnly)
                    .apply();
        }
    }

    private void refreshConnectionState() {
        if (service != null) {
            updateConnectionState(service.isConnected(), service.getConnectionInfo());
        } else {
            updateConnectionState(false, null);
        }
    }

    /**
     * Entry point for connection results from the service, from refreshConnectionState and from
     * onServiceDisconnected. It resolves the attempt flags, starts or stops the rate display,
     * makes the spinner follow the live link type, records the last BLE connection and redraws the
     * controls. Calls after the fragment is detached are ignored.
     */
    private void updateConnectionState(boolean connected, SerialService.ConnectionInfo connectionInfo) {
        if (!isAdded()) return;

        // While an attempt is pending and the report says disconnected, the timeouts keep running,
        // so they still decide the outcome.
        if (connected || !connectInProgress) {
            cancelBleConnectTimeout();
            cancelConnectTimeout();
        }

        AppLogger.d(TAG, "updateConnectionState: connected=" + connected
                + ", connectInProgress=" + connectInProgress
                + ", bleConnectInProgress=" + bleConnectInProgress
                + ", ignoreNextBleDisconnectedCallback=" + ignoreNextBleDisconnectedCallback
                + ", currentLinkSelection=" + currentLinkSelection
                + ", info=" + (connectionInfo == null ? "null"
                        : connectionInfo.displayName + "/" + connectionInfo.details
                                + "/type=" + connectionInfo.linkType));

        // The first "disconnected" report during a BLE attempt is consumed here. The attempt flags
        // stay set and the BLE timeout keeps running, so only a later report or the timeout ends
        // the attempt.
        if (!connected && bleConnectInProgress && ignoreNextBleDisconnectedCallback) {
            ignoreNextBleDisconnectedCallback = false;
            updateConnectButtonState(false);
            updateDevicePropertiesButtonState(false, connectionInfo);
            updateBleConnectingOverlay();
            updateLinkSelectorState();
            updateLinkRefreshVisibility(currentLinkSelection);
            updateSelectedInfo(connectionInfo);
            return;
        }

        // Any other report ends the attempt, whether it succeeded or not.
        connectInProgress = false;
        bleConnectInProgress = false;
        ignoreNextBleDisconnectedCallback = false;
        updateConnectButtonState(connected);
        updateDevicePropertiesButtonState(connected, connectionInfo);
        if (listAdapter != null) {
            listAdapter.setUsbConnectionInfoEnabled(
                    connected && connectionInfo != null
                            && connectionInfo.linkType == Constants.LINK_TYPE_USB
            );
        }
        updateBleConnectingOverlay();
        if (connected) {
            startDataRateUpdates();
            // When the service reports a link type other than the one selected, for example after
            // the app returns to an existing connection, the spinner, the stored preference and
            // the visible list follow the live link.
            if (connectionInfo != null && connectionInfo.linkType != currentLinkSelection
                    && linkSelectorSpinner != null) {
                currentLinkSelection = connectionInfo.linkType;
                linkSelectorSpinner.setSelection(currentLinkSelection, false);
                saveLinkTypePreference(currentLinkSelection);
                updateListVisibility();
            }
            // Recording the address here, rather than when connecting starts, means "last
            // connected" marks a device that actually connected.
            if (currentLinkSelection == Constants.LINK_TYPE_BLE && savedBleAddress != null) {
                lastConnectedBleAddress = savedBleAddress;
                PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .edit()
                        .putString("last_connected_ble_address", lastConnectedBleAddress)
                        .apply();
                if (bleListAdapter != null) {
                    rebuildBleDeviceItems();
                }
            }
        } else {
            stopDataRateUpdates();
        }
        updateLinkSelectorState();
        updateLinkRefreshVisibility(currentLinkSelection);
        updateSelectedInfo(connectionInfo);
    }

    /**
     * Seeds the baseline from the current counter so the first tick, one second later, shows a
     * real rate. Removing the callback first keeps repeated connected reports from starting a
     * second loop.
     */
    private void startDataRateUpdates() {
        if (service == null) {
            return;
        }
        lastRxBytes = service.getRxBytes();
        lastRateTimestamp = SystemClock.elapsedRealtime();
        dataRateHandler.removeCallbacks(dataRateRunnable);
        dataRateHandler.postDelayed(dataRateRunnable, 1000);
    }

    private void stopDataRateUpdates() {
        dataRateHandler.removeCallbacks(dataRateRunnable);
        lastRxBytes = 0;
        lastRateTimestamp = 0;
        if (dataRateText != null) {
            dataRateText.setText("0 B/s");
        }
    }

    /**
     * Builds the multi-line summary: type, device, optional details and baud rate, then status.
     * The link index is clamped into the option array. A connected USB link with a driver shows
     * the local port label instead of the service's name. Example: "Type: USB\nDevice:
     * FTDI\nBaudrate: 115200 bps\nStatus: Connected".
     */
    private void updateSelectedInfo(SerialService.ConnectionInfo connectionInfo) {
        if (selectedInfoText == null) {
            return;
        }
        String[] linkOptions = getResources().getStringArray(R.array.link_transport_options);
        int safeIndex = Math.max(0, Math.min(currentLinkSelection, linkOptions.length - 1));
        StringBuilder sb = new StringBuilder();
        sb.append("Type: ").append(linkOptions[safeIndex]);
        if (service != null && service.isConnected() && connectionInfo != null) {
            String deviceName;
            if (connectionInfo.linkType == Constants.LINK_TYPE_USB
                    && selectedUsbEndpoint != null
                    && selectedUsbEndpoint.getDriver() != null) {
                deviceName = getUsbPortLabel(selectedUsbEndpoint);
            } else {
                deviceName = connectionInfo.displayName.isEmpty() ? getSelectedDeviceSummary() : connectionInfo.displayName;
            }
            sb.append("\nDevice: ").append(deviceName);
            if (connectionInfo.linkType != Constants.LINK_TYPE_INTERNAL
                    && !connectionInfo.details.isEmpty()) {
                sb.append(" (").append(connectionInfo.details).append(")");
            }
            if (connectionInfo.linkType == Constants.LINK_TYPE_USB) {
                sb.append("\nBaudrate: ")
                  .append(getEffectiveUsbBaudRate(selectedUsbEndpoint))
                  .append(" bps");
            }
            sb.append("\nStatus: Connected");
        } else if (connectInProgress) {
            sb.append("\nDevice: ").append(getSelectedDeviceSummary());
            sb.append("\nStatus: Connecting...");
        } else {
            sb.append("\nDevice: ").append(getSelectedDeviceSummary());
            if (currentLinkSelection == Constants.LINK_TYPE_USB) {
                sb.append("\nBaudrate: ")
                  .append(getEffectiveUsbBaudRate(selectedUsbEndpoint))
                  .append(" bps");
            }
            sb.append("\nStatus: Disconnected");
        }
        selectedInfoText.setText(sb.toString());
    }

    /**
     * Three states: "disconnect" when connected, a disabled half-transparent "connecting" while an
     * attempt is pending, and "connect" otherwise.
     */
    private void updateConnectButtonState(boolean connected) {
        if (connectButton == null) {
            return;
        }
        boolean connecting = connectInProgress && !connected;
        connectButton.setText(connected ? R.string.disconnect
                : connecting ? R.string.download_connecting : R.string.connect);
        connectButton.setEnabled(!connecting);
        connectButton.setClickable(!connecting);
        connectButton.setAlpha(connecting ? 0.5f : 1f);
    }

    private void updateDevicePropertiesButtonState(
            boolean connected,
            SerialService.ConnectionInfo connectionInfo
    ) {
        if (devicePropertiesButton == null) {
            return;
        }
        boolean visible = connected && connectionInfo != null
                && connectionInfo.linkType == Constants.LINK_TYPE_BLE;
        devicePropertiesButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        devicePropertiesButton.setEnabled(visible);
        devicePropertiesButton.setClickable(visible);
    }

    /**
     * Shown only for a connected BLE link. The dialog reads DeviceInfoStore snapshots and polls
     * every 250 ms while a metadata query runs, stopping once it ends or the dialog is dismissed.
     * The one-element array lets the lambda post itself again.
     */
    private void showBleDevicePropertiesDialog() {
        if (!isAdded()) {
            return;
        }
        DeviceInfoStore.Snapshot initial = DeviceInfoStore.getSnapshot();
        if (!initial.isConnected() || initial.getLinkType() != Constants.LINK_TYPE_BLE) {
            return;
        }

        View root = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_ble_device_properties, null, false);
        TextView deviceName = root.findViewById(R.id.device_property_name);
        TextView deviceAddress = root.findViewById(R.id.device_property_address);
        TextView firmwareVersion = root.findViewById(R.id.device_property_firmware);
        TextView wifiIp = root.findViewById(R.id.device_property_wifi_ip);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ble_device_properties_title)
                .setView(root)
                .setPositiveButton(R.string.device_properties_close, null)
                .create();

        final Runnable[] refreshRunnable = new Runnable[1];
        refreshRunnable[0] = () -> {
            if (!dialog.isShowing()) {
                return;
            }
            DeviceInfoStore.Snapshot snapshot = DeviceInfoStore.getSnapshot();
            boolean queryInProgress = snapshot.isConnected()
                    && snapshot.getLinkType() == Constants.LINK_TYPE_BLE
                    && snapshot.isMetadataQueryInProgress();

            deviceName.setText(propertyValue(snapshot.getDisplayName(), false));
            deviceAddress.setText(propertyValue(snapshot.getDeviceAddress(), false));
            firmwareVersion.setText(propertyValue(snapshot.getFirmwareVersion(), queryInProgress));
            wifiIp.setText(propertyValue(snapshot.getWifiIpAddress(), queryInProgress));

            if (queryInProgress) {
                mainHandler.postDelayed(refreshRunnable[0], 250);
            }
        };

        dialog.setOnShowListener(dialogInterface -> refreshRunnable[0].run());
        dialog.setOnDismissListener(dialogInterface ->
                mainHandler.removeCallbacks(refreshRunnable[0]));
        dialog.show();
    }

    /**
     * Blank values show a "reading" text while the receiver is still being queried and the unknown
     * text afterwards; other values are trimmed.
     */
    private String propertyValue(String value, boolean queryInProgress) {
        if (value == null || value.trim().isEmpty()) {
            return getString(queryInProgress
                    ? R.string.device_properties_reading
                    : R.string.nano_wifi_ip_unknown);
        }
        return value.trim();
    }

    /**
     * Hides the connecting overlay in every state; it is called after each change to the attempt
     * flags.
     */
    private void updateBleConnectingOverlay() {
        if (bleConnectingOverlay == null) {
            return;
        }
        bleConnectingOverlay.setVisibility(View.GONE);
    }

    private void sizeBleConnectingOverlayCard() {
        if (bleConnectingOverlayCard == null) {
            return;
        }
        requireActivity().getWindowManager();
        int width = rootViewWidth();
        int height = rootViewHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = bleConnectingOverlayCard.getLayoutParams();
        params.width = Math.round(width * 0.80f);
        params.height = Math.round(height * 0.25f);
        bleConnectingOverlayCard.setLayoutParams(params);
    }

    private int rootViewWidth() {
        View root = getView();
        return root != null && root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int rootViewHeight() {
        View root = getView();
        return root != null && root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The device name for the summary depends on the selected link type. For BLE it tries the live
     * device's resolved name, then its address, then the saved name, and finally the "none" text.
     */
    private String getSelectedDeviceSummary() {
        String bleName;
        switch (currentLinkSelection) {
            case Constants.LINK_TYPE_TCP:
                return getSavedTcpEndpointSummary();
            case Constants.LINK_TYPE_BLE:
                if (selectedBleDevice != null) {
                    bleName = resolveBleName(selectedBleDevice);
                    return (bleName == null || bleName.trim().isEmpty()) ? selectedBleDevice.getAddress() : bleName;
                }
                // The saved name is used only when a saved address exists too, so a stray name
                // alone does not count as a selection.
                return (savedBleName != null && savedBleAddress != null) ? savedBleName : getString(R.string.selected_device_none);
            case Constants.LINK_TYPE_INTERNAL:
                return internalGnssEndpoint.getDisplayName();
            case Constants.LINK_TYPE_USB:
                return (selectedUsbEndpoint != null && selectedUsbEndpoint.isConnectable())
                        ? selectedUsbEndpoint.getDisplayName()
                        : getString(R.string.selected_device_none);
            default:
                return getString(R.string.selected_device_none);
        }
    }

    private String getSavedTcpEndpointSummary() {
        if (selectedTcpProfile == null) {
            return getString(R.string.selected_device_none);
        }
        return selectedTcpProfile.getDisplayName();
    }

    /**
     * Selection marks are computed by profile id or USB stable id rather than by object identity,
     * because edits and enumerations create new endpoint objects for the same profile or port.
     */
    private void rebuildMainDeviceItems() {
        mainDeviceItems.clear();
        if (currentLinkSelection == Constants.LINK_TYPE_TCP) {
            for (TcpDeviceEndpoint endpoint : tcpProfiles) {
                mainDeviceItems.add(new DeviceItem(
                        endpoint,
                        selectedTcpProfile != null && selectedTcpProfile.getProfileId().equals(endpoint.getProfileId())
                ));
            }
        } else if (currentLinkSelection == Constants.LINK_TYPE_INTERNAL) {
            mainDeviceItems.add(new DeviceItem(
                    internalGnssEndpoint,
                    true
            ));
        } else {
            for (UsbDeviceEndpoint endpoint : usbEndpoints) {
                mainDeviceItems.add(new DeviceItem(
                        endpoint,
                        selectedUsbEndpoint != null && selectedUsbEndpoint.getStableId().equals(endpoint.getStableId())
                ));
            }
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows follow bleDevices order so list positions line up with updateBleListSelection. Each row
     * loads its stored BLE config for the current project template, so switching projects changes
     * what a row shows after the next rebuild.
     */
    private void rebuildBleDeviceItems() {
        bleDeviceItems.clear();
        for (BluetoothDevice device : bleDevices) {
            String displayName = resolveBleName(device);
            if (displayName == null || displayName.trim().isEmpty()) {
                displayName = device.getAddress();
            }
            String details = DeviceListVisibilityPolicy.formatBleDetails(
                    device.getAddress(),
                    isLastConnectedBleDevice(device),
                    getString(R.string.last_connected_label)
            );
            bleDeviceItems.add(new DeviceItem(
                    new BleDeviceEndpoint(device, displayName, details,
                            bleDeviceConfigStore.load(device.getAddress(), getCurrentProjectTemplate())),
                    selectedBleDevice != null && selectedBleDevice.getAddress().equals(device.getAddress())
            ));
        }
        if (bleListAdapter != null) {
            bleListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One listener type serves both adapters; the endpoint's class picks the action, and actions
     * that do not fit the endpoint are ignored.
     */
    private DeviceItemAdapter.ActionListener createDeviceActionListener() {
        return new DeviceItemAdapter.ActionListener() {
            @Override
            public void onSelect(DeviceEndpoint endpoint) {
                selectDeviceEndpoint(endpoint);
            }

            @SuppressLint("MissingPermission")
            @Override
            public boolean onLongPress(DeviceEndpoint endpoint, View anchorView) {
                if (!(endpoint instanceof BleDeviceEndpoint)) {
                    return false;
                }
                BluetoothDevice device = ((BleDeviceEndpoint) endpoint).getBluetoothDevice();
                if (!scannedBleAddresses.contains(device.getAddress())) {
                    return false;
                }
                String displayName = resolveBleName(device);
                if (displayName == null || !displayName.startsWith(DEFAULT_BLE_NAME_PREFIX)) {
                    return false;
                }
                PopupMenu popup = new PopupMenu(requireContext(), anchorView);
                popup.getMenu().add(0, 0, 0, R.string.ble_device_menu_info);
                popup.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == 0) {
                        showBleDeviceInfoDialog(device);
                        return true;
                    }
                    return false;
                });
                popup.show();
                return true;
            }

            @Override
            public void onConnectionInfo(DeviceEndpoint endpoint) {
                if (endpoint instanceof UsbDeviceEndpoint) {
                    showUsbInitialCommandLogDialog();
                }
            }

            @Override
            public void onPreconfigure(DeviceEndpoint endpoint) {
                if (endpoint instanceof UsbDeviceEndpoint) {
                    showUsbPreconfigureDialog((UsbDeviceEndpoint) endpoint);
                    return;
                }
                showDevicePreconfigureDialog(endpoint);
            }

            @Override
            public void onEdit(TcpDeviceEndpoint endpoint) {
                showTcpProfileDialog(endpoint);
            }

            @Override
            public void onDelete(TcpDeviceEndpoint endpoint) {
                confirmDeleteTcpProfile(endpoint);
            }
        };
    }

    /**
     * Shows the service's USB initial-command log. The text is reloaded every 100 ms and scrolled
     * to the end until it contains one of the completion, cancel or send-failure markers, or the
     * note that configure-on-connect is off. Polling also stops when the dialog closes.
     */
    private void showUsbInitialCommandLogDialog() {
        if (!isAdded()) {
            return;
        }
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        TextView logView = new TextView(requireContext());
        logView.setPadding(padding, padding, padding, padding);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextIsSelectable(true);
        logView.setTextSize(13);

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(logView);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.usb_initial_log_title)
                .setView(scrollView)
                .setPositiveButton(R.string.device_properties_close, null)
                .create();

        final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing() || !isAdded()) {
                    return;
                }
                String text = service == null ? "" : service.getUsbInitialCommandLogText();
                logView.setText(text.isEmpty()
                        ? getString(R.string.usb_initial_log_empty)
                        : text);
                if (!text.contains("  COMPLETE ")
                        && !text.contains("  CANCEL ")
                        && !text.contains("  SEND FAILED ")
                        && !text.contains("Configure on connect is disabled")) {
                    scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                    mainHandler.postDelayed(this, 100);
                }
            }
        };

        dialog.setOnShowListener(dialogInterface -> mainHandler.post(refreshRunnable));
        dialog.setOnDismissListener(dialogInterface ->
                mainHandler.removeCallbacks(refreshRunnable));
        dialog.show();
    }

    /**
     * Shared dialog for TCP and USB endpoints, with the title chosen by transport type. It edits
     * the antenna height and raw logging, plus auto-reconnect for TCP or baud override and
     * configure-on-connect messages for USB. BLE endpoints are sent to showBlePreconfigureDialog.
     */
    private void showDevicePreconfigureDialog(DeviceEndpoint endpoint) {
        if (!isAdded()) {
            return;
        }
        if (endpoint instanceof BleDeviceEndpoint) {
            showBlePreconfigureDialog((BleDeviceEndpoint) endpoint);
            return;
        }
        int titleRes = endpoint.getTransportType() == TransportType.TCP
                ? R.string.tcp_preconfigure_title
                : R.string.usb_preconfigure_title;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tcp_preconfigure, null);
        TextView titleText = dialogView.findViewById(R.id.device_preconfigure_title);
        EditText heightInput = dialogView.findViewById(R.id.device_antenna_height);
        TextView heightLabel = dialogView.findViewById(R.id.device_instrument_height_label);
        Switch autoLogRawData = dialogView.findViewById(R.id.device_auto_log_raw_data);
        Switch autoReconnect = dialogView.findViewById(R.id.tcp_auto_reconnect);
        View usbBaudRow = dialogView.findViewById(R.id.usb_baud_rate_row);
        AppCompatSpinner usbBaudSpinner = dialogView.findViewById(R.id.usb_baud_rate_spinner);
        SwitchCompat usbConfigureEnabled = dialogView.findViewById(R.id.usb_configure_on_connect);
        View usbOptions = dialogView.findViewById(R.id.usb_configure_on_connect_options);
        AppCompatSpinner usbOutputRateSpinner =
                dialogView.findViewById(R.id.usb_initial_output_rate);
        TextView usbNmeaSummary = dialogView.findViewById(R.id.usb_initial_nmea_summary);
        TextView usbRtcmSummary = dialogView.findViewById(R.id.usb_initial_rtcm_summary);
        java.util.Set<String> selectedNmeaMessages = new java.util.HashSet<>();
        java.util.Set<Integer> selectedRtcmMessages = new java.util.HashSet<>();
        // One-element arrays act as mutable cells so the nested RTCM dialog can hand back the base
        // position mode and fixed point to this dialog's OK handler.
        UsbDeviceInitialConfig.BasePositionMode[] basePositionMode =
                new UsbDeviceInitialConfig.BasePositionMode[]{
                        UsbDeviceInitialConfig.BasePositionMode.SURVEY_IN
                };
        UsbDeviceInitialConfig.FixedLla[] fixedLla = new UsbDeviceInitialConfig.FixedLla[1];
        UnitSettings unitSettings = new UnitSettings(requireContext());
        titleText.setText(titleRes);
        // The stored height in metres is shown in the user's elevation unit with three decimals.
        // Locale.US keeps a decimal point that Double.parseDouble reads back.
        heightInput.setText(String.format(Locale.US, "%.3f",
                unitSettings.metersToElevationInput(mapHeightManager.getAntennaHeight(endpoint))));
        heightLabel.setText(getString(R.string.instrument_height_unit, unitSettings.elevationInputSymbol()));
        RtkProject.Template projectTemplate = getCurrentProjectTemplate();
        autoLogRawData.setChecked(rawLoggingPreferenceStore.isEnabled(endpoint, projectTemplate));
        boolean tcpEndpoint = endpoint instanceof TcpDeviceEndpoint;
        boolean usbEndpoint = endpoint instanceof UsbDeviceEndpoint;
        autoReconnect.setVisibility(tcpEndpoint ? View.VISIBLE : View.GONE);
        if (tcpEndpoint) {
            autoReconnect.setChecked(((TcpDeviceEndpoint) endpoint).isAutoReconnect());
        }
        usbBaudRow.setVisibility(usbEndpoint ? View.VISIBLE : View.GONE);
        usbConfigureEnabled.setVisibility(usbEndpoint ? View.VISIBLE : View.GONE);
        if (usbEndpoint) {
            UsbDeviceEndpoint usbEndpointItem = (UsbDeviceEndpoint) endpoint;
            setupUsbBaudRateSpinner(usbBaudSpinner, usbEndpointItem);
            UsbDeviceInitialConfig initialConfig = usbInitialConfigStore.load(usbEndpointItem);
            usbConfigureEnabled.setChecked(initialConfig.isEnabled());
            usbOptions.setVisibility(initialConfig.isEnabled() ? View.VISIBLE : View.GONE);
            setupUsbOutputRateSpinner(usbOutputRateSpinner, initialConfig.getOutputRateHz());
            selectedNmeaMessages.addAll(initialConfig.getEnabledNmeaMessages());
            selectedRtcmMessages.addAll(initialConfig.getEnabledRtcmMessages());
            basePositionMode[0] = initialConfig.getBasePositionMode();
            fixedLla[0] = initialConfig.getFixedLla();
            updateUsbNmeaSummary(usbNmeaSummary, selectedNmeaMessages);
            updateUsbRtcmSummary(usbRtcmSummary, selectedRtcmMessages);
            usbConfigureEnabled.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> usbOptions.setVisibility(
                            isChecked ? View.VISIBLE : View.GONE));
            dialogView.findViewById(R.id.usb_initial_nmea_info)
                    .setOnClickListener(v -> showUsbNmeaSelectionDialog(
                            selectedNmeaMessages,
                            usbNmeaSummary
                    ));
            dialogView.findViewById(R.id.usb_initial_rtcm_info)
                    .setOnClickListener(v -> showUsbRtcmSelectionDialog(
                            usbEndpointItem,
                            selectedRtcmMessages,
                            basePositionMode,
                            fixedLla,
                            usbRtcmSummary
                    ));
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        // The input is parsed, converted to metres and accepted within 0–100 m. The error names
        // the limit in the user's unit, so an input of 150 in a metre setting is rejected. Values
        // that pass are stored along with the raw-logging choice.
        dialogView.findViewById(R.id.tcp_preconfigure_ok).setOnClickListener(v -> {
            String value = heightInput.getText().toString().trim();
            double displayValue;
            try {
                displayValue = Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                heightInput.setError(getString(R.string.antenna_height_invalid_unit,
                        unitSettings.metersToElevationInput(100.0),
                        unitSettings.elevationInputSymbol()));
                return;
            }
            double meters = unitSettings.elevationInputToMeters(displayValue);
            if (!Double.isFinite(meters)
                    || meters < 0.0
                    || meters > 100.0) {
                heightInput.setError(getString(R.string.antenna_height_invalid_unit,
                        unitSettings.metersToElevationInput(100.0),
                        unitSettings.elevationInputSymbol()));
                return;
            }
            mapHeightManager.setAntennaHeight(endpoint, meters);
            rawLoggingPreferenceStore.setEnabled(endpoint, projectTemplate,
                    autoLogRawData.isChecked());
            requestRawLoggingRefresh();
            if (usbEndpoint) {
                UsbDeviceEndpoint usbEndpointItem = (UsbDeviceEndpoint) endpoint;
                // With RTCM 1005 enabled in fixed mode, a chosen point is required before the USB
                // settings are saved; the dialog stays open otherwise.
                if (selectedRtcmMessages.contains(1005)
                        && basePositionMode[0] == UsbDeviceInitialConfig.BasePositionMode.FIXED_LLA
                        && fixedLla[0] == null) {
                    Toast.makeText(requireContext(), R.string.usb_fixed_lla_required,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                usbBaudRateStore.setOverride(usbEndpointItem, selectedUsbBaudRateOverride(usbBaudSpinner));
                usbInitialConfigStore.save(
                        usbEndpointItem,
                        new UsbDeviceInitialConfig(
                                usbConfigureEnabled.isChecked(),
                                selectedUsbOutputRate(usbOutputRateSpinner),
                                selectedNmeaMessages,
                                selectedRtcmMessages,
                                basePositionMode[0],
                                fixedLla[0]
                        )
                );
                // When the edited port is the current selection, the stored selected_baud is
                // updated to the new effective rate and the summary redrawn, so they match the
                // override just saved.
                if (selectedUsbEndpoint != null
                        && selectedUsbEndpoint.getStableId().equals(usbEndpointItem.getStableId())) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext())
                            .edit()
                            .putInt("selected_baud", getEffectiveUsbBaudRate(usbEndpointItem))
                            .apply();
                    updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
                }
            }
            if (tcpEndpoint) {
                // TCP endpoints are rebuilt with the new auto-reconnect value. indexOf depends on
                // TcpDeviceEndpoint.equals, and an updated profile equal to the selection replaces
                // it.
                TcpDeviceEndpoint current = (TcpDeviceEndpoint) endpoint;
                TcpDeviceEndpoint updated = new TcpDeviceEndpoint(
                        current.getProfileId(),
                        current.getProfileName(),
                        current.getHost(),
                        current.getPort(),
                        autoReconnect.isChecked()
                );
                int index = tcpProfiles.indexOf(current);
                if (index >= 0) {
                    tcpProfiles.set(index, updated);
                    if (updated.equals(selectedTcpProfile)) {
                        selectedTcpProfile = updated;
                        tcpProfileStore.saveSelectedProfile(selectedTcpProfile);
                    }
                    tcpProfileStore.saveProfiles(tcpProfiles);
                    rebuildMainDeviceItems();
                    updateListVisibility();
                }
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Edits the height, auto-reconnect, raw logging and initial commands of one BLE device. The
     * role spinner drives the NMEA, RTCM3 and base-position controls, and a fixed position can be
     * picked from a project point. Settings are saved per address and project template when OK
     * passes validation.
     */
    private void showBlePreconfigureDialog(BleDeviceEndpoint endpoint) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_ble_preconfigure, null);
        EditText heightInput = dialogView.findViewById(R.id.ble_antenna_height);
        TextView heightLabel = dialogView.findViewById(R.id.ble_instrument_height_label);
        Switch autoReconnect = dialogView.findViewById(R.id.ble_auto_reconnect);
        Switch autoLogRawData = dialogView.findViewById(R.id.ble_auto_log_raw_data);
        Switch initialCommandEnabled = dialogView.findViewById(R.id.ble_initial_command_enabled);
        ViewGroup nmeaOptions = dialogView.findViewById(R.id.ble_initial_command_options);
        AppCompatSpinner role = dialogView.findViewById(R.id.ble_initial_command_role);
        CheckBox nmea = dialogView.findViewById(R.id.ble_initial_command_nmea);
        CheckBox rtcm3 = dialogView.findViewById(R.id.ble_initial_command_rtcm3);
        CheckBox basePositionEnabled = dialogView.findViewById(R.id.ble_initial_command_base_position);
        View basePositionModeRow = dialogView.findViewById(R.id.ble_base_position_mode_row);
        AppCompatSpinner basePositionMode = dialogView.findViewById(R.id.ble_base_position_mode);
        Button chooseFixedLla = dialogView.findViewById(R.id.ble_fixed_lla_choose);
        TextView fixedLlaSummary = dialogView.findViewById(R.id.ble_fixed_lla_selected);
        UnitSettings unitSettings = new UnitSettings(requireContext());
        heightInput.setText(String.format(Locale.US, "%.3f",
                unitSettings.metersToElevationInput(mapHeightManager.getAntennaHeight(endpoint))));
        heightLabel.setText(getString(R.string.instrument_height_unit, unitSettings.elevationInputSymbol()));
        ArrayAdapter<CharSequence> roleAdapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.ble_initial_command_roles,
                android.R.layout.simple_spinner_item
        );
        roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        role.setAdapter(roleAdapter);
        ArrayAdapter<CharSequence> basePositionModeAdapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.ble_base_position_modes,
                android.R.layout.simple_spinner_item
        );
        basePositionModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        basePositionMode.setAdapter(basePositionModeAdapter);
        RtkProject.Template projectTemplate = getCurrentProjectTemplate();
        // A project template can fix the role, in which case the spinner is disabled even when
        // initial commands are on.
        boolean roleSetByProject = BleDeviceConfigStore.isRoleLocked(projectTemplate);
        BleDeviceConfig config = bleDeviceConfigStore.load(
                endpoint.getBluetoothDevice().getAddress(), projectTemplate);
        BleDeviceConfig.FixedLla[] selectedFixedLla = new BleDeviceConfig.FixedLla[]{
                config.getFixedLla()
        };
        autoReconnect.setChecked(config.isAutoReconnect());
        autoLogRawData.setChecked(rawLoggingPreferenceStore.isEnabled(endpoint, projectTemplate));
        initialCommandEnabled.setChecked(config.isInitialCommandEnabled());
        // The spinner position is the Role ordinal, so ble_initial_command_roles must list roles
        // in enum order.
        role.setSelection(config.getRole().ordinal());
        nmea.setChecked(config.isNmeaEnabled());
        rtcm3.setChecked(config.isRtcm3Enabled());
        basePositionEnabled.setChecked(config.isBasePositionEnabled());
        basePositionMode.setSelection(config.isSurveyInEnabled()
                ? BASE_POSITION_MODE_SURVEY_IN : BASE_POSITION_MODE_FIXED_LLA);
        bindFixedLlaSummary(fixedLlaSummary, selectedFixedLla[0]);
        updateBleInitialCommandOptions(nmeaOptions, role, rtcm3, basePositionEnabled,
                basePositionModeRow, basePositionMode,
                chooseFixedLla, fixedLlaSummary,
                selectedFixedLla[0] != null, nmea,
                config.getRole(), config.isInitialCommandEnabled(),
                roleSetByProject);
        // Tracks the spinner role for the base-mode and picker listeners, which cannot read the
        // spinner's value in a typed form.
        final BleDeviceConfig.Role[] selectedRole =
                new BleDeviceConfig.Role[]{config.getRole()};
        role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is clamped so an array longer than the Role enum cannot index past
                // it.
                int safePosition = Math.max(0, Math.min(
                        position,
                        BleDeviceConfig.Role.values().length - 1));
                selectedRole[0] = BleDeviceConfig.Role.values()[safePosition];
                updateBleInitialCommandOptions(nmeaOptions, role, rtcm3, basePositionEnabled,
                        basePositionModeRow, basePositionMode,
                        chooseFixedLla, fixedLlaSummary,
                        selectedFixedLla[0] != null, nmea,
                        selectedRole[0], initialCommandEnabled.isChecked(),
                        roleSetByProject);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        basePositionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                updateFixedLlaControls(chooseFixedLla, fixedLlaSummary, selectedRole[0],
                        initialCommandEnabled.isChecked(),
                        position, selectedFixedLla[0] != null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The result key is tied to the device address and the listener to the view lifecycle;
        // dismissing the dialog clears it.
        String requestKey = "ble_fixed_lla_point_" + endpoint.getBluetoothDevice().getAddress();
        getChildFragmentManager().setFragmentResultListener(requestKey,
                getViewLifecycleOwner(), (key, result) -> {
            String layerName = result.getString("layer_name");
            long featureId = result.getLong("feature_id", -1);
            QgisFeatureRecord feature = layerName == null || featureId < 0 ? null
                    : new QgisFeatureEditor(requireContext()).findCurrentFeature(layerName, featureId);
            // The first vertex of the picked feature must have latitude −90..90, longitude
            // −180..180 and a finite altitude. The USB picker additionally demands a point with
            // exactly one vertex and an altitude of −1000..10000.
            if (feature == null || feature.getGeometry().isEmpty()) {
                Toast.makeText(requireContext(), R.string.ble_fixed_lla_point_unavailable,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            GeoPoint point = feature.getGeometry().get(0);
            if (!Double.isFinite(point.getLatitude()) || point.getLatitude() < -90
                    || point.getLatitude() > 90 || !Double.isFinite(point.getLongitude())
                    || point.getLongitude() < -180 || point.getLongitude() > 180
                    || !Double.isFinite(point.getAltitude())) {
                Toast.makeText(requireContext(), R.string.ble_fixed_lla_point_unavailable,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            RtkProject project = new QgisProjectSessionManager(requireContext()).getCurrentProject();
            String name = feature.getName();
            if (name == null || name.trim().isEmpty()) {
                // Unnamed features are labelled by id, for example "#42".
                name = String.format(Locale.US, "#%d", feature.getId());
            }
            selectedFixedLla[0] = new BleDeviceConfig.FixedLla(
                    point.getLatitude(),
                    point.getLongitude(),
                    point.getAltitude(),
                    name,
                    project == null || project.getFilePath() == null ? "" : project.getFilePath(),
                    feature.getLayerName(),
                    feature.getId()
            );
            bindFixedLlaSummary(fixedLlaSummary, selectedFixedLla[0]);
            updateFixedLlaControls(chooseFixedLla, fixedLlaSummary, selectedRole[0],
                    initialCommandEnabled.isChecked(),
                    basePositionMode.getSelectedItemPosition(), true);
        });
        chooseFixedLla.setOnClickListener(v -> QgisSavedDataPickerDialogFragment.newInstance(
                requestKey,
                getString(R.string.ble_fixed_lla_picker_title),
                RtkProjectLayer.GeometryType.POINT
        ).show(getChildFragmentManager(), "ble_fixed_lla_point_picker"));
        initialCommandEnabled.setOnCheckedChangeListener(
                (buttonView, isChecked) -> updateBleInitialCommandOptions(
                        nmeaOptions, role, rtcm3, basePositionEnabled,
                        basePositionModeRow, basePositionMode, chooseFixedLla,
                        fixedLlaSummary, selectedFixedLla[0] != null, nmea,
                        selectedRole[0], isChecked, roleSetByProject));
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        dialog.setOnDismissListener(dialogInterface ->
                getChildFragmentManager().clearFragmentResultListener(requestKey));
        // The height is validated and saved first. The role is read from the spinner with
        // clamping, and a base in fixed mode needs a chosen point before anything else is stored.
        dialogView.findViewById(R.id.ble_preconfigure_ok).setOnClickListener(v -> {
            if (!saveDeviceHeight(endpoint, heightInput, unitSettings)) {
                return;
            }
            int roleIndex = Math.max(0, Math.min(
                    role.getSelectedItemPosition(), BleDeviceConfig.Role.values().length - 1));
            BleDeviceConfig.Role chosenRole = BleDeviceConfig.Role.values()[roleIndex];
            boolean selectedSurveyIn = basePositionMode.getSelectedItemPosition()
                    != BASE_POSITION_MODE_FIXED_LLA;
            if (chosenRole == BleDeviceConfig.Role.BASE
                    && !selectedSurveyIn
                    && selectedFixedLla[0] == null) {
                Toast.makeText(requireContext(), R.string.ble_fixed_lla_required,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // NMEA is stored as on. RTCM3 is on for any role but rover, and base position only for
            // base. Survey duration and accuracy limit are copied from the loaded config because
            // this dialog does not edit them.
            bleDeviceConfigStore.save(endpoint.getBluetoothDevice().getAddress(),
                    new BleDeviceConfig(
                    autoReconnect.isChecked(),
                    initialCommandEnabled.isChecked(),
                    chosenRole,
                    true,
                    chosenRole != BleDeviceConfig.Role.ROVER,
                    chosenRole == BleDeviceConfig.Role.BASE,
                    selectedSurveyIn
                            ? BleDeviceConfig.BasePositionMode.SURVEY_IN
                            : BleDeviceConfig.BasePositionMode.FIXED_LLA,
                    config.getSurveyDurationSeconds(),
                    config.getSurveyAccuracyLimitMm(),
                    selectedFixedLla[0]), projectTemplate);
            rawLoggingPreferenceStore.setEnabled(endpoint, projectTemplate,
                    autoLogRawData.isChecked());
            requestRawLoggingRefresh();
            rebuildBleDeviceItems();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Position 0 is "use the system rate" and positions 1..n follow the baud_rates array. A stored
     * override not in the array, or an unparsable entry, leaves position 0. Example: rates [9600,
     * 19200, 115200] with override 115200 select position 3.
     */
    private void setupUsbBaudRateSpinner(
            AppCompatSpinner spinner,
            UsbDeviceEndpoint endpoint
    ) {
        String[] baudRates = getResources().getStringArray(R.array.baud_rates);
        int systemBaudRate = getSystemBaudRate();
        String[] items = new String[baudRates.length + 1];
        items[0] = getString(R.string.usb_use_system_baud_rate, systemBaudRate);
        System.arraycopy(baudRates, 0, items, 1, baudRates.length);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(),
                R.layout.device_link_spinner_item,
                items
        );
        adapter.setDropDownViewResource(R.layout.device_link_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int override = usbBaudRateStore.getOverride(endpoint);
        int selectedPosition = 0;
        for (int i = 0; i < baudRates.length; i++) {
            try {
                if (Integer.parseInt(baudRates[i]) == override) {
                    selectedPosition = i + 1;
                    break;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        spinner.setSelection(selectedPosition, false);
    }

    /**
     * Assumes usb_initial_output_rates lists labels in the same order as supportedOutputRatesHz;
     * an unknown stored rate selects position 0.
     */
    private void setupUsbOutputRateSpinner(AppCompatSpinner spinner, int outputRateHz) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.usb_initial_output_rates,
                R.layout.device_link_spinner_item
        );
        adapter.setDropDownViewResource(R.layout.device_link_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int[] values = UsbDeviceInitialConfig.supportedOutputRatesHz();
        int selectedPosition = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == outputRateHz) {
                selectedPosition = i;
                break;
            }
        }
        spinner.setSelection(selectedPosition, false);
    }

    /**
     * A missing or out-of-range selection falls back to 1 Hz.
     */
    private int selectedUsbOutputRate(AppCompatSpinner spinner) {
        int[] values = UsbDeviceInitialConfig.supportedOutputRatesHz();
        int position = spinner.getSelectedItemPosition();
        return position >= 0 && position < values.length ? values[position] : 1;
    }

    /**
     * Ticks go into a local array; the caller's set is replaced and the summary redrawn only on
     * OK, so cancelling keeps the earlier choice.
     */
    private void showUsbNmeaSelectionDialog(
            java.util.Set<String> selectedMessages,
            TextView summaryView
    ) {
        String[] messages = UsbDeviceInitialConfig.nmeaMessages();
        boolean[] checked = new boolean[messages.length];
        for (int i = 0; i < messages.length; i++) {
            checked[i] = selectedMessages.contains(messages[i]);
        }
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.usb_nmea_message_selection)
                .setMultiChoiceItems(messages, checked,
                        (messageDialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (messageDialog, which) -> {
                    selectedMessages.clear();
                    for (int i = 0; i < messages.length; i++) {
                        if (checked[i]) {
                            selectedMessages.add(messages[i]);
                        }
                    }
                    updateUsbNmeaSummary(summaryView, selectedMessages);
                })
                .create();
        dialog.show();
    }

    /**
     * RTCM 1005 has its own checkbox because it controls the base-position section; the other
     * messages fill a two-column grid built at runtime. The caller's set, mode and point change
     * only when OK passes validation.
     */
    private void showUsbRtcmSelectionDialog(
            UsbDeviceEndpoint endpoint,
            java.util.Set<Integer> selectedMessages,
            UsbDeviceInitialConfig.BasePositionMode[] basePositionMode,
            UsbDeviceInitialConfig.FixedLla[] fixedLla,
            TextView summaryView
    ) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_usb_rtcm_selection, null);
        LinearLayout grid = dialogView.findViewById(R.id.usb_rtcm_message_grid);
        CheckBox rtcm1005 = dialogView.findViewById(R.id.usb_rtcm_1005);
        View basePositionModeRow = dialogView.findViewById(R.id.usb_base_position_mode_row);
        AppCompatSpinner basePositionModeSpinner =
                dialogView.findViewById(R.id.usb_base_position_mode);
        Button chooseFixedLla = dialogView.findViewById(R.id.usb_fixed_lla_choose);
        TextView fixedLlaSummary = dialogView.findViewById(R.id.usb_fixed_lla_selected);
        int[] messages = UsbDeviceInitialConfig.rtcmMessages();
        Map<Integer, CheckBox> checkBoxes = new HashMap<>();
        java.util.List<Integer> gridMessages = new java.util.ArrayList<>();
        for (int message : messages) {
            if (message != 1005) {
                gridMessages.add(message);
            }
        }
        int rowHeight = Math.round(48 * getResources().getDisplayMetrics().density);
        // Rows take two messages; an odd count leaves a weighted spacer in the last row, so 5
        // messages give 3 rows with the last checkbox at half width.
        for (int i = 0; i < gridMessages.size(); i += 2) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 2; column++) {
                int index = i + column;
                if (index >= gridMessages.size()) {
                    View spacer = new View(requireContext());
                    row.addView(spacer, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    continue;
                }
                int message = gridMessages.get(index);
                CheckBox checkBox = new CheckBox(requireContext());
                checkBox.setMinHeight(rowHeight);
                checkBox.setText(String.valueOf(message));
                checkBox.setChecked(selectedMessages.contains(message));
                row.addView(checkBox, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                checkBoxes.put(message, checkBox);
            }
            grid.addView(row);
        }
        rtcm1005.setChecked(selectedMessages.contains(1005));
        ArrayAdapter<CharSequence> basePositionModeAdapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.ble_base_position_modes,
                android.R.layout.simple_spinner_item
        );
        basePositionModeAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        basePositionModeSpinner.setAdapter(basePositionModeAdapter);
        basePositionModeSpinner.setSelection(
                basePositionMode[0] == UsbDeviceInitialConfig.BasePositionMode.FIXED_LLA
                        ? BASE_POSITION_MODE_FIXED_LLA : BASE_POSITION_MODE_SURVEY_IN);
        // Working copy, only written back to fixedLla when the dialog is confirmed
        final UsbDeviceInitialConfig.FixedLla[] selectedFixedLla =
                new UsbDeviceInitialConfig.FixedLla[]{fixedLla[0]};
        bindUsbFixedLlaSummary(fixedLlaSummary, selectedFixedLla[0]);
        updateUsbBasePositionControls(rtcm1005, basePositionModeRow,
                basePositionModeSpinner, chooseFixedLla, fixedLlaSummary,
                selectedFixedLla[0] != null);
        rtcm1005.setOnCheckedChangeListener((buttonView, checked) ->
                updateUsbBasePositionControls(rtcm1005, basePositionModeRow,
                        basePositionModeSpinner, chooseFixedLla, fixedLlaSummary,
                        selectedFixedLla[0] != null));
        basePositionModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateUsbBasePositionControls(rtcm1005, basePositionModeRow,
                        basePositionModeSpinner, chooseFixedLla, fixedLlaSummary,
                        selectedFixedLla[0] != null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The uptime suffix gives each opening its own key, so a result addressed to an earlier
        // dialog's key is not delivered to this one.
        String requestKey = "usb_fixed_lla_point_" + endpoint.getStableId()
                + "_" + SystemClock.uptimeMillis();
        getChildFragmentManager().setFragmentResultListener(requestKey,
                getViewLifecycleOwner(), (key, result) -> onUsbFixedLlaPointPicked(
                        selectedFixedLla,
                        fixedLlaSummary,
                        rtcm1005,
                        basePositionModeRow,
                        basePositionModeSpinner,
                        chooseFixedLla,
                        key,
                        result
                ));
        chooseFixedLla.setOnClickListener(v -> QgisSavedDataPickerDialogFragment.newInstance(
                requestKey,
                getString(R.string.usb_fixed_lla_picker_title),
                RtkProjectLayer.GeometryType.POINT
        ).show(getChildFragmentManager(), "usb_fixed_lla_point_picker"));
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.usb_rtcm_message_selection)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The OK listener is replaced after the dialog is shown so a failed check keeps the dialog
        // open; AlertDialog's default handler would dismiss it.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    boolean basePositionSection = rtcm1005.isChecked();
                    boolean fixedLlaMode = basePositionSection
                            && basePositionModeSpinner.getSelectedItemPosition()
                            == BASE_POSITION_MODE_FIXED_LLA;
                    if (fixedLlaMode && selectedFixedLla[0] == null) {
                        Toast.makeText(requireContext(), R.string.usb_fixed_lla_required,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedMessages.clear();
                    for (Map.Entry<Integer, CheckBox> entry : checkBoxes.entrySet()) {
                        if (entry.getValue().isChecked()) {
                            selectedMessages.add(entry.getKey());
                        }
                    }
                    if (rtcm1005.isChecked()) {
                        selectedMessages.add(1005);
                    }
                    // With 1005 unchecked the mode is stored as survey-in, whatever the spinner
                    // shows.
                    basePositionMode[0] = fixedLlaMode
                            ? UsbDeviceInitialConfig.BasePositionMode.FIXED_LLA
                            : UsbDeviceInitialConfig.BasePositionMode.SURVEY_IN;
                    fixedLla[0] = selectedFixedLla[0];
                    updateUsbRtcmSummary(summaryView, selectedMessages);
                    dialog.dismiss();
                }));
        dialog.setOnDismissListener(dialogInterface ->
                getChildFragmentManager().clearFragmentResultListener(requestKey));
        dialog.show();
    }

    /**
     * Validates the picked feature: a point geometry with exactly one vertex, with coordinates in
     * range and altitude between −1000 and 10000. It turns the feature into the working fixed
     * point, with its name, project path, layer and id. Failures only show a message and keep the
     * earlier point.
     */
    private void onUsbFixedLlaPointPicked(
            UsbDeviceInitialConfig.FixedLla[] selectedFixedLla,
            TextView fixedLlaSummary,
            CheckBox rtcm1005,
            View basePositionModeRow,
            AppCompatSpinner basePositionModeSpinner,
            Button chooseFixedLla,
            String requestKey,
            Bundle result
    ) {
        String layerName = result.getString("layer_name");
        long featureId = result.getLong("feature_id", -1);
        QgisFeatureRecord feature = layerName == null || featureId < 0 ? null
                : new QgisFeatureEditor(requireContext()).findCurrentFeature(layerName, featureId);
        if (feature == null || feature.getGeometryType() != RtkProjectLayer.GeometryType.POINT
                || feature.getGeometry().size() != 1) {
            Toast.makeText(requireContext(), R.string.usb_fixed_lla_point_unavailable,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        GeoPoint point = feature.getGeometry().get(0);
        if (!Double.isFinite(point.getLatitude()) || point.getLatitude() < -90
                || point.getLatitude() > 90 || !Double.isFinite(point.getLongitude())
                || point.getLongitude() < -180 || point.getLongitude() > 180
                || !Double.isFinite(point.getAltitude()) || point.getAltitude() < -1000
                || point.getAltitude() > 10000) {
            Toast.makeText(requireContext(), R.string.usb_fixed_lla_point_unavailable,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        RtkProject project = new QgisProjectSessionManager(requireContext()).getCurrentProject();
        String name = feature.getName();
        if (name == null || name.trim().isEmpty()) {
            name = String.format(Locale.US, "#%d", feature.getId());
        }
        selectedFixedLla[0] = new UsbDeviceInitialConfig.FixedLla(
                point.getLatitude(),
                point.getLongitude(),
                point.getAltitude(),
                name,
                project == null || project.getFilePath() == null ? "" : project.getFilePath(),
                feature.getLayerName(),
                feature.getId()
        );
        bindUsbFixedLlaSummary(fixedLlaSummary, selectedFixedLla[0]);
        updateUsbBasePositionControls(rtcm1005, basePositionModeRow, basePositionModeSpinner,
                chooseFixedLla, fixedLlaSummary, true);
    }

    /**
     * The mode row appears when 1005 is checked, the picker when fixed mode is also chosen, and
     * the summary when a point exists as well.
     */
    private void updateUsbBasePositionControls(
            CheckBox rtcm1005,
            View basePositionModeRow,
            AppCompatSpinner basePositionModeSpinner,
            Button chooseFixedLla,
            TextView fixedLlaSummary,
            boolean fixedLlaSelected
    ) {
        boolean basePositionSelected = rtcm1005.isChecked();
        basePositionModeRow.setVisibility(basePositionSelected ? View.VISIBLE : View.GONE);
        boolean manualBasePosition = basePositionSelected
                && basePositionModeSpinner.getSelectedItemPosition() == BASE_POSITION_MODE_FIXED_LLA;
        chooseFixedLla.setVisibility(manualBasePosition ? View.VISIBLE : View.GONE);
        fixedLlaSummary.setVisibility(manualBasePosition && fixedLlaSelected
                ? View.VISIBLE : View.GONE);
    }

    private void bindUsbFixedLlaSummary(
            TextView summary,
            UsbDeviceInitialConfig.FixedLla fixedLla
    ) {
        if (fixedLla == null) {
            summary.setText("");
            return;
        }
        summary.setText(getString(
                R.string.usb_fixed_lla_summary,
                fixedLla.getPointName(),
                fixedLla.getLatitude(),
                fixedLla.getLongitude(),
                fixedLla.getAltitude()
        ));
    }

    /**
     * The output follows the order of the canonical message list rather than the set's order, so
     * the summary stays stable between openings; an empty result shows the "none selected" text.
     */
    private void updateUsbNmeaSummary(
            TextView summary,
            java.util.Set<String> selectedMessages
    ) {
        StringBuilder text = new StringBuilder();
        for (String message : UsbDeviceInitialConfig.nmeaMessages()) {
            if (selectedMessages.contains(message)) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(message);
            }
        }
        updateUsbMessageSummaryText(summary, text);
    }

    private void updateUsbRtcmSummary(
            TextView summary,
            java.util.Set<Integer> selectedMessages
    ) {
        StringBuilder text = new StringBuilder();
        for (int message : UsbDeviceInitialConfig.rtcmMessages()) {
            if (selectedMessages.contains(message)) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(message);
            }
        }
        updateUsbMessageSummaryText(summary, text);
    }

    private void updateUsbMessageSummaryText(TextView summary, StringBuilder text) {
        if (text.length() == 0) {
            summary.setText(R.string.usb_messages_none_selected);
        } else {
            summary.setText(text.toString());
        }
    }

    /**
     * Position 0 or no selection means no override. Other entries are parsed and passed through
     * normalizeOverride, and unparsable text also yields no override.
     */
    private int selectedUsbBaudRateOverride(AppCompatSpinner spinner) {
        if (spinner.getSelectedItemPosition() <= 0 || spinner.getSelectedItem() == null) {
            return UsbDeviceBaudRateStore.USE_SYSTEM_BAUD_RATE;
        }
        try {
            return UsbDeviceBaudRateStore.normalizeOverride(
                    Integer.parseInt(spinner.getSelectedItem().toString())
            );
        } catch (NumberFormatException ignored) {
            return UsbDeviceBaudRateStore.USE_SYSTEM_BAUD_RATE;
        }
    }

    private int getSystemBaudRate() {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getInt("baud_rate", UsbDeviceBaudRateStore.DEFAULT_SYSTEM_BAUD_RATE);
    }

    /**
     * Without an endpoint or store, the system preference rate is used; otherwise the store
     * resolves the port's override against it.
     */
    private int getEffectiveUsbBaudRate(UsbDeviceEndpoint endpoint) {
        int systemBaudRate = getSystemBaudRate();
        return endpoint == null || usbBaudRateStore == null ? systemBaudRate
                : usbBaudRateStore.resolveEffectiveBaudRate(endpoint, systemBaudRate);
    }

    /**
     * Tells SerialService, through a start intent, to re-read raw-logging settings after they
     * change in a dialog.
     */
    private void requestRawLoggingRefresh() {
        Intent intent = new Intent(requireContext(), SerialService.class);
        intent.setAction("com.dravenix.rtk.bridge.SAVE_LOG");
        intent.putExtra("raw_log_force_refresh", true);
        requireActivity().startService(intent);
    }

    /**
     * The NMEA, RTCM3 and base checkboxes are display-only: they are set from the role and
     * disabled. The OK handler recomputes the stored flags from the role the same way. The section
     * is dimmed when initial commands are off.
     */
    private void updateBleInitialCommandOptions(
            ViewGroup nmeaOptions,
            AppCompatSpinner role,
            CheckBox rtcm3,
            CheckBox basePositionEnabled,
            View basePositionModeRow,
            AppCompatSpinner basePositionMode,
            Button chooseFixedLla,
            TextView fixedLlaSummary,
            boolean fixedLlaSelected,
            CheckBox nmea,
            BleDeviceConfig.Role selectedRole,
            boolean initialCommandEnabled,
            boolean roleSetByProject
    ) {
        rtcm3.setChecked(selectedRole != BleDeviceConfig.Role.ROVER);
        nmea.setChecked(true);
        basePositionEnabled.setChecked(selectedRole == BleDeviceConfig.Role.BASE);
        basePositionEnabled.setVisibility(selectedRole == BleDeviceConfig.Role.BASE
                ? View.VISIBLE : View.GONE);
        basePositionModeRow.setVisibility(selectedRole == BleDeviceConfig.Role.BASE
                ? View.VISIBLE : View.GONE);
        nmeaOptions.setAlpha(initialCommandEnabled ? 1f : 0.45f);
        role.setEnabled(initialCommandEnabled && !roleSetByProject);
        rtcm3.setEnabled(false);
        nmea.setEnabled(false);
        basePositionEnabled.setEnabled(false);
        basePositionMode.setEnabled(initialCommandEnabled
                && selectedRole == BleDeviceConfig.Role.BASE);
        updateFixedLlaControls(chooseFixedLla, fixedLlaSummary, selectedRole,
                initialCommandEnabled, basePositionMode.getSelectedItemPosition(),
                fixedLlaSelected);
    }

    /**
     * The picker shows for a base in fixed mode and is enabled only when initial commands are on.
     * The summary shows when a point is also chosen.
     */
    private void updateFixedLlaControls(
            Button chooseFixedLla,
            TextView fixedLlaSummary,
            BleDeviceConfig.Role selectedRole,
            boolean initialCommandEnabled,
            int basePositionModeIndex,
            boolean fixedLlaSelected
    ) {
        boolean manualBasePosition = selectedRole == BleDeviceConfig.Role.BASE
                && basePositionModeIndex == BASE_POSITION_MODE_FIXED_LLA;
        chooseFixedLla.setVisibility(manualBasePosition ? View.VISIBLE : View.GONE);
        chooseFixedLla.setEnabled(initialCommandEnabled && manualBasePosition);
        fixedLlaSummary.setVisibility(manualBasePosition && fixedLlaSelected
                ? View.VISIBLE : View.GONE);
    }

    private void bindFixedLlaSummary(TextView summary, BleDeviceConfig.FixedLla fixedLla) {
        if (fixedLla == null) {
            summary.setText("");
            return;
        }
        summary.setText(getString(
                R.string.ble_fixed_lla_summary,
                fixedLla.getPointName(),
                fixedLla.getLatitude(),
                fixedLla.getLongitude(),
                fixedLla.getAltitude()
        ));
    }

    /**
     * Same 0–100 m check as the TCP/USB dialog. It returns false after showing the error so the
     * caller keeps its dialog open.
     */
    private boolean saveDeviceHeight(DeviceEndpoint endpoint, EditText heightInput, UnitSettings unitSettings) {
        double displayValue;
        try {
            displayValue = Double.parseDouble(heightInput.getText().toString().trim());
        } catch (NumberFormatException ex) {
            heightInput.setError(getString(R.string.antenna_height_invalid_unit,
                    unitSettings.metersToElevationInput(100.0),
                    unitSettings.elevationInputSymbol()));
            return false;
        }
        double meters = unitSettings.elevationInputToMeters(displayValue);
        if (!Double.isFinite(meters)
                || meters < 0.0
                || meters > 100.0) {
            heightInput.setError(getString(R.string.antenna_height_invalid_unit,
                    unitSettings.metersToElevationInput(100.0),
                    unitSettings.elevationInputSymbol()));
            return false;
        }
        mapHeightManager.setAntennaHeight(endpoint, meters);
        return true;
    }

    private TcpDeviceEndpoint findTcpProfile(String profileId) {
        if (profileId == null) {
            return null;
        }
        for (TcpDeviceEndpoint endpoint : tcpProfiles) {
            if (profileId.equals(endpoint.getProfileId())) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Creates a profile when existingProfile is null, otherwise edits it. It is refused while
     * connected. Host must be non-empty and the port in 1..65535; the profile name may be empty.
     * An edit keeps the profile id and auto-reconnect. The saved profile becomes the selection.
     */
    private void showTcpProfileDialog(TcpDeviceEndpoint existingProfile) {
        if (!isAdded()) {
            return;
        }
        if (service != null && service.isConnected()) {
            return;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_tcp_profile, null);
        EditText profileNameInput = dialogView.findViewById(R.id.tcp_profile_name);
        EditText hostInput = dialogView.findViewById(R.id.tcp_profile_host);
        EditText portInput = dialogView.findViewById(R.id.tcp_profile_port);
        if (existingProfile != null) {
            profileNameInput.setText(existingProfile.getProfileName());
            hostInput.setText(existingProfile.getHost());
            portInput.setText(String.valueOf(existingProfile.getPort()));
        } else {
            portInput.setText(String.valueOf(DEFAULT_TCP_PORT));
        }
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(existingProfile == null ? R.string.tcp_profile_create_title : R.string.tcp_profile_edit_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tcp_profile_save, null)
                .create();
        // The save listener is installed after the dialog is shown so invalid input keeps the
        // dialog open with field errors.
        dialog.setOnShowListener(dialogInterface ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String profileName = profileNameInput.getText().toString().trim();
                    String host = hostInput.getText().toString().trim();
                    String portText = portInput.getText().toString().trim();
                    boolean valid = true;
                    if (TextUtils.isEmpty(host)) {
                        hostInput.setError(getString(R.string.tcp_client_invalid_host));
                        valid = false;
                    }
                    int port = 0;
                    try {
                        port = Integer.parseInt(portText);
                        if (port < 1 || port > 65535) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex) {
                        portInput.setError(getString(R.string.tcp_client_invalid_port));
                        valid = false;
                    }
                    if (!valid) {
                        return;
                    }
                    TcpDeviceEndpoint endpoint;
                    if (existingProfile == null) {
                        endpoint = tcpProfileStore.newProfile(profileName, host, port);
                    } else {
                        endpoint = new TcpDeviceEndpoint(
                                existingProfile.getProfileId(),
                                profileName,
                                host,
                                port,
                                existingProfile.isAutoReconnect()
                        );
                    }
                    // An edited profile no longer in the list, for example after a delete, is
                    // appended instead of replaced.
                    int index = existingProfile == null ? -1 : tcpProfiles.indexOf(existingProfile);
                    if (index >= 0) {
                        tcpProfiles.set(index, endpoint);
                    } else {
                        tcpProfiles.add(endpoint);
                    }
                    selectedTcpProfile = endpoint;
                    tcpProfileStore.saveProfiles(tcpProfiles);
                    tcpProfileStore.saveSelectedProfile(endpoint);
                    rebuildMainDeviceItems();
                    updateListVisibility();
                    updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
                    dialog.dismiss();
                })
        );
        dialog.show();
    }

    /**
     * Refused while connected. Deleting the selected profile moves the selection to the first
     * remaining profile, or to null when none remain.
     */
    private void confirmDeleteTcpProfile(TcpDeviceEndpoint endpoint) {
        if (!isAdded()) {
            return;
        }
        if (service != null && service.isConnected()) {
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tcp_profile_delete_title)
                .setMessage(getString(R.string.tcp_profile_delete_message, endpoint.getProfileName()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    tcpProfiles.remove(endpoint);
                    if (selectedTcpProfile != null && selectedTcpProfile.getProfileId().equals(endpoint.getProfileId())) {
                        selectedTcpProfile = tcpProfiles.isEmpty() ? null : tcpProfiles.get(0);
                    }
                    tcpProfileStore.saveProfiles(tcpProfiles);
                    tcpProfileStore.saveSelectedProfile(selectedTcpProfile);
                    rebuildMainDeviceItems();
                    updateListVisibility();
                    updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
                })
                .show();
    }

    private void saveLinkTypePreference(int linkType) {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putInt("link_type", linkType)
                .apply();
    }

    @SuppressLint("MissingPermission")
    private void saveBleSelection(BluetoothDevice device, String name) {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putString("selected_ble_address", device.getAddress())
                .putString("selected_ble_name", name)
                .apply();
    }

    /**
     * getName() needs BLUETOOTH_CONNECT on Android 12 and later and throws SecurityException
     * without it, so a failure falls back to bleNameCache.
     */
    @SuppressLint("MissingPermission")
    private String getCachedBleName(BluetoothDevice device) {
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException ignored) {
        }
        if (name == null || name.trim().isEmpty()) {
            name = bleNameCache.get(device.getAddress());
        }
        return name;
    }

    /**
     * The live or cached name is tried first; the saved name applies only to the saved address.
     */
    private String resolveBleName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        String displayName = getCachedBleName(device);
        if ((displayName == null || displayName.trim().isEmpty())
                && savedBleAddress != null
                && savedBleAddress.equals(device.getAddress())) {
            displayName = savedBleName;
        }
        return displayName;
    }

    /**
     * Identifies the peripheral selected as the most recent BLE connection.
     */
    private boolean isLastConnectedBleDevice(BluetoothDevice device) {
        return device != null
                && lastConnectedBleAddress != null
                && lastConnectedBleAddress.equals(device.getAddress());
    }

    @SuppressLint("MissingPermission")
    private void restoreLastConnectedBleDevice() {
        if (lastConnectedBleApplied || bluetoothAdapter == null || !isAdded()) {
            lastConnectedBleApplied = true;
            return;
        }
        lastConnectedBleApplied = true;
        if (savedBleAddress == null || savedBleAddress.isEmpty()) {
            return;
        }
        try {
            if (savedBleName != null && !savedBleName.trim().isEmpty()) {
                bleNameCache.put(savedBleAddress, savedBleName);
            }
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(savedBleAddress);
            bleDevices.clear();
            bleDevices.add(device);
            selectedBleDevice = device;
        } catch (IllegalArgumentException | SecurityException ex) {
            AppLogger.w(TAG, "Skipping last connected BLE device with invalid address: "
                    + savedBleAddress, ex);
        }
        if (bleListAdapter != null) {
            rebuildBleDeviceItems();
        }
        updateBleListSelection();
        updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
    }

    /**
     * The "filter_ble_name" preference, on by default, limits scan results to names starting with
     * BLE_SCAN_NAME_PREFIX.
     */
    private boolean matchesBleScanFilter(String name) {
        if (name == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean enableNameFilter = prefs.getBoolean("filter_ble_name", true);
        if (!enableNameFilter) {
            return true;
        }
        return name.startsWith(BLE_SCAN_NAME_PREFIX);
    }

    @SuppressLint("MissingPermission")
    private void selectPreferredBleDeviceIfNeeded() {
        if (selectedBleDevice != null) {
            return;
        }
        BluetoothDevice candidate = null;
        for (BluetoothDevice device : bleDevices) {
            String name = resolveBleName(device);
            if (name != null && name.startsWith(DEFAULT_BLE_NAME_PREFIX)) {
                candidate = device;
                break;
            }
        }
        if (candidate == null) {
            return;
        }
        selectedBleDevice = candidate;
        savedBleAddress = candidate.getAddress();
        savedBleName = resolveBleName(candidate);
        saveBleSelection(selectedBleDevice, savedBleName);
    }

    /**
     * The checked row is found by address in bleDevices, whose indices match the adapter rows. No
     * match clears the choice.
     */
    private void updateBleListSelection() {
        if (bleListView == null) {
            return;
        }
        if (selectedBleDevice == null) {
            bleListView.clearChoices();
            return;
        }
        for (int i = 0; i < bleDevices.size(); i++) {
            BluetoothDevice device = bleDevices.get(i);
            if (selectedBleDevice.getAddress().equals(device.getAddress())) {
                bleListView.setItemChecked(i, true);
                return;
            }
        }
        bleListView.clearChoices();
    }

    /**
     * Toggles: disconnects when connected, otherwise starts a connect for the selected link. Taps
     * during an attempt are ignored. The debug transport takes over USB and BLE connects when its
     * preferences are set.
     */
    private void onConnectButtonClicked() {
        if (service == null) {
            Toast.makeText(getActivity(), "Service not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        if (connectInProgress) {
            return;
        }
        if (service.isConnected()) {
            service.disconnect();
            return;
        }
        if (shouldUseDebugTransport()) {
            connectDebugTransport();
            return;
        }
        switch (currentLinkSelection) {
            case Constants.LINK_TYPE_USB:
                connectUsb();
                break;
            case Constants.LINK_TYPE_BLE:
                connectBle();
                break;
            case Constants.LINK_TYPE_TCP:
                connectTcpProfile();
                break;
            case Constants.LINK_TYPE_INTERNAL:
                connectInternalGnss();
                break;
        }
    }

    /**
     * Needs both "ppp_enabled" and "gnss_debug_mode"; TCP and internal links never use it.
     */
    private boolean shouldUseDebugTransport() {
        if (currentLinkSelection == Constants.LINK_TYPE_TCP
                || currentLinkSelection == Constants.LINK_TYPE_INTERNAL) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        return prefs.getBoolean("ppp_enabled", false) && prefs.getBoolean("gnss_debug_mode", false);
    }

    private boolean hasInternalGnssPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestInternalGnssPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.internal_gnss_permission_title)
                    .setMessage(R.string.internal_gnss_permission_rationale)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.continue_label,
                            (dialog, which) -> requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_INTERNAL_GNSS_PERMISSION))
                    .show();
            return;
        }
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_INTERNAL_GNSS_PERMISSION);
    }

    private void showInternalGnssPermissionSettingsDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.internal_gnss_permission_title)
                .setMessage(R.string.internal_gnss_permission_settings_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
                    startActivity(intent);
                })
                .show();
    }

    private boolean isInternalGnssEnabled() {
        LocationManager locationManager = (LocationManager) requireContext()
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks permission, then that the GPS provider is on, before starting the attempt. The
     * connect runs on the main thread, and refreshConnectionState syncs the UI straight after.
     * Failures reset the attempt and show the exception message.
     */
    private void connectInternalGnss() {
        if (service == null || !isAdded()) {
            return;
        }
        if (!hasInternalGnssPermission()) {
            requestInternalGnssPermission();
            return;
        }
        if (!isInternalGnssEnabled()) {
            Toast.makeText(getActivity(), R.string.internal_gnss_disabled,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        beginConnectAttempt(false);
        try {
            service.connect(DeviceTransportFactory.create(
                    requireContext(),
                    internalGnssEndpoint,
                    null,
                    baudRate,
                    false,
                    false
            ));
            service.updateConnectionInfo(new SerialService.ConnectionInfo(
                    Constants.LINK_TYPE_INTERNAL,
                    internalGnssEndpoint.getDisplayName(),
                    getString(R.string.internal_gnss_detail_connected)
            ));
            saveLinkTypePreference(Constants.LINK_TYPE_INTERNAL);
            refreshConnectionState();
        } catch (Exception e) {
            finishConnectAttempt(false);
            AppLogger.e(TAG, "Internal GNSS connection failed", e);
            Toast.makeText(getActivity(),
                    getString(R.string.internal_gnss_connect_failed, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void connectTcpProfile() {
        if (selectedTcpProfile == null) {
            Toast.makeText(getActivity(), R.string.tcp_profiles_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        connectTcp(selectedTcpProfile);
    }

    /**
     * The socket connect runs on a worker thread so the UI does not block. Success and failure are
     * posted back to the main thread. There the connection details and link type are recorded,
     * unless the fragment or the service has gone in the meantime.
     */
    private void connectTcp(TcpDeviceEndpoint endpoint) {
        if (service == null || !isAdded()) {
            return;
        }
        tcpProfileStore.saveSelectedProfile(endpoint);
        beginConnectAttempt(false);
        new Thread(() -> {
            try {
                TcpClientTransport transport = (TcpClientTransport) DeviceTransportFactory.create(
                        requireContext(),
                        endpoint,
                        null,
                        baudRate,
                        false,
                        false
                );
                service.connect(transport);
                mainHandler.post(() -> {
                    if (!isAdded() || service == null) {
                        return;
                    }
                    service.updateConnectionInfo(new SerialService.ConnectionInfo(
                            Constants.LINK_TYPE_TCP,
                            endpoint.getDisplayName(),
                            getString(R.string.tcp_client_read_only_detail)
                    ));
                    saveLinkTypePreference(Constants.LINK_TYPE_TCP);
                    updateSelectedInfo(service.getConnectionInfo());
                    refreshConnectionState();
                });
            } catch (Exception e) {
                AppLogger.e(TAG, "TCP connection failed", e);
                mainHandler.post(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    finishConnectAttempt(false);
                    Toast.makeText(getActivity(),
                            getString(R.string.tcp_client_connect_failed, e.getMessage()),
                            Toast.LENGTH_SHORT).show();
                });
            }
        }, "Devices-TcpConnect").start();
    }

    /**
     * Connects a dummy transport named by the PPP mode preference, CLAS or PPP, and labelled with
     * the currently selected link type.
     */
    private void connectDebugTransport() {
        if (service == null) {
            return;
        }
        try {
            beginConnectAttempt(false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            String simName = prefs.getInt("ppp_pmode", Constants.DEFAULT_PPP_PMODE) == Constants.PPP_MODE_CLAS ? "Debug CLAS" : "Debug PPP";
            service.connect(new DummyTransport());
            service.updateConnectionInfo(new SerialService.ConnectionInfo(
                    currentLinkSelection,
                    simName,
                    "Dummy transport"
            ));
            refreshConnectionState();
        } catch (Exception e) {
            finishConnectAttempt(false);
            AppLogger.e(TAG, "Debug transport connection failed", e);
            Toast.makeText(getActivity(), "Debug transport failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without USB permission, the pending request is recorded with purpose CONNECT before
     * requestUsbPermission, whose timeout depends on that purpose. The attempt starts immediately,
     * so the 5 s connect timeout and the 5 s permission timeout both run while the system dialog
     * is up.
     */
    private void connectUsb() {
        if (!checkUsbHostAvailable()) {
            return;
        }
        if (selectedUsbEndpoint == null) {
            Toast.makeText(getActivity(), "Select a USB device", Toast.LENGTH_SHORT).show();
            return;
        }
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Toast.makeText(getActivity(), "USB manager unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        UsbDevice device = selectedUsbEndpoint.getUsbDevice();
        if (!usbManager.hasPermission(device)) {
            pendingUsbDevice = device;
            pendingUsbPreconfigureEndpoint = null;
            pendingUsbPermissionPurpose = UsbPermissionPurpose.CONNECT;
            beginConnectAttempt(false);
            requestUsbPermission(device);
            return;
        }
        beginConnectAttempt(false);
        openUsbDevice(device);
    }

    @SuppressLint("MissingPermission")
    private void connectBle() {
        AppLogger.d(TAG, "connectBle: begin, selectedBleDevice="
                + (selectedBleDevice == null ? "null" : selectedBleDevice.getAddress())
                + ", savedBleAddress=" + savedBleAddress
                + ", bleScanning=" + bleScanning
                + ", serviceConnected=" + (service != null && service.isConnected()));

        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth not available", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(getActivity(), "Enable Bluetooth first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasBlePermissions()) {
            requestBlePermissions();
            return;
        }
        BluetoothDevice device = selectedBleDevice;
        if (device == null && savedBleAddress != null && !savedBleAddress.isEmpty()) {
            try {
                device = bluetoothAdapter.getRemoteDevice(savedBleAddress);
                selectedBleDevice = device;
            } catch (IllegalArgumentException | SecurityException e) {
                AppLogger.e(TAG, "Invalid BLE address: " + savedBleAddress, e);
            }
        }
        if (device == null) {
            Toast.makeText(getActivity(), "Select a BLE device", Toast.LENGTH_SHORT).show();
            return;
        }
        stopBleScan();
        beginConnectAttempt(true);
        String deviceName = resolveBleName(device);
        if (deviceName == null || deviceName.trim().isEmpty()) {
            deviceName = device.getAddress();
        }
        savedBleAddress = device.getAddress();
        savedBleName = deviceName;
        saveBleSelection(device, deviceName);
        final BluetoothDevice finalDevice = device;
        final String finalDeviceName = deviceName;
        // The actual connect runs on the next main-loop turn
        mainHandler.post(() -> performBleConnect(finalDevice, finalDeviceName));
    }

    /**
     * The code does not treat the return of service.connect as success. The outcome reaches
     * updateConnectionState through the listener, and the BLE timeout handles silence. Exceptions
     * end the attempt immediately.
     */
    private void performBleConnect(BluetoothDevice device, String deviceName) {
        try {
            AppLogger.d(TAG, "connectBle: creating transport for device=" + deviceName
                    + " (" + device.getAddress() + ")");
            BleDeviceEndpoint endpoint = new BleDeviceEndpoint(
                    device,
                    deviceName,
                    device.getAddress(),
                    bleDeviceConfigStore.load(device.getAddress(), getCurrentProjectTemplate())
            );
            BleSerialTransport transport = (BleSerialTransport) DeviceTransportFactory.create(
                    requireContext(),
                    endpoint,
                    null,
                    baudRate,
                    false,
                    false
            );
            service.connect(transport);
            AppLogger.d(TAG, "connectBle: service.connect returned, transportConnected=" + transport.isConnected());
        } catch (Exception e) {
            finishConnectAttempt(false);
            AppLogger.e(TAG, "BLE connection failed", e);
            Toast.makeText(getActivity(), "BLE connection failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void scheduleBleConnectTimeout() {
        cancelBleConnectTimeout();
        mainHandler.postDelayed(bleConnectTimeoutRunnable, getBleConnectTimeoutMs());
    }

    private void cancelBleConnectTimeout() {
        mainHandler.removeCallbacks(bleConnectTimeoutRunnable);
    }

    private void scheduleConnectTimeout() {
        cancelConnectTimeout();
        mainHandler.postDelayed(connectTimeoutRunnable, getConnectTimeoutMs());
    }

    private void cancelConnectTimeout() {
        mainHandler.removeCallbacks(connectTimeoutRunnable);
    }

    /**
     * The "ble_connect_timeout_sec" preference, default 3, is clamped to at least 1 s: 3 gives
     * 3000 ms and 0 gives 1000 ms.
     */
    private long getBleConnectTimeoutMs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int seconds = Math.max(1, prefs.getInt("ble_connect_timeout_sec", 3));
        return seconds * 1000L;
    }

    private long getConnectTimeoutMs() {
        return 5000L;
    }

    /**
     * Marks an attempt as pending, arms the matching timeout and locks the UI. Only a BLE attempt
     * arms the one-time ignore of a disconnected report.
     */
    private void beginConnectAttempt(boolean bleAttempt) {
        connectInProgress = true;
        bleConnectInProgress = bleAttempt;
        if (bleAttempt) {
            ignoreNextBleDisconnectedCallback = true;
            scheduleBleConnectTimeout();
        } else {
            ignoreNextBleDisconnectedCallback = false;
            scheduleConnectTimeout();
        }
        updateConnectButtonState(false);
        updateBleConnectingOverlay();
        updateLinkRefreshVisibility(currentLinkSelection);
        updateLinkSelectorState();
        updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
    }

    /**
     * Used on failure and timeout paths. It resets the flags and redraws the controls but leaves
     * the service alone; callers that need it disconnect it themselves.
     */
    private void finishConnectAttempt(boolean connected) {
        cancelBleConnectTimeout();
        cancelConnectTimeout();
        connectInProgress = false;
        bleConnectInProgress = false;
        ignoreNextBleDisconnectedCallback = false;
        updateConnectButtonState(connected);
        updateBleConnectingOverlay();
        updateLinkRefreshVisibility(currentLinkSelection);
        updateLinkSelectorState();
        updateSelectedInfo(service != null ? service.getConnectionInfo() : null);
    }

    /**
     * The broadcast is limited to this package, and the PendingIntent is mutable so that the system
     * can add the device and the grant to it. The timeout is 30 s for a preconfigure request and
     * 5 s for a connect request. For that reason pendingUsbPermissionPurpose must be set before this
     * call, as both callers do.
     */
    private void requestUsbPermission(@NonNull UsbDevice device) {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent("com.dravenix.rtk.bridge.GRANT_USB");
        intent.setPackage(requireActivity().getPackageName());
        PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
                requireContext(), 0, intent, flags);
        // A new request replaces the previous timeout.
        permissionHandler.removeCallbacks(permissionTimeout);
        permissionHandler.postDelayed(permissionTimeout,
                pendingUsbPermissionPurpose == UsbPermissionPurpose.PRECONFIGURE
                        ? 30_000 : 5_000);
        usbManager.requestPermission(
                device,
                usbPermissionIntent
        );
    }

    /**
     * With permission already held the dialog opens at once. Otherwise the endpoint is parked with
     * purpose PRECONFIGURE, and the grant receiver opens the dialog when permission arrives.
     */
    private void showUsbPreconfigureDialog(UsbDeviceEndpoint endpoint) {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Toast.makeText(requireContext(), R.string.usb_manager_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        UsbDevice device = endpoint.getUsbDevice();
        if (usbManager.hasPermission(device)) {
            showDevicePreconfigureDialog(endpoint);
            return;
        }
        pendingUsbDevice = device;
        pendingUsbPreconfigureEndpoint = endpoint;
        pendingUsbPermissionPurpose = UsbPermissionPurpose.PRECONFIGURE;
        requestUsbPermission(device);
    }

    /**
     * Builds transports from selectedUsbEndpoint. A MAIN port that cannot be built ends the
     * attempt. An AUX port is looked for first through the two-port path and then, if still
     * absent, through the dual-serial search. Both go to the service, and the port label is
     * recorded as the connection name.
     */
    private void openUsbDevice(@NonNull UsbDevice device) {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null || service == null) {
            finishConnectAttempt(false);
            return;
        }
        try {
            UsbSerialTransport mainTransport = createUsbTransportForItem(usbManager, selectedUsbEndpoint);
            if (mainTransport == null) {
                finishConnectAttempt(false);
                Toast.makeText(getActivity(), "Failed to open MAIN USB device", Toast.LENGTH_SHORT).show();
                return;
            }

            UsbSerialTransport auxTransport = null;
            if (isMa10pSupportEnabled()) {
                auxTransport = createMa10pAuxTransportIfMatched(usbManager, selectedUsbEndpoint);
            }
            if (auxTransport == null && isDualSerialEnabled()) {
                auxTransport = createAuxUsbTransportIfAvailable(usbManager, selectedUsbEndpoint);
            }

            service.connect(mainTransport, auxTransport);
            String portLabel = selectedUsbEndpoint != null && selectedUsbEndpoint.getDriver() != null
                    ? getUsbPortLabel(selectedUsbEndpoint)
                    : "USB";
            service.updateConnectionInfo(new SerialService.ConnectionInfo(
                    Constants.LINK_TYPE_USB,
                    portLabel,
                    ""
            ));
            saveLinkTypePreference(Constants.LINK_TYPE_USB);
            refreshConnectionState();
        } catch (Exception e) {
            finishConnectAttempt(false);
            AppLogger.e(TAG, "USB connection failed", e);
            Toast.makeText(getActivity(), "USB connection failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the port's effective baud rate and stored initial config; the overload with an explicit
     * rate, used for AUX ports, sends the default config instead.
     */
    private UsbSerialTransport createUsbTransportForItem(
            UsbManager usbManager,
            UsbDeviceEndpoint endpoint
    ) throws Exception {
        return createUsbTransportForItem(
                usbManager,
                endpoint,
                getEffectiveUsbBaudRate(endpoint),
                endpoint == null ? UsbDeviceInitialConfig.defaults()
                        : usbInitialConfigStore.load(endpoint)
        );
    }

    private UsbSerialTransport createUsbTransportForItem(
            UsbManager usbManager,
            UsbDeviceEndpoint endpoint,
            int baudRate
    ) throws Exception {
        return createUsbTransportForItem(
                usbManager,
                endpoint,
                baudRate,
                UsbDeviceInitialConfig.defaults()
        );
    }

    /**
     * DTR and RTS come from the "serial_dtr" and "serial_rts" preferences, both off by default.
     */
    private UsbSerialTransport createUsbTransportForItem(
            UsbManager usbManager,
            UsbDeviceEndpoint endpoint,
            int baudRate,
            UsbDeviceInitialConfig initialConfig
    ) throws Exception {
        if (endpoint == null) {
            return null;
        }
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean dtr = preferences.getBoolean("serial_dtr", false);
        boolean rts = preferences.getBoolean("serial_rts", false);
        return (UsbSerialTransport) DeviceTransportFactory.create(
                requireContext(),
                endpoint,
                usbManager,
                baudRate,
                dtr,
                rts,
                initialConfig
        );
    }

    /**
     * Picks the first other port in enumeration order that already has permission and opens
     * successfully; ports that fail to open are logged and skipped.
     */
    private UsbSerialTransport createAuxUsbTransportIfAvailable(
            UsbManager usbManager,
            UsbDeviceEndpoint mainEndpoint
    ) {
        if (mainEndpoint == null) {
            return null;
        }
        for (UsbDeviceEndpoint candidate : usbEndpoints) {
            if (candidate == null || isSameUsbPort(mainEndpoint, candidate)) {
                continue;
            }
            if (!usbManager.hasPermission(candidate.getUsbDevice())) {
                continue;
            }
            try {
                UsbSerialTransport transport = createUsbTransportForItem(usbManager, candidate, AUX_BAUD_RATE);
                if (transport != null) {
                    AppLogger.i(TAG, "Auto-selected AUX USB: deviceId=" + candidate.getUsbDevice().getDeviceId()
                            + ", port=" + candidate.getPort());
                    return transport;
                }
            } catch (Exception ex) {
                AppLogger.w(TAG, "Skip AUX USB candidate due to open failure: deviceId="
                        + candidate.getUsbDevice().getDeviceId() + ", port=" + candidate.getPort(), ex);
            }
        }
        return null;
    }

    /**
     * Collects driver-backed ports on the same device id as MAIN. MAIN must be the second of them
     * (index 1), and AUX is then the first (index 0). Example: ports [0, 1] with MAIN on port 1
     * map AUX to port 0; MAIN on port 0 shows a hint and opens no AUX.
     */
    private UsbSerialTransport createMa10pAuxTransportIfMatched(
            UsbManager usbManager,
            UsbDeviceEndpoint mainEndpoint
    ) {
        if (mainEndpoint == null) {
            return null;
        }

        ArrayList<UsbDeviceEndpoint> sameDevicePorts = new ArrayList<>();
        for (UsbDeviceEndpoint candidate : usbEndpoints) {
            if (candidate == null || candidate.getDriver() == null) {
                continue;
            }
            if (candidate.getUsbDevice().getDeviceId() == mainEndpoint.getUsbDevice().getDeviceId()) {
                sameDevicePorts.add(candidate);
            }
        }

        if (sameDevicePorts.size() < 2) {
            return null;
        }

        int mainIndex = -1;
        for (int i = 0; i < sameDevicePorts.size(); i++) {
            if (isSameUsbPort(sameDevicePorts.get(i), mainEndpoint)) {
                mainIndex = i;
                break;
            }
        }

        if (mainIndex != 1) {
            AppLogger.w(TAG, "MA-10P mode enabled but MAIN is port index " + mainIndex
                    + "; select Port 1 as MAIN for AUX to activate");
            Toast.makeText(getContext(), "MA-10P: select the 2nd port as MAIN to enable AUX", Toast.LENGTH_SHORT).show();
            return null;
        }

        UsbDeviceEndpoint auxEndpoint = sameDevicePorts.get(0);
        if (!usbManager.hasPermission(auxEndpoint.getUsbDevice())) {
            AppLogger.w(TAG, "MA-10P AUX candidate has no USB permission");
            return null;
        }

        try {
            UsbSerialTransport transport = createUsbTransportForItem(usbManager, auxEndpoint, AUX_BAUD_RATE);
            if (transport != null) {
                AppLogger.i(TAG, "MA-10P AUX mapped: MAIN(index=1)->AUX(index=0), auxDeviceId="
                        + auxEndpoint.getUsbDevice().getDeviceId() + ", auxPort=" + auxEndpoint.getPort());
            }
            return transport;
        } catch (Exception ex) {
            AppLogger.w(TAG, "Failed to open MA-10P AUX transport", ex);
            return null;
        }
    }

    private String getUsbPortLabel(UsbDeviceEndpoint item) {
        UsbSerialDriver driver = item.getDriver();
        if (driver == null) {
            return "<no driver>";
        }
        return getUsbPortLabel(item.getUsbDevice(), item.getPort(), driver);
    }

    /**
     * The label is the driver class name without "SerialDriver", in upper case: FtdiSerialDriver
     * gives "FTDI". A few vendor/product pairs get fixed labels from the code instead, and
     * multi-port drivers append ", Port n".
     */
    private String getUsbPortLabel(UsbDevice device, int port, UsbSerialDriver driver) {
        String driverName = driver.getClass().getSimpleName().replace("SerialDriver", "").toUpperCase(Locale.US);
        if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D5) {
            switch (port) {
                case 0:
                    return "MA-10P, QZS6C";
                case 1:
                    return "MA-10P, D10P";
                default:
                    return "MA-10P, Port " + port;
            }
        }
        if (device.getVendorId() == 0x0403 && device.getProductId() == 0x6001) {
            driverName = "NANO GPS";
        }
        if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D2) {
            driverName = "NANO RTK Receiver";
        }
        if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D3) {
            driverName = "NANO RTK Receiver";
        }
        int portCount = driver.getPorts().size();
        if (portCount > 1) {
            return driverName + ", Port " + port;
        }
        return driverName;
    }

    /**
     * One vendor/product pair exposes at most two ports in the list, even when its driver reports
     * more.
     */
    private int getVisibleUsbPortCount(UsbDevice device, UsbSerialDriver driver) {
        int portCount = driver.getPorts().size();
        if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D5) {
            return Math.min(portCount, 2);
        }
        return portCount;
    }

    private boolean isDualSerialEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        return preferences.getBoolean("dual_serial_enabled", false);
    }

    private boolean isMa10pSupportEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        return preferences.getBoolean("support_ma10p", false);
    }

    /**
     * Ports are compared by device id and port number, not by object, because endpoints are
     * recreated on each refresh.
     */
    private boolean isSameUsbPort(UsbDeviceEndpoint a, UsbDeviceEndpoint b) {
        return a.getUsbDevice().getDeviceId() == b.getUsbDevice().getDeviceId()
                && a.getPort() == b.getPort();
    }

    private boolean checkUsbHostAvailable() {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Toast.makeText(getActivity(), "USB host not supported", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Falls back to the default template when there is no session manager or no open project, so
     * per-device settings always have a template key.
     */
    private RtkProject.Template getCurrentProjectTemplate() {
        if (qgisProjectSessionManager == null) {
            return RtkProject.Template.DEFAULT;
        }
        RtkProject currentProject = qgisProjectSessionManager.getCurrentProject();
        return currentProject == null ? RtkProject.Template.DEFAULT : currentProject.getTemplate();
    }

    @SuppressLint("MissingPermission")
    private void showBleDeviceInfoDialog(BluetoothDevice device) {
        String title = resolveBleName(device);
        if (title == null || title.trim().isEmpty()) {
            title = device.getAddress();
        }
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // What the receiver reported, when the store's last connection was this device.
        DeviceInfoStore.Snapshot snapshot = DeviceInfoStore.getSnapshot();
        boolean known = device.getAddress().equalsIgnoreCase(snapshot.getDeviceAddress());
        String[] lines = new String[]{device.getAddress(),
                getString(R.string.device_properties_firmware) + ": "
                        + propertyValue(known ? snapshot.getFirmwareVersion() : null, false),
                getString(R.string.device_properties_wifi_ip) + ": "
                        + propertyValue(known ? snapshot.getWifiIpAddress() : null, false)};
        for (String line : lines) {
            TextView text = new TextView(requireContext());
            text.setText(line);
            text.setPadding(0, 0, 0, padding / 2);
            layout.addView(text);
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * NONE means no permission request is outstanding; the other values choose between opening the
     * port and opening the preconfigure dialog once permission is granted.
     */
    private enum UsbPermissionPurpose {
        NONE,
        CONNECT,
        PRECONFIGURE
    }

}
