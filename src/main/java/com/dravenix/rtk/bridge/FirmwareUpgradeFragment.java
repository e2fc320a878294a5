/*
 * Lets the user pick a USB serial port, open it through the bound SerialService, choose a firmware
 * file and send it to the receiver while showing progress and a status log. refresh() probes the
 * attached devices into listItems, and restoreSelectedState() then picks the selected row from
 * saved preferences. connectUsb() either opens the port at once or asks for USB permission and
 * waits for the GRANT_USB broadcast or a five second timeout. Once the service reports a
 * connection, the version and update buttons hand work to the service, whose callbacks drive the
 * progress bar and log. isUpdating and the service's connection state together decide, through
 * updateUiState(), which buttons, the spinner and the list are usable.
 */
package com.dravenix.rtk.bridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.dravenix.rtk.bridge.transport.UsbSerialTransport;
import com.dravenix.rtk.bridge.utils.AppLogger;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists one row per visible serial port of each attached USB device and runs the connect,
 * version-read and firmware-update flow for the selected row; the list rows are bound by the
 * adapter built in onCreate.
 */
public class FirmwareUpgradeFragment extends ListFragment {
    private static final String TAG = "FirmwareUpgradeFragment";
    /** Default baud rate of the main link; AUX ports always open at AUX_BAUD_RATE. */
    private static final int DEFAULT_FIRMWARE_BAUD_RATE = 230400;
    private static final int AUX_BAUD_RATE = 115200;
    /**
     * Preference key for the firmware baud rate; it is read in onCreate and written only by the
     * spinner listener when the choice changes.
     */
    private static final String PREFS_FIRMWARE_UPGRADE_BAUD_RATE = "firmware_upgrade_baud_rate";

    /**
     * One list row: a device plus a port index into its driver's port list; driver is null when
     * neither prober recognised the device, and port is then 0.
     */
    static class ListItem {
        UsbDevice device;
        int port;
        UsbSerialDriver driver;

        ListItem(UsbDevice device, int port, UsbSerialDriver driver) {
            this.device = device;
            this.port = port;
            this.driver = driver;
        }
    }

    /**
     * Rebuilt from scratch by every refresh, so ListItem objects do not survive a refresh; the
     * selection is therefore restored by device id and port, not by reference. The AUX lookups
     * also scan this list.
     */
    private final ArrayList<ListItem> listItems = new ArrayList<>();
    private ArrayAdapter<ListItem> listAdapter;
    /**
     * Always an element of listItems or null, because getView marks the selected row by reference
     * comparison.
     */
    private ListItem selectedItem;

    private Button refreshButton;
    private Button connectButton;
    private Button firmwareButton;
    private Button readVersionButton;
    private Button updateButton;
    private TextView firmwareFileText;
    private TextView updateStatusText;
    private TextView updatePercentText;
    private Spinner baudRateSpinner;
    private ScrollView updateStatusScroll;
    private ProgressBar updateProgressBar;

    /**
     * Set together with selectedFirmwareName, and only after the name has passed the extension
     * check in the picker callback.
     */
    private Uri selectedFirmwareUri;
    private String selectedFirmwareName;

    /**
     * Every assignment goes through normalizeFirmwareBaudRate or uses the default, so this holds a
     * value from firmware_baud_rates or DEFAULT_FIRMWARE_BAUD_RATE.
     */
    private int baudRate = DEFAULT_FIRMWARE_BAUD_RATE;
    /**
     * Only read from preferences and written back with the selection; nothing in this fragment
     * changes it.
     */
    private boolean forwardOnly = false;
    /**
     * Set when an update starts and cleared by the completion or failure callback; updateUiState
     * also sets it when the service reports a running update, but never clears it.
     */
    private boolean isUpdating = false;
    private int updateProgressValue = 0;
    /**
     * Holds the whole status text; the TextView is reset from it on each append instead of being
     * appended to directly.
     */
    private final StringBuilder updateStatusLog = new StringBuilder();

    private SerialService service;
    private boolean serviceBound = false;
    /**
     * The device a permission request is outstanding for; grant broadcasts for any other device
     * are ignored, and both the result and the timeout clear it.
     */
    private UsbDevice pendingUsbDevice;
    /** Device ids of the USB ports opened by this fragment for the current link. */
    private final ArrayList<Integer> linkUsbDeviceIds = new ArrayList<>();
    /**
     * Carries only the permission timeout, so cancelling it is independent of the UI posts made on
     * mainHandler.
     */
    private final Handler permissionHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires five seconds after a permission request unless the grant broadcast cancels it first;
     * clearing pendingUsbDevice makes a later grant broadcast fail the equality check, so no port
     * is opened after the timeout.
     */
    private final Runnable permissionTimeout = new Runnable() {
        @Override
        public void run() {
            // The fragment may be detached by the time the delayed runnable runs; getActivity()
            // would then be null.
            if (!isAdded()) return;
            Toast.makeText(getActivity(), R.string.usb_permission_timeout, Toast.LENGTH_SHORT).show();
            pendingUsbDevice = null;
        }
    };

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the fragment reaches the created state.
     */
    private final ActivityResultLauncher<Intent> firmwarePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (!isAdded()) return;
                // A cancelled picker or a result without an Intent leaves the earlier selection
                // untouched.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Uri fileUri = result.getData().getData();
                if (fileUri == null) return;

                // Keeps only the read and write grant bits, the only ones
                // takePersistableUriPermission accepts; if the provider does not offer a
                // persistable grant the call throws, and the selection still goes on with the
                // temporary grant.
                int grantFlags = result.getData().getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    requireContext().getContentResolver().takePersistableUriPermission(fileUri, grantFlags);
                } catch (Exception ignored) {
                }

                // The extension is checked on the display name because a content URI usually
                // carries no file name; e.g. "fw_2.BIN" passes, "fw.hex" is rejected with a toast
                // and the old selection is kept.
                String selectedName = resolveDisplayName(fileUri);
                if (!isSupportedFirmwareFileName(selectedName)) {
                    Toast.makeText(getActivity(), R.string.firmware_file_type_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }

                selectedFirmwareUri = fileUri;
                selectedFirmwareName = selectedName;
                updateSelectedFileLabel();
                updateUiState();
            });

    /**
     * Posting to mainHandler keeps the UI refresh on the main thread, whatever thread the service
     * calls the listener from.
     */
    private final SerialService.ConnectionStateListener connectionStateListener =
            (connected, info) -> mainHandler.post(this::updateUiState);

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The listener is added on each bind, and removed again on disconnect and in onDetach,
            // so the service holds no reference to a detached fragment.
            service = ((SerialService.SerialBinder) binder).getService();
            service.addConnectionStateListener(connectionStateListener);
            updateUiState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (service != null) {
                service.removeConnectionStateListener(connectionStateListener);
            }
            service = null;
            updateUiState();
        }
    };

    /**
     * Handles the permission result for pendingUsbDevice and USB detach events; it is registered
     * only between onStart and onStop.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravenix.rtk.bridge.GRANT_USB".equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // Matching against pendingUsbDevice ignores grants that belong to other screens or
                // to a request that has already timed out.
                if (device != null && device.equals(pendingUsbDevice)) {
                    permissionHandler.removeCallbacks(permissionTimeout);
                    pendingUsbDevice = null;
                    if (granted) {
                        // Opens the selected row's port, not only the granted device; the granted
                        // device is used for the VID/PID text.
                        openUsbDevice(device);
                    } else {
                        Toast.makeText(getActivity(), R.string.usb_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && service != null && service.isConnected()) {
                    SerialService.ConnectionInfo info = service.getConnectionInfo();
                    // Link type 0 is what openUsbDevice stores for a USB link. Only a detach of a
                    // device the link uses drops it; if those devices are unknown, any detach does.
                    if (info != null && info.linkType == Constants.LINK_TYPE_USB
                            && (linkUsbDeviceIds.isEmpty() || linkUsbDeviceIds.contains(device.getDeviceId()))) {
                        service.disconnect();
                    }
                }
                // Refreshes after every detach, even one that did not touch the link, so rows of
                // the removed device disappear.
                refresh();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        baudRate = normalizeFirmwareBaudRate(prefs.getInt(PREFS_FIRMWARE_UPGRADE_BAUD_RATE, DEFAULT_FIRMWARE_BAUD_RATE));
        forwardOnly = prefs.getBoolean("forward_only", false);

        // Resource id 0 is passed because getView inflates device_list_item itself instead of
        // relying on ArrayAdapter's default binding.
        listAdapter = new ArrayAdapter<ListItem>(requireActivity(), 0, listItems) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ListItem item = listItems.get(position);
                // Reuses the recycled row view when the ListView hands one back, inflating only on
                // first use.
                if (view == null) {
                    view = requireActivity().getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
                }

                // Reference comparison works because selectedItem is always taken from the current
                // listItems.
                if (item == selectedItem) {
                    view.setBackgroundResource(R.color.list_item_selected);
                } else {
                    view.setBackgroundResource(android.R.color.transparent);
                }

                TextView text1 = view.findViewById(R.id.text1);
                TextView text2 = view.findViewById(R.id.text2);

                // Rows without a driver stay visible but are shown in the secondary colour;
                // clicking them clears the selection.
                if (item.driver == null) {
                    text1.setText("<no driver>");
                    text1.setTextColor(getResources().getColor(R.color.secondary_text));
                } else {
                    text1.setText(getUsbPortLabel(item));
                    text1.setTextColor(getResources().getColor(R.color.primary_text));
                }

                // %04X pads to four upper-case hex digits, so a product id of 0x6001 is shown as
                // "Product 6001".
                text2.setText(String.format(
                        Locale.US,
                        "Vendor %04X, Product %04X",
                        item.device.getVendorId(),
                        item.device.getProductId()));
                return view;
            }
        };
    }

    @Override
    public void onAttach(@NonNull android.content.Context context) {
        // Starting the service before binding keeps it running after this fragment unbinds, so an
        // open link or an update can outlive the screen.
        super.onAttach(context);
        Intent intent = new Intent(context, SerialService.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Marked bound at once, before onServiceConnected runs, so onDetach unbinds even if the
        // connection never completed.
        serviceBound = true;
    }

    @Override
    public void onDetach() {
        // The listener is removed before unbinding so the service stops calling into this
        // fragment.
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
        requireActivity().registerReceiver(usbReceiver, filter);
        // Brings the buttons in line with any connection or update state the service gained while
        // the fragment was stopped.
        updateUiState();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            requireActivity().unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        refreshButton = view.findViewById(R.id.button_refresh);
        connectButton = view.findViewById(R.id.button_connect);
        firmwareButton = view.findViewById(R.id.button_firmware);
        readVersionButton = view.findViewById(R.id.button_read_version);
        updateButton = view.findViewById(R.id.button_update);
        firmwareFileText = view.findViewById(R.id.text_firmware_file);
        updateStatusText = view.findViewById(R.id.text_update_status);
        updatePercentText = view.findViewById(R.id.text_update_percent);
        baudRateSpinner = view.findViewById(R.id.firmware_baud_rate_spinner);
        updateStatusScroll = view.findViewById(R.id.scroll_update_status);
        updateProgressBar = view.findViewById(R.id.progress_update);

        // The spinner is set up before the initial updateUiState so its enabled state is applied
        // to a configured view.
        setupBaudRateSpinner();

        if (refreshButton != null) {
            refreshButton.setOnClickListener(v -> onRefreshClicked());
        }
        if (connectButton != null) {
            connectButton.setOnClickListener(v -> onConnectClicked());
        }
        if (firmwareButton != null) {
            firmwareButton.setOnClickListener(v -> pickFirmwareFile());
        }
        if (readVersionButton != null) {
            readVersionButton.setOnClickListener(v -> onReadVersionClicked());
        }
        if (updateButton != null) {
            updateButton.setOnClickListener(v -> onUpdateClicked());
        }
        if (updateProgressBar != null) {
            updateProgressBar.setIndeterminate(false);
            updateProgressBar.setMax(100);
            updateProgressBar.setProgress(0);
        }

        setProgressPercentText(0);
        // Starts the log with the idle message; an update later clears it completely through
        // clearUpdateStatusLog.
        resetUpdateStatusLog(getString(R.string.firmware_status_idle));
        updateSelectedFileLabel();
        updateUiState();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Customises the ListFragment's empty view text before the adapter is reattached.
        super.onActivityCreated(savedInstanceState);
        setListAdapter(null);
        View emptyView = getListView().getEmptyView();
        if (emptyView instanceof TextView) {
            TextView emptyText = (TextView) emptyView;
            emptyText.setText("<no USB devices found>");
            emptyText.setTextSize(18);
            emptyText.setTextColor(getResources().getColor(R.color.text_secondary));
        }
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        // Rescans USB devices on every resume, so devices plugged in while the screen was hidden
        // appear.
        super.onResume();
        requireActivity().setTitle(R.string.title_firmware_upgrade);
        refresh();
        updateUiState();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (isUpdating) return;
        if (service != null && service.isConnected()) return;

        ListItem item = listItems.get(position);
        if (item.driver == null) {
            Toast.makeText(getActivity(), "no driver", Toast.LENGTH_SHORT).show();
            selectedItem = null;
        } else {
            selectedItem = item;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // Saves device id, port, baud and forward_only together so the selection survives a
            // refresh or restart.
            prefs.edit()
                    .putInt("selected_device_id", selectedItem.device.getDeviceId())
                    .putInt("selected_port", selectedItem.port)
                    .putInt("selected_baud", baudRate)
                    .putBoolean("forward_only", forwardOnly)
                    .apply();
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Refresh first drops any open link, since the rows it rebuilds would no longer match the open
     * port.
     */
    private void onRefreshClicked() {
        if (isUpdating) return;
        if (service != null && service.isConnected()) {
            service.disconnect();
        }
        refresh();
        updateUiState();
    }

    /**
     * The connect button toggles: with a live link it disconnects, otherwise it starts the
     * permission and open sequence.
     */
    private void onConnectClicked() {
        if (isUpdating) return;
        if (service == null) {
            Toast.makeText(getActivity(), "Service not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        if (service.isConnected()) {
            service.disconnect();
            updateUiState();
            return;
        }
        connectUsb();
    }

    private void pickFirmwareFile() {
        if (isUpdating) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/octet-stream",
                "application/x-binary",
                "application/bin"
        });
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks for a persistable grant so the chosen URI can be taken as persistent in the result
        // callback.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        firmwarePickerLauncher.launch(intent);
    }

    /**
     * Requires a bound, connected service and a chosen file; any missing condition makes the click
     * do nothing.
     */
    private void onUpdateClicked() {
        if (isUpdating) return;
        if (service == null || !service.isConnected() || selectedFirmwareUri == null) return;

        // The flag and UI are reset before the service call so the buttons are locked before any
        // callback can arrive.
        isUpdating = true;
        updateProgressValue = 0;
        if (updateProgressBar != null) {
            updateProgressBar.setProgress(0);
        }
        setProgressPercentText(0);
        clearUpdateStatusLog();
        updateUiState();

        if (service == null) {
            isUpdating = false;
            updateUiState();
            return;
        }

        // Every callback checks isAdded() first because the update can outlive this fragment; a
        // callback that arrives after detach is dropped, and isUpdating is then picked up from the
        // service by updateUiState.
        service.startFirmwareUpdate(selectedFirmwareUri, selectedFirmwareName, new SerialService.FirmwareUpdateCallback() {
            @Override
            public void onProgress(int percent) {
                if (!isAdded()) return;
                // Clamps to 0..100, e.g. a report of 130 shows 100 and -5 shows 0.
                updateProgressValue = Math.max(0, Math.min(100, percent));
                if (updateProgressBar != null) {
                    updateProgressBar.setProgress(updateProgressValue);
                }
                setProgressPercentText(updateProgressValue);
            }

            @Override
            public void onCompleted() {
                if (!isAdded()) return;
                // The bar and label are forced to 100 on completion, whatever the last progress
                // report was.
                isUpdating = false;
                if (updateProgressBar != null) {
                    updateProgressBar.setProgress(100);
                }
                setProgressPercentText(100);
                Toast.makeText(getActivity(), R.string.firmware_update_done, Toast.LENGTH_SHORT).show();
                updateUiState();
            }

            @Override
            public void onFailed(String reason) {
                if (!isAdded()) return;
                isUpdating = false;
                // The reason is both logged with a "failed:" prefix and shown as a toast; progress
                // is left where it stopped.
                appendUpdateStatus("failed: " + reason);
                Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
                updateUiState();
            }

            @Override
            public void onStatus(String status) {
                if (!isAdded()) return;
                appendUpdateStatus(status);
            }
        });
    }

    /**
     * Appends a start line, then the version text or a failure line when the service calls back;
     * the buttons are not locked while the read runs.
     */
    private void onReadVersionClicked() {
        if (isUpdating) return;
        if (service == null || !service.isConnected()) {
            appendUpdateStatus("failed: device not connected");
            return;
        }

        appendUpdateStatus("Read firmware version...");
        service.readFirmwareVersion(new SerialService.FirmwareVersionReadCallback() {
            @Override
            public void onSuccess(String versionText) {
                if (!isAdded()) return;
                appendUpdateStatus(versionText);
            }

            @Override
            public void onFailed(String reason) {
                if (!isAdded()) return;
                appendUpdateStatus("failed: " + reason);
            }
        });
    }

    /**
     * Rebuilds listItems from UsbManager's device list; each device is tried with the default
     * prober first and the custom prober only when that finds no driver.
     */
    void refresh() {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        // Without a USB manager the list is emptied, so stale rows cannot be selected.
        if (usbManager == null) {
            listItems.clear();
            listAdapter.notifyDataSetChanged();
            return;
        }

        UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
        UsbSerialProber customProber = CustomProber.getCustomProber();
        listItems.clear();
        AppLogger.d(TAG, "Refreshing firmware USB list");
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = defaultProber.probeDevice(device);
            if (driver == null) {
                driver = customProber.probeDevice(device);
            }

            if (driver != null) {
                // A recognised device adds one row per visible port, e.g. two rows for a two-port
                // driver; an unrecognised one still adds a single row with port 0.
                int ports = getVisibleUsbPortCount(device, driver);
                for (int port = 0; port < ports; port++) {
                    listItems.add(new ListItem(device, port, driver));
                }
            } else {
                listItems.add(new ListItem(device, 0, null));
            }
        }

        // The selection is restored after the list is filled because it is looked up among the new
        // ListItem objects.
        restoreSelectedState();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Derives every control's enabled state from isUpdating, the service connection and whether a
     * firmware file is chosen.
     */
    private void updateUiState() {
        boolean connected = service != null && service.isConnected();
        // Picks up an update the service is running even if this fragment did not start it, e.g.
        // after the view was recreated.
        if (service != null && service.isFirmwareUpdateRunning()) {
            isUpdating = true;
        }
        boolean hasFirmware = selectedFirmwareUri != null;

        if (connectButton != null) {
            connectButton.setText(connected ? R.string.disconnect : R.string.connect);
        }

        // Refresh, baud and list need an idle, disconnected state; connect stays usable while
        // connected so it can disconnect; version read needs a link; update also needs a file.
        setButtonEnabled(refreshButton, !isUpdating && !connected);
        setButtonEnabled(connectButton, !isUpdating);
        setButtonEnabled(firmwareButton, !isUpdating);
        setButtonEnabled(readVersionButton, !isUpdating && connected);
        setButtonEnabled(updateButton, !isUpdating && connected && hasFirmware);
        setViewEnabled(baudRateSpinner, !isUpdating && !connected);

        ListView listView = null;
        // getListView throws IllegalStateException before the content view exists, which happens
        // when this is called from onCreateView.
        try {
            listView = getListView();
        } catch (IllegalStateException ignored) {
        }
        if (listView != null) {
            boolean enabled = !isUpdating && !connected;
            listView.setEnabled(enabled);
            listView.setClickable(enabled);
            // The list fades to 0.6 alpha, a little less than the 0.45 used for disabled buttons
            // and the spinner.
            listView.setAlpha(enabled ? 1.0f : 0.6f);
        }
    }

    private void setButtonEnabled(Button button, boolean enabled) {
        if (button == null) return;
        setViewEnabled(button, enabled);
    }

    /**
     * Clickable and alpha follow the enabled flag so disabled controls look dimmed and ignore
     * taps.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        view.setClickable(enabled);
        view.setAlpha(enabled ? 1.0f : 0.45f);
    }

    /**
     * Fills the spinner from firmware_baud_rates, selects the current rate and saves any new
     * choice to preferences.
     */
    private void setupBaudRateSpinner() {
        if (baudRateSpinner == null) return;

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.firmware_baud_rates,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudRateSpinner.setAdapter(adapter);

        baudRate = normalizeFirmwareBaudRate(baudRate);
        // Passing false avoids the selection animation; if the spinner later reports this same
        // entry, the equality check in the listener returns early and nothing is written.
        baudRateSpinner.setSelection(findFirmwareBaudRateIndex(baudRate), false);
        baudRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object selection = parent.getItemAtPosition(position);
                if (selection == null) return;
                try {
                    // Entries are parsed from their text; a parsed value not in the array becomes
                    // the default through normalisation.
                    int selectedBaud = normalizeFirmwareBaudRate(Integer.parseInt(selection.toString()));
                    if (baudRate == selectedBaud) return;
                    baudRate = selectedBaud;
                    PreferenceManager.getDefaultSharedPreferences(requireContext())
                            .edit()
                            .putInt(PREFS_FIRMWARE_UPGRADE_BAUD_RATE, baudRate)
                            .apply();
                } catch (NumberFormatException e) {
                    AppLogger.w(TAG, "Invalid firmware baud selection: " + selection, e);
                    // A non-numeric entry resets to the default rate and moves the spinner to it.
                    baudRate = DEFAULT_FIRMWARE_BAUD_RATE;
                    baudRateSpinner.setSelection(findFirmwareBaudRateIndex(baudRate), false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns the value only if some entry of firmware_baud_rates parses to it; e.g. a saved 9600
     * missing from the array becomes 230400. Entries that do not parse are skipped.
     */
    private int normalizeFirmwareBaudRate(int value) {
        String[] values = getResources().getStringArray(R.array.firmware_baud_rates);
        for (String item : values) {
            try {
                if (Integer.parseInt(item) == value) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_FIRMWARE_BAUD_RATE;
    }

    /**
     * Returns the array index of the value, or the index of the default rate when the value is
     * absent.
     */
    private int findFirmwareBaudRateIndex(int value) {
        String[] values = getResources().getStringArray(R.array.firmware_baud_rates);
        for (int i = 0; i < values.length; i++) {
            try {
                if (Integer.parseInt(values[i]) == value) {
                    return i;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return findFirmwareBaudRateIndex(DEFAULT_FIRMWARE_BAUD_RATE);
    }

    /**
     * A null or blank name shows the "no file" text, otherwise the formatted selected-file string.
     */
    private void updateSelectedFileLabel() {
        if (firmwareFileText == null) return;
        if (selectedFirmwareName == null || selectedFirmwareName.trim().isEmpty()) {
            firmwareFileText.setText(R.string.firmware_file_none);
            return;
        }
        firmwareFileText.setText(getString(R.string.firmware_file_selected, selectedFirmwareName));
    }

    /**
     * Clears the log and starts it with one line; appendUpdateStatus ignores the text when the
     * status view does not exist yet.
     */
    private void resetUpdateStatusLog(String initialText) {
        updateStatusLog.setLength(0);
        appendUpdateStatus(initialText);
    }

    private void clearUpdateStatusLog() {
        updateStatusLog.setLength(0);
        if (updateStatusText != null) {
            updateStatusText.setText("");
        }
    }

    /**
     * Lines are trimmed and blank ones dropped, then joined with newlines; nothing is stored while
     * the status TextView is null.
     */
    private void appendUpdateStatus(String message) {
        if (updateStatusText == null) return;
        String normalized = message.trim();
        if (normalized.isEmpty()) return;
        if (updateStatusLog.length() > 0) {
            updateStatusLog.append('\n');
        }
        updateStatusLog.append(normalized);
        updateStatusText.setText(updateStatusLog.toString());
        if (updateStatusScroll != null) {
            // The scroll is posted so it runs after the TextView has been laid out with the new
            // text and can reach the real bottom.
            updateStatusScroll.post(() -> updateStatusScroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * Shown as a whole percent, e.g. 42 becomes "42%", clamped to 0..100.
     */
    private void setProgressPercentText(int percent) {
        if (updatePercentText == null) return;
        int clamped = Math.max(0, Math.min(100, percent));
        updatePercentText.setText(clamped + "%");
    }

    /**
     * Prefers the provider's DISPLAY_NAME; otherwise uses the last path segment, or the whole URI
     * string when that segment is null or blank. Query errors fall back silently and the cursor is
     * always closed.
     */
    private String resolveDisplayName(Uri uri) {
        String fallback = uri.getLastPathSegment();
        if (fallback == null || fallback.trim().isEmpty()) {
            fallback = uri.toString();
        }
        Cursor cursor = null;
        try {
            cursor = requireContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String displayName = cursor.getString(index);
                    if (displayName != null && !displayName.trim().isEmpty()) {
                        return displayName;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fallback;
    }

    /**
     * Case-insensitive after trimming, so " Update.CYFM " and "fw.bin" are accepted and a null
     * name is rejected.
     */
    private boolean isSupportedFirmwareFileName(String fileName) {
        if (fileName == null) return false;
        String lower = fileName.trim().toLowerCase(Locale.US);
        return lower.endsWith(".cyfm") || lower.endsWith(".bin");
    }

    /**
     * Selects the saved device id and port if present; otherwise the first row with a driver, and
     * that fallback is saved back (without a baud rate) so later refreshes keep it.
     */
    private void restoreSelectedState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int usbDeviceId = prefs.getInt("selected_device_id", -1);
        int port = prefs.getInt("selected_port", 0);
        selectedItem = null;
        ListItem firstAvailable = null;

        if (usbDeviceId != -1) {
            for (ListItem item : listItems) {
                // The saved id and port must both match; e.g. saved device 5 port 1 skips device 5
                // port 0.
                if (item.device.getDeviceId() == usbDeviceId && item.port == port) {
                    selectedItem = item;
                    break;
                }
                // firstAvailable collects the first row with a driver, used only when no row
                // matches the saved id and port.
                if (firstAvailable == null && item.driver != null) {
                    firstAvailable = item;
                }
            }
        } else {
            for (ListItem item : listItems) {
                if (item.driver != null) {
                    firstAvailable = item;
                    break;
                }
            }
        }

        // When no row has a driver, the selection stays null and the saved preferences are left
        // unchanged.
        if (selectedItem == null) {
            selectedItem = firstAvailable;
            if (selectedItem != null) {
                prefs.edit()
                        .putInt("selected_device_id", selectedItem.device.getDeviceId())
                        .putInt("selected_port", selectedItem.port)
                        .putBoolean("forward_only", forwardOnly)
                        .apply();
            }
        }
    }

    /**
     * Checks the USB host, the selection and permission in turn; without permission it records the
     * pending device and returns, and the grant broadcast later continues to openUsbDevice.
     */
    private void connectUsb() {
        if (!checkUsbHostAvailable()) return;
        if (selectedItem == null) {
            Toast.makeText(getActivity(), "Select a USB device", Toast.LENGTH_SHORT).show();
            return;
        }

        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Toast.makeText(getActivity(), "USB manager unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        UsbDevice device = selectedItem.device;
        if (!usbManager.hasPermission(device)) {
            pendingUsbDevice = device;
            requestUsbPermission(device);
            return;
        }
        openUsbDevice(device);
    }

    private void requestUsbPermission(UsbDevice device) {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return;

        // The PendingIntent is mutable so the system can add the device and permission-granted
        // extras that usbReceiver reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : 0;
        Intent permissionIntent = new Intent("com.dravenix.rtk.bridge.GRANT_USB");
        // The explicit package keeps the GRANT_USB broadcast inside this app.
        permissionIntent.setPackage(requireActivity().getPackageName());
        PendingIntent permissionPendingIntent = PendingIntent.getBroadcast(requireContext(), 0, permissionIntent, flags);

        // Cancelling first restarts the five second timer when a request is repeated, rather than
        // leaving an earlier timeout queued.
        permissionHandler.removeCallbacks(permissionTimeout);
        permissionHandler.postDelayed(permissionTimeout, 5000);
        usbManager.requestPermission(device, permissionPendingIntent);
    }

    /**
     * Opens the selected row as the MAIN transport, optionally adds an AUX transport, hands both
     * to the service and records connection info and the link type; any exception is logged and
     * shown as a toast.
     */
    private void openUsbDevice(UsbDevice device) {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null || service == null) return;

        try {
            // Cleared first so the ids left afterwards belong only to this link; the detach
            // handler uses them to decide whether to disconnect.
            linkUsbDeviceIds.clear();
            UsbSerialTransport primary = createUsbTransportForItem(usbManager, selectedItem);
            if (primary == null) {
                Toast.makeText(getActivity(), "Failed to open MAIN USB device", Toast.LENGTH_SHORT).show();
                return;
            }

            UsbSerialTransport secondary = null;
            // The MA-10P port mapping is tried first; only when it gives no AUX and dual serial is
            // enabled is the first other openable port used.
            if (isMa10pSupportEnabled()) {
                secondary = createMa10pAuxTransportIfMatched(usbManager, selectedItem);
            }
            if (secondary == null && isDualSerialEnabled()) {
                secondary = createAuxUsbTransportIfAvailable(usbManager, selectedItem);
            }

            service.connect(primary, secondary);
            String portLabel = selectedItem != null && selectedItem.driver != null
                    ? getUsbPortLabel(selectedItem)
                    : "USB";
            String deviceInfo = String.format(
                    Locale.US,
                    "VID 0x%04X PID 0x%04X",
                    device.getVendorId(),
                    device.getProductId());
            service.updateConnectionInfo(new SerialService.ConnectionInfo(
                    Constants.LINK_TYPE_USB, portLabel, deviceInfo));
            saveLinkTypePreference(Constants.LINK_TYPE_USB);
        } catch (Exception e) {
            AppLogger.e(TAG, "USB connection failed", e);
            Toast.makeText(getActivity(), "USB connection failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the item at the user-chosen baud rate; the AUX paths call the three-argument form with
     * AUX_BAUD_RATE instead.
     */
    private UsbSerialTransport createUsbTransportForItem(UsbManager usbManager, ListItem item) throws Exception {
        return createUsbTransportForItem(usbManager, item, baudRate);
    }

    /**
     * Opens one serial port at 8N1 with the given baud and wraps it in a transport; it returns
     * null when there is no driver, the port index is out of range, or the device cannot be
     * opened, and throws when opening or configuring fails.
     */
    private UsbSerialTransport createUsbTransportForItem(UsbManager usbManager, ListItem item, int transportBaudRate) throws Exception {
        if (item == null) return null;
        UsbSerialDriver driver = item.driver;
        // Rows listed without a driver are probed again, the default prober first and then the
        // custom one.
        if (driver == null) {
            driver = UsbSerialProber.getDefaultProber().probeDevice(item.device);
        }
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(item.device);
        }
        if (driver == null || driver.getPorts().size() <= item.port) return null;

        UsbSerialPort serialPort = driver.getPorts().get(item.port);
        // openDevice returns null when the device cannot be opened, e.g. without permission.
        UsbDeviceConnection connection = usbManager.openDevice(item.device);
        if (connection == null) return null;

        try {
            serialPort.open(connection);
            serialPort.setParameters(transportBaudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // DTR and RTS come from preferences, both off by default.
            boolean dtrEnable = prefs.getBoolean("serial_dtr", false);
            boolean rtsEnable = prefs.getBoolean("serial_rts", false);
            UsbSerialTransport transport = new UsbSerialTransport(requireContext().getApplicationContext(), connection, serialPort, dtrEnable, rtsEnable);
            // The device id is recorded only after the transport is built, so a failed open never
            // marks a device as part of the link.
            linkUsbDeviceIds.add(item.device.getDeviceId());
            return transport;
        } catch (Exception e) {
            // On failure the port and connection are closed before rethrowing so the device is not
            // left claimed.
            try { serialPort.close(); } catch (Exception ignored) { }
            connection.close();
            throw e;
        }
    }

    /**
     * Returns a transport for the first listed port, other than MAIN, that already has permission
     * and opens at AUX_BAUD_RATE; it may be another port of the same device or a different device.
     * It never requests permission, and open failures are logged and the next row is tried.
     */
    private UsbSerialTransport createAuxUsbTransportIfAvailable(UsbManager usbManager, ListItem mainItem) {
        if (mainItem == null) return null;
        for (ListItem item : listItems) {
            if (item == null) continue;
            if (isSameUsbPort(mainItem, item)) continue;
            if (!usbManager.hasPermission(item.device)) continue;
            try {
                UsbSerialTransport transport = createUsbTransportForItem(usbManager, item, AUX_BAUD_RATE);
                if (transport != null) {
                    AppLogger.i(TAG, "Auto-selected AUX USB: deviceId="
                            + item.device.getDeviceId() + ", port=" + item.port);
                    return transport;
                }
            } catch (Exception e) {
                AppLogger.w(TAG, "Skip AUX USB candidate due to open failure: deviceId="
                        + item.device.getDeviceId() + ", port=" + item.port, e);
            }
        }
        return null;
    }

    /**
     * Collects the recognised ports of the MAIN device in list order; MAIN must be the second of
     * them and AUX is then the first. E.g. with ports 0 and 1 listed and MAIN on port 1, port 0
     * opens at 115200; with MAIN on port 0 a toast is shown and null is returned.
     */
    private UsbSerialTransport createMa10pAuxTransportIfMatched(UsbManager usbManager, ListItem mainItem) {
        if (mainItem == null) return null;
        ArrayList<ListItem> sameDevicePorts = new ArrayList<>();
        for (ListItem item : listItems) {
            if (item == null || item.driver == null) continue;
            if (item.device.getDeviceId() != mainItem.device.getDeviceId()) continue;
            sameDevicePorts.add(item);
        }
        // A device with fewer than two recognised ports cannot be mapped, so no AUX is created
        // here.
        if (sameDevicePorts.size() < 2) return null;

        int mainIndex = -1;
        for (int i = 0; i < sameDevicePorts.size(); i++) {
            if (isSameUsbPort(sameDevicePorts.get(i), mainItem)) {
                mainIndex = i;
                break;
            }
        }
        if (mainIndex != 1) {
            AppLogger.w(TAG, "MA-10P mode enabled but MAIN is port index " + mainIndex
                    + "; select Port 1 as MAIN for AUX to activate");
            Toast.makeText(getContext(), "MA-10P: select the 2nd port as MAIN to enable AUX", Toast.LENGTH_SHORT).show();
            // Returning null lets openUsbDevice still try the generic dual-serial AUX when that is
            // enabled.
            return null;
        }

        // Index 0 of the collected list is the AUX candidate because the list keeps the order
        // refresh produced for this device.
        ListItem mappedAux = sameDevicePorts.get(0);
        if (!usbManager.hasPermission(mappedAux.device)) {
            AppLogger.w(TAG, "MA-10P AUX candidate has no USB permission");
            return null;
        }

        try {
            UsbSerialTransport transport = createUsbTransportForItem(usbManager, mappedAux, AUX_BAUD_RATE);
            if (transport != null) {
                AppLogger.i(TAG, "MA-10P AUX mapped: MAIN(index=" + mainIndex + ")->AUX(index=0), auxDeviceId="
                        + mappedAux.device.getDeviceId() + ", auxPort=" + mappedAux.port);
            }
            return transport;
        } catch (Exception e) {
            AppLogger.w(TAG, "Failed to open MA-10P AUX transport", e);
            return null;
        }
    }

    /**
     * Builds the row label from the driver class name minus "SerialDriver", upper-cased; fixed
     * vendor and product pairs override it, and multi-port drivers get ", Port n" appended.
     */
    private String getUsbPortLabel(ListItem item) {
        String label = item.driver.getClass().getSimpleName().replace("SerialDriver", "").toUpperCase();
        // MA-10P exposes a fixed receiver role on each USB port
        if (item.device.getVendorId() == 0x1A86 && item.device.getProductId() == 0x55D5) {
            // These rows return a fixed role name without the generic port suffix.
            switch (item.port) {
                case 0: return "MA-10P, QZS6C";
                case 1: return "MA-10P, D10P";
                default: return "MA-10P, Port " + item.port;
            }
        }
        if (item.device.getVendorId() == 0x0403 && item.device.getProductId() == 0x6001) {
            label = "NANO GPS";
        }
        if (item.device.getVendorId() == 0x1A86 && item.device.getProductId() == 0x55D2) {
            label = "NANO RTK Receiver";
        }
        if (item.device.getVendorId() == 0x1A86 && item.device.getProductId() == 0x55D3) {
            label = "NANO RTK Receiver";
        }
        // The suffix depends on the driver's full port count, not on how many rows were made
        // visible.
        if (item.driver.getPorts().size() > 1) {
            return label + ", Port " + item.port;
        }
        return label;
    }

    /**
     * Rows come from this count; for the MA-10P pair it is capped at 2, so only ports 0 and 1 are
     * listed even when the driver probes more.
     */
    private int getVisibleUsbPortCount(UsbDevice device, UsbSerialDriver driver) {
        int probedPortCount = driver.getPorts().size();
        if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x55D5) {
            return Math.min(probedPortCount, 2);
        }
        return probedPortCount;
    }

    /**
     * Off unless the dual_serial_enabled preference is set; it allows the generic AUX search.
     */
    private boolean isDualSerialEnabled() {
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(requireContext());
        return prefs.getBoolean("dual_serial_enabled", false);
    }

    /**
     * Off unless the support_ma10p preference is set; it allows the MA-10P AUX mapping.
     */
    private boolean isMa10pSupportEnabled() {
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(requireContext());
        return prefs.getBoolean("support_ma10p", false);
    }

    /**
     * Compares device id and port by value, so rows from different refreshes that name the same
     * port count as equal.
     */
    private boolean isSameUsbPort(ListItem a, ListItem b) {
        return a.device.getDeviceId() == b.device.getDeviceId() && a.port == b.port;
    }

    /**
     * Saves the link type of the connection just opened under the link_type preference.
     */
    private void saveLinkTypePreference(int linkType) {
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefs.edit().putInt("link_type", linkType).apply();
    }

    /**
     * The host counts as available when the USB system service exists; otherwise a toast is shown
     * and false is returned.
     */
    private boolean checkUsbHostAvailable() {
        UsbManager usbManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            return true;
        }
        Toast.makeText(getActivity(), "USB host not supported", Toast.LENGTH_SHORT).show();
        return false;
    }
}
