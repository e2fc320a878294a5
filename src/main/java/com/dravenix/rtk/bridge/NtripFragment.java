/*
 * Keeps a list of saved correction profiles, either NTRIP or raw TCP, in the default
 * SharedPreferences; the user can add, edit, delete and select them, and connect or disconnect
 * through intents sent to SerialService. Two flags, connected and connecting, hold the session
 * state as this screen sees it. Button clicks, NTRIP_STATE local broadcasts and syncLiveNtripState
 * on resume change them, and updateUI then copies them onto the connect button, the list and the
 * add menu item. The broadcast receiver is registered only between onResume and onPause. Profiles
 * are stored as a count plus indexed records; the current selection is stored as a link string,
 * separate fields and a list index.
 */
package com.dravenix.rtk.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenix.rtk.bridge.utils.AppLogger;
import com.dravenix.rtk.bridge.view.NtripStatusView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NtripFragment extends Fragment {

    private static final String TAG = "NtripFragment";

    /**
     * Built in onCreate but registered only while the fragment is resumed, so it never touches the
     * views while paused.
     */
    private BroadcastReceiver ntripReceiver;
    
    // UI Components
    private RecyclerView recyclerView;
    /**
     * Holds the profile list and its selected row; the selected row decides what the connect
     * button connects to.
     */
    private NtripConnectionAdapter adapter;
    private NtripStatusView statusView;
    private Button connectButton;
    
    /**
     * Last known service session state. It is set by broadcasts and by syncLiveNtripState, and it
     * decides whether the button connects or disconnects.
     */
    private boolean connected = false;
    /**
     * Set once a connect request is sent. Cleared when the service reports connected or a terminal
     * error, when the user disconnects, or when a live sync reads the service state.
     */
    private boolean connecting = false;

    /**
     * Caps both the number of profiles the add dialog accepts and the number of slots
     * saveConnections writes or clears.
     */
    private static final int MAX_CONNECTIONS = 8;
    /**
     * Separates the profile name from the link string in one stored record; encodeStoredConfig
     * turns newlines in names into spaces so that the first newline always marks the split.
     */
    private static final String PROFILE_RECORD_DELIMITER = "\n";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Runs on each NTRIP_STATE local broadcast. Missing counters read as 0 and a missing RTCM
        // summary shows as empty. The host and mount labels come from the selection saved in
        // preferences, not from the broadcast.
        ntripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A receiver registered with another filter would still be ignored here unless the
                // action matches exactly.
                if (!Objects.equals(action, "com.dravenix.rtk.bridge.NTRIP_STATE")) {
                    return;
                }
                boolean isConnected = intent.getBooleanExtra("com.dravenix.rtk.bridge.extra.NTRIP_STATE", false);
                connected = isConnected;

                long rx = intent.getLongExtra("com.dravenix.rtk.bridge.extra.NTRIP_RX_COUNT", 0L);
                long tx = intent.getLongExtra("com.dravenix.rtk.bridge.extra.NTRIP_TX_COUNT", 0L);
                String connInfo = intent.getStringExtra("com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO");
                String rtcmSummary = intent.getStringExtra("com.dravenix.rtk.bridge.extra.NTRIP_RTCM_SUMMARY");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Update status view with latest config fields
                String host = "";
                String mount = "";
                // May be null when nothing has been saved yet; the host and mount then stay empty,
                // and the label helpers fall back to the NTRIP labels.
                NtripConnectManager.NtripConfig cfg = getSelectedCorrectionConfig(prefs);
                if (cfg != null) {
                    host = cfg.getHost();
                    mount = getStatusSecondaryValue(cfg);
                }
                statusView.updateStatus(isConnected, host, mount,
                        rx, tx, connInfo, rtcmSummary == null ? "" : rtcmSummary, getStatusPrimaryLabel(cfg), getStatusSecondaryLabel(cfg));
                // Called after the status view update so that the toast and button state follow
                // the same broadcast the panel shows.
                handleNtripStateBroadcast(isConnected, connInfo);
            }
        };
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ntrip, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.ntrip_connections_list);
        adapter = new NtripConnectionAdapter();
        statusView = view.findViewById(R.id.ntrip_status_view);
        connectButton = view.findViewById(R.id.btn_connect);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // Must run after adapter and statusView are assigned, because it fills both from
        // preferences.
        loadSavedConnections();

        adapter.setOnConnectionClickListener(new NtripConnectionAdapter.OnConnectionClickListener() {
            @Override
            public void onConnectionSelected(NtripConnectManager.NtripConfig config) {
                // Persist the selected connection
                saveSelectedConnection(config);

                // Update the status panel with the just-selected network profile
                statusView.updateStatus(false, config.getHost(), getStatusSecondaryValue(config), 0, 0, "",
                        getStatusPrimaryLabel(config), getStatusSecondaryLabel(config));
            }

            @Override
            public void onEditClick(NtripConnectManager.NtripConfig config) {
                showNtripConnectionDialog(config);
            }

            @Override
            public void onDeleteClick(NtripConnectManager.NtripConfig config) {
                // Remove the connection and update the adapter
                List<NtripConnectManager.NtripConfig> connections = new ArrayList<>(adapter.getConnections());
                int removedIndex = connections.indexOf(config);
                int selectedIndex = adapter.getSelectedPosition();
                connections.remove(config);
                adapter.updateConnections(connections);
                saveConnections(connections);
                // Rows after the removed one shift down by one, so the saved index is rewritten
                // whenever the removed row was at or before the selection. Whatever position the
                // adapter reports after updateConnections is what gets stored. A removal after the
                // selection leaves the saved index as it was.
                if (removedIndex >= 0 && removedIndex <= selectedIndex) {
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .putInt("ntrip_client_selected_index", adapter.getSelectedPosition()).apply();
                }
            }
        });

        // The button works in three modes: ignored while connecting, connects the selected profile
        // while idle, and disconnects while connected.
        connectButton.setOnClickListener(v -> {
            // Avoid re-triggering while a connect operation is in-flight
            if (connecting) {
                // Ignore clicks while already connecting
                return;
            }

            if (!connected) {
                // Get selected connection from the adapter
                NtripConnectManager.NtripConfig selectedConfig = adapter.getSelectedConnection();
                if (selectedConfig != null) {
                    startNtripClientConnection(selectedConfig);
                } else {
                    Toast.makeText(requireContext(), "Please select a NTRIP connection first", Toast.LENGTH_SHORT).show();
                }
            } else {
                stopNtripConnection();
            }
        });
        // Finalize initial UI state
        updateUI();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ntrip, menu);
    }

    /**
     * The sync runs before the receiver is registered, so state changes missed while paused come
     * from the service itself and not from a stale flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Ensure the title bar shows the correct name for this fragment
        requireActivity().setTitle(R.string.title_ntrip_config);

        // If an NTRIP client session is already active in the background,
        // reflect the real session state on the UI (connection status, counts,
        // and disable the "+" menu item) instead of relying on a stale cached
        // `connected` value.
        syncLiveNtripState();

        // Register receiver for NTRIP state broadcasts
        IntentFilter intentFilter = new IntentFilter("com.dravenix.rtk.bridge.NTRIP_STATE");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(ntripReceiver, intentFilter);
    }

    /**
     * Sync UI with the real NTRIP client state held by SerialService.
     * This method reads the live state from SerialService and updates the
     * UI (status view, connect button, options menu) accordingly. It is
     * safe to call even if no service exists.
     */
    private void syncLiveNtripState(){
        // Returns with the flags unchanged when the host activity is not a MainActivity or has no
        // service yet.
        if (!(requireActivity() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) requireActivity();
        SerialService service = activity.getSerialService();
        if (service == null) return;

        boolean clientConnected = service.isNtripClientConnected();
        // The live state replaces connecting, since broadcasts sent while paused were missed.
        connected = clientConnected;
        // Clearing connecting here means a connect still in progress at resume shows as idle until
        // the next broadcast says otherwise.
        connecting = false;
        // When the client is not connected, only the flags and controls change; the status panel
        // keeps whatever it showed before.
        if (clientConnected) {
            // Update status view with latest host/mount and counters
            NtripConnectManager.NtripConfig cfg = service.getNtripClientConfig();
            if (cfg != null && statusView != null) {
                statusView.updateStatus(true, cfg.getHost(), getStatusSecondaryValue(cfg),
                        service.getNtripClientRxCount(), service.getNtripClientTxCount(), "",
                        getStatusPrimaryLabel(cfg), getStatusSecondaryLabel(cfg));
            }
        }
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister receiver
        if (ntripReceiver != null) {
            // Must pair with the register in onResume, since the same receiver object is
            // registered again on every resume.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(ntripReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.ntrip_add) {
            // Only allow adding a connection when we're not connected to an NTRIP
            // source and no connect operation is currently in progress.
            if (!connecting && !connected) {
                showNtripConnectionDialog(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the profile twice: as one link string, which getSelectedCorrectionConfig prefers, and
     * as separate fields for when that string cannot be parsed. For TCP profiles the mount field
     * holds the literal "TCP", which the fallback reads back as the TCP type. The index is taken
     * from the adapter, so callers must set the adapter's selection first.
     */
    private void saveSelectedConnection(NtripConnectManager.NtripConfig config) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        NtripConnectManager.NtripConfig configToSave = cloneConfig(config);
        int selectedIndex = adapter.getSelectedPosition();

        prefs.edit()
                .putString("ntrip_profile_name_selected", configToSave.getProfileName())
                .putString("ntrip_config_selected", configToSave.toLinkString())
                .putString("ntrip_host_selected", configToSave.getHost())
                .putString(
                        "ntrip_mount_selected",
                        configToSave.getType() == NtripConnectManager.CorrectionProfileType.TCP
                                ? "TCP"
                                : configToSave.getMountpoint()
                )
                .putString("ntrip_username_selected", configToSave.getUsername())
                .putString("ntrip_password_selected", configToSave.getPassword())
                .putInt("ntrip_port_selected", configToSave.getPort())
                .putInt("ntrip_client_selected_index", selectedIndex)
                .apply();
    }

    private void loadSavedConnections() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        
        // Load saved connections
        int count = prefs.getInt("ntrip_client_count", 0);
        List<NtripConnectManager.NtripConfig> connections = new ArrayList<>();

        // Empty or undecodable slots are skipped, so the list can be shorter than count; a count
        // of 3 with slot 1 unreadable gives a two-item list.
        for (int i = 0; i < count; i++) {
            String configStr = prefs.getString("ntrip_client_config_" + i, "");
            if (!TextUtils.isEmpty(configStr)) {
                NtripConnectManager.NtripConfig config = decodeStoredConfig(configStr);
                if (config != null) connections.add(config);
            }
        }
        adapter.updateConnections(connections);
        
        // Select last selected connection if any
        int selectedIndex = prefs.getInt("ntrip_client_selected_index", -1);
        // The saved index is checked against the decoded list, not against count, so a skipped
        // slot can push a saved index of 2 out of range and clear the selection.
        if (selectedIndex >= 0 && selectedIndex < connections.size()) {
            adapter.setSelectedPosition(selectedIndex);
            NtripConnectManager.NtripConfig selectedConfig = connections.get(selectedIndex);
            // Update status view (we have a selected connection but not yet logged in)
            statusView.updateStatus(false, selectedConfig.getHost(),
                    getStatusSecondaryValue(selectedConfig), 0, 0, "",
                    getStatusPrimaryLabel(selectedConfig), getStatusSecondaryLabel(selectedConfig));
        } else {
            // No selection: ensure the adapter and status view reflect no current selection
            adapter.setSelectedPosition(RecyclerView.NO_POSITION);
            // These are the same labels the label helpers give for a null or NTRIP profile.
            statusView.updateStatus(false, "", "", 0, 0, "", "Server", "Mount Point");
        }
    }

    /**
     * Rewrites the whole profile list each time; entries past MAX_CONNECTIONS are dropped, and the
     * stored count is the number actually written.
     */
    private void saveConnections(List<NtripConnectManager.NtripConfig> connections) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();

        int limit = Math.min(connections.size(), MAX_CONNECTIONS);
        editor.putInt("ntrip_client_count", limit);

        // Clean old entries
        for (int i = 0; i < MAX_CONNECTIONS; i++) {
            editor.remove("ntrip_client_config_" + i);
        }

        // Save up to MAX_CONNECTIONS entries
        for (int i = 0; i < limit; i++) {
            // Each record is rebuilt through cloneConfig before encoding, so the stored value
            // comes only from the getters.
            NtripConnectManager.NtripConfig config = cloneConfig(connections.get(i));
            String configStr = encodeStoredConfig(config);
            editor.putString("ntrip_client_config_" + i, configStr);
        }

        editor.apply();
    }

    /**
     * Reads the caster's sourcetable off the main thread and offers its mountpoints to pick; the
     * pick goes into the mountpoint field.
     */
    private void fetchMountpoints(String host, String portStr, EditText mountpointEdit) {
        // Network access runs on a named background thread. A bad port string shows up as a
        // NumberFormatException, and an empty sourcetable is treated as a failure with the message
        // "no mountpoints".
        new Thread(() -> {
            List<String> mountpoints;
            String error;
            try {
                mountpoints = NtripConnectManager.fetchMountpoints(host, Integer.parseInt(portStr));
                error = mountpoints.isEmpty() ? "no mountpoints" : null;
            } catch (IOException | NumberFormatException e) {
                mountpoints = new ArrayList<>();
                error = e.getMessage();
            }
            // These are copied into effectively final locals so the UI-thread lambda can capture
            // them.
            String[] items = mountpoints.toArray(new String[0]);
            String failure = error;
            // Posting through the edit field brings the result back to the UI thread. The isAdded
            // check stops requireContext from throwing when the fragment has been detached before
            // the fetch ends.
            mountpointEdit.post(() -> {
                if (!isAdded()) {
                    return;
                }
                if (failure != null) {
                    Toast.makeText(requireContext(), "Failed to get mountpoint list: " + failure,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle("Select Mountpoint")
                        .setItems(items, (d, which) -> mountpointEdit.setText(items[which]))
                        .show();
            });
        }, "MountpointFetch").start();
    }

    /**
     * Creates a profile when given null; otherwise edits the given one. Spinner position 0 means
     * NTRIP and 1 means TCP.
     */
    private void showNtripConnectionDialog(NtripConnectManager.NtripConfig existingConfig) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_ntrip_connection, null);
        builder.setView(dialogView);

        EditText nameEdit = dialogView.findViewById(R.id.edit_name);
        EditText addressEdit = dialogView.findViewById(R.id.edit_address);
        EditText portEdit = dialogView.findViewById(R.id.edit_port);
        EditText mountpointEdit = dialogView.findViewById(R.id.edit_mountpoint);
        EditText usernameEdit = dialogView.findViewById(R.id.edit_username);
        EditText passwordEdit = dialogView.findViewById(R.id.edit_password);
        ImageButton refreshMountpointButton = dialogView.findViewById(R.id.btn_refresh_mountpoint);
        ImageButton togglePasswordButton = dialogView.findViewById(R.id.btn_toggle_password);
        Spinner profileTypeSpinner = dialogView.findViewById(R.id.spinner_profile_type);
        // The mountpoint and password fields sit inside row layouts, so the rows are hidden for
        // TCP profiles to take the refresh and toggle buttons with them.
        LinearLayout mountpointRow = (LinearLayout) mountpointEdit.getParent();
        LinearLayout passwordRow = (LinearLayout) passwordEdit.getParent();

        ArrayAdapter<CharSequence> profileTypeAdapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.correction_profile_types,
                android.R.layout.simple_spinner_item
        );
        profileTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileTypeSpinner.setAdapter(profileTypeAdapter);

        if (existingConfig != null) {
            builder.setTitle("Edit Correction Connection");
            nameEdit.setText(existingConfig.getProfileName());
            addressEdit.setText(existingConfig.getHost());
            portEdit.setText(String.valueOf(existingConfig.getPort()));
            mountpointEdit.setText(existingConfig.getMountpoint());
            usernameEdit.setText(existingConfig.getUsername());
            passwordEdit.setText(existingConfig.getPassword());
            profileTypeSpinner.setSelection(
                    existingConfig.getType() == NtripConnectManager.CorrectionProfileType.TCP ? 1 : 0
            );
            // The profile type is fixed once created, so an edited profile always keeps its type.
            profileTypeSpinner.setEnabled(false);
            profileTypeSpinner.setAlpha(0.5f);
        } else {
            builder.setTitle("Create Correction Connection");
            profileTypeSpinner.setSelection(0);
        }

        Runnable updateProfileTypeUi = () -> {
            boolean isTcpProfile = profileTypeSpinner.getSelectedItemPosition() == 1;
            mountpointRow.setVisibility(isTcpProfile ? View.GONE : View.VISIBLE);
            usernameEdit.setVisibility(isTcpProfile ? View.GONE : View.VISIBLE);
            passwordRow.setVisibility(isTcpProfile ? View.GONE : View.VISIBLE);
        };
        profileTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateProfileTypeUi.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateProfileTypeUi.run();
            }
        });
        // Run once by hand so the rows match the starting selection before any spinner callback
        // fires.
        updateProfileTypeUi.run();

        refreshMountpointButton.setOnClickListener(v -> {
            String host = addressEdit.getText().toString();
            String portStr = portEdit.getText().toString();
            // The fetch starts only when host and port are both non-empty; an invalid port is
            // reported later by the failure toast.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(portStr)) {
                Toast.makeText(requireContext(), "Getting mountpoint list...", Toast.LENGTH_SHORT).show();
                fetchMountpoints(host.trim(), portStr.trim(), mountpointEdit);
            }
        });

        togglePasswordButton.setOnClickListener(v -> {
            // A null transformation method means the password is shown in plain text, so each
            // click switches between hidden and shown.
            if (passwordEdit.getTransformationMethod() == null) {
                passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
            } else {
                passwordEdit.setTransformationMethod(null);
            }
        });

        // With null listeners the dialog would close on any click; the real Save handler is
        // attached in the show listener below so that a failed validation keeps the dialog open.
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(v -> {
                String name = nameEdit.getText().toString().trim();
                String address = addressEdit.getText().toString().trim();
                String portStr = portEdit.getText().toString().trim();
                String mountpoint = mountpointEdit.getText().toString().trim();
                String username = usernameEdit.getText().toString().trim();
                // The password is trimmed like the other fields, so leading or trailing spaces are
                // never stored.
                String password = passwordEdit.getText().toString().trim();
                boolean isTcpProfile = profileTypeSpinner.getSelectedItemPosition() == 1;

                boolean hasError = false;
                if (TextUtils.isEmpty(address)) {
                    addressEdit.setError("Host is required");
                    hasError = true;
                }
                if (TextUtils.isEmpty(portStr)) {
                    portEdit.setError("Port is required");
                    hasError = true;
                }
                // Mountpoint is required only for NTRIP; TCP profiles store an empty mountpoint,
                // username and password.
                if (!isTcpProfile && TextUtils.isEmpty(mountpoint)) {
                    mountpointEdit.setError("Mountpoint is required");
                    hasError = true;
                }
                int port = 0;
                if (!TextUtils.isEmpty(portStr)) {
                    try {
                        port = Integer.parseInt(portStr);
                        // Ports such as "0" or "70000" parse but fail the range check; "abc" fails
                        // parsing. Both cases mark the field.
                        if (port <= 0 || port > 65535) {
                            portEdit.setError("Port must be between 1 and 65535");
                            hasError = true;
                        }
                    } catch (NumberFormatException e) {
                        portEdit.setError("Invalid port number");
                        hasError = true;
                    }
                }

                if (hasError) {
                    Toast.makeText(requireContext(), "Please fill in all required fields correctly", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(name)) {
                    // An empty name gets a default: host "base", port "2101" and mountpoint "M1"
                    // give "base:2101/M1", and a TCP profile on the same host and port gives
                    // "base:2101 (TCP)".
                    name = isTcpProfile ? address + ":" + portStr + " (TCP)" : address + ":" + portStr + "/" + mountpoint;
                }

                NtripConnectManager.NtripConfig newConfig = new NtripConnectManager.NtripConfig(
                        isTcpProfile ? NtripConnectManager.CorrectionProfileType.TCP : NtripConnectManager.CorrectionProfileType.NTRIP,
                        name,
                        address,
                        port,
                        isTcpProfile ? "" : mountpoint,
                        isTcpProfile ? "" : username,
                        isTcpProfile ? "" : password,
                        false
                );

                List<NtripConnectManager.NtripConfig> connections = new ArrayList<>(adapter.getConnections());
                if (existingConfig != null) {
                    // Edits replace the old entry in place, so it keeps its list position.
                    int index = connections.indexOf(existingConfig);
                    if (index != -1) {
                        connections.set(index, newConfig);
                    }
                } else {
                    // The limit is checked only for new profiles; an edit never changes the list
                    // size.
                    if (connections.size() >= MAX_CONNECTIONS) {
                        Toast.makeText(requireContext(), "Sorry, only " + MAX_CONNECTIONS + " connections can be saved", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    connections.add(newConfig);
                }

                adapter.updateConnections(connections);
                // A new profile is appended, so it becomes the last row; an edited one is looked
                // up again by its new value.
                int selectedIndex = existingConfig != null ? connections.indexOf(newConfig) : connections.size() - 1;
                adapter.setSelectedPosition(selectedIndex);

                // Order matters: the adapter selection is set before saveSelectedConnection, which
                // reads the index from the adapter.
                saveConnections(connections);
                saveSelectedConnection(newConfig);
                dialog.dismiss();
            });
        });

        dialog.show();
    }

    /**
     * Requires a running SerialService that is already connected to a device; otherwise it shows a
     * toast and leaves the flags unchanged.
     */
    private void startNtripClientConnection(NtripConnectManager.NtripConfig config) {
        MainActivity activity = (MainActivity) requireActivity();
        SerialService service = activity.getSerialService();

        AppLogger.d(TAG, "startNtripClientConnection: host=" + config.getHost() + ", port=" + config.getPort()
                + ", mountpoint=" + config.getMountpoint() + ", serialService=" + (service != null));

        if (service == null) {
            Toast.makeText(requireContext(), "Serial service not available", Toast.LENGTH_SHORT).show();
            return;
        }

        AppLogger.d(TAG, "startNtripClientConnection: serialConnected=" + service.isConnected());
        if (!service.isConnected()) {
            Toast.makeText(requireContext(), "Please connect to device first", Toast.LENGTH_SHORT).show();
            return;
        }

        // Persist the selected connection
        saveSelectedConnection(config);

        Intent serviceIntent = new Intent(requireContext(), SerialService.class);
        serviceIntent.setAction("com.dravenix.rtk.bridge.NTRIP_CONNECT");
        // The service receives the profile only as its link string, under the same extra key the
        // state broadcasts use for connection info.
        serviceIntent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO", config.toLinkString());

        AppLogger.d(TAG, "startNtripClientConnection: startService ACTION_NTRIP_CONNECT");

        requireContext().startService(serviceIntent);

        // Set after the start request, so updateUI disables the button and list until a broadcast
        // or resume sync clears it.
        connecting = true;
        // The connecting text goes into the info slot of the status view, with the counters reset
        // to zero.
        statusView.updateStatus(false, config.getHost(), getStatusSecondaryValue(config), 0, 0,
                config.getType() == NtripConnectManager.CorrectionProfileType.TCP
                        ? "Connecting (TCP)..."
                        : "Connecting (Client)...",
                getStatusPrimaryLabel(config), getStatusSecondaryLabel(config));
        updateUI();
    }

    /**
     * The connected flag is left alone; it changes when the service reports the disconnect by
     * broadcast or at the next resume sync.
     */
    private void stopNtripConnection() {
        // Clear any in-progress connect state before requesting the disconnect
        connecting = false;

        Intent serviceIntent = new Intent(requireContext(), SerialService.class);
        serviceIntent.setAction("com.dravenix.rtk.bridge.NTRIP_DISCONNECT");
        requireContext().startService(serviceIntent);
        updateUI();
    }
    
    /**
     * It can be called from broadcasts and resume before the views exist; the guard makes those
     * calls do nothing.
     */
    private void updateUI() {
        // Defensive: if fragment not attached or views not ready, skip update
        if (connectButton == null || recyclerView == null || adapter == null || !isAdded()) return;

        // Consider either an in-progress operation or an active connection as an "active" state
        final boolean active = connected || connecting;

        // Connected has priority over connecting for the label, while the enabled state depends
        // only on connecting, so Disconnect stays clickable during a live session.
        connectButton.setText(connected ? "Disconnect" : (connecting ? "Connecting..." : "Connect"));

        // Disable connect button while a connect operation is in progress
        connectButton.setEnabled(!connecting);
        connectButton.setClickable(!connecting);
        connectButton.setAlpha(connecting ? 0.5f : 1.0f);

        // Disable selection and item interactions while connecting/connected
        recyclerView.setEnabled(!active);
        adapter.setEnabled(!active);
        // Gray out the connection list visually while active
        recyclerView.setAlpha(active ? 0.5f : 1.0f);

        // Re-apply options menu enable/alpha state so the "+" add button can be disabled immediately
        // Force prepare of options menu to update disabled state
        setHasOptionsMenu(true);
        // Invalidating the menu makes the system call onPrepareOptionsMenu again, which reads the
        // same two flags.
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * A disconnected broadcast only clears connecting when it carries a terminal error. While
     * connecting, a status such as "Reconnecting (2)..." keeps the button locked, and "Connection
     * refused" unlocks it and shows a toast.
     */
    private void handleNtripStateBroadcast(boolean isConnected, String status) {
        connected = isConnected;
        if (isConnected) {
            connecting = false;
        } else if (connecting && isTerminalErrorStatus(status)) {
            connecting = false;
            Toast.makeText(requireContext(), status, Toast.LENGTH_SHORT).show();
        } else if (!connecting && TextUtils.isEmpty(status)) {
            connecting = false;
        }
        updateUI();
    }

    /**
     * Any non-empty status that does not start with one of the listed progress prefixes counts as
     * terminal; empty or null never does.
     */
    private boolean isTerminalErrorStatus(String status) {
        if (TextUtils.isEmpty(status)) {
            return false;
        }
        return !status.startsWith("Server connected successfully")
                && !status.startsWith("Request sent successfully")
                && !status.startsWith("Server accepted connection:")
                && !status.startsWith("TCP connected successfully")
                && !status.startsWith("Reconnecting (");
    }

    /**
     * Rebuilds the selected profile from preferences. The stored link string is tried first; if it
     * is empty or fails to parse, the separate fields are used. With no stored host it returns
     * null.
     */
    private NtripConnectManager.NtripConfig getSelectedCorrectionConfig(SharedPreferences prefs) {
        String connInfo = prefs.getString("ntrip_config_selected", "");
        if (!TextUtils.isEmpty(connInfo)) {
            try {
                return new NtripConnectManager.NtripConfig(connInfo);
            } catch (IllegalArgumentException ignored) {
            }
        }

        String host = prefs.getString("ntrip_host_selected", "");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        // Port 2101 is the fallback when no port field was ever stored.
        int port = prefs.getInt("ntrip_port_selected", 2101);
        String mount = prefs.getString("ntrip_mount_selected", "");
        String user = prefs.getString("ntrip_username_selected", "");
        String pass = prefs.getString("ntrip_password_selected", "");
        // An empty mount or a case-insensitive "TCP" marks a TCP profile, matching the "TCP" that
        // saveSelectedConnection writes for TCP types; the marker is then cleared from the
        // mountpoint.
        NtripConnectManager.CorrectionProfileType type = TextUtils.isEmpty(mount) || "TCP".equalsIgnoreCase(mount)
                ? NtripConnectManager.CorrectionProfileType.TCP
                : NtripConnectManager.CorrectionProfileType.NTRIP;
        return new NtripConnectManager.NtripConfig(
                type,
                prefs.getString("ntrip_profile_name_selected", ""),
                host,
                port,
                "TCP".equalsIgnoreCase(mount) ? "" : mount,
                user,
                pass,
                false
        );
    }

    /**
     * Builds a new config from the getters, so the result holds the same eight values as the
     * argument.
     */
    private NtripConnectManager.NtripConfig cloneConfig(NtripConnectManager.NtripConfig config) {
        return new NtripConnectManager.NtripConfig(
                config.getType(),
                config.getProfileName(),
                config.getHost(),
                config.getPort(),
                config.getMountpoint(),
                config.getUsername(),
                config.getPassword(),
                config.getNeedGGA()
        );
    }

    /**
     * A record has the form name, newline, link string. A null name gives an empty name part, and
     * a name such as "Base A" gives "Base A" followed by the newline and the link.
     */
    private String encodeStoredConfig(NtripConnectManager.NtripConfig config) {
        String safeName = config.getProfileName() == null
                ? ""
                : config.getProfileName().replace('\n', ' ').trim();
        return safeName + PROFILE_RECORD_DELIMITER + config.toLinkString();
    }

    private NtripConnectManager.NtripConfig decodeStoredConfig(String storedValue) {
        if (TextUtils.isEmpty(storedValue)) {
            return null;
        }

        // Splits only at the first newline. A value with no newline is parsed whole as a link
        // string.
        int delimiterIndex = storedValue.indexOf(PROFILE_RECORD_DELIMITER);
        String profileName = "";
        String configString = storedValue;
        if (delimiterIndex >= 0) {
            profileName = storedValue.substring(0, delimiterIndex).trim();
            configString = storedValue.substring(delimiterIndex + 1);
        }

        try {
            NtripConnectManager.NtripConfig parsed = new NtripConnectManager.NtripConfig(configString);
            // A non-empty stored name replaces the name parsed from the link; otherwise the parsed
            // config is returned as it is.
            if (delimiterIndex >= 0 && !TextUtils.isEmpty(profileName)) {
                return new NtripConnectManager.NtripConfig(
                        parsed.getType(),
                        profileName,
                        parsed.getHost(),
                        parsed.getPort(),
                        parsed.getMountpoint(),
                        parsed.getUsername(),
                        parsed.getPassword(),
                        parsed.getNeedGGA()
                );
            }
            return parsed;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null gives the NTRIP label, so these two label helpers can take the result of
     * getSelectedCorrectionConfig directly.
     */
    private String getStatusPrimaryLabel(NtripConnectManager.NtripConfig config) {
        return config != null && config.getType() == NtripConnectManager.CorrectionProfileType.TCP
                ? "Host"
                : "Server";
    }

    private String getStatusSecondaryLabel(NtripConnectManager.NtripConfig config) {
        return config != null && config.getType() == NtripConnectManager.CorrectionProfileType.TCP
                ? "Protocol"
                : "Mount Point";
    }

    /**
     * Unlike the label helpers, this needs a non-null config; the receiver only calls it after a
     * null check.
     */
    private String getStatusSecondaryValue(NtripConnectManager.NtripConfig config) {
        return config.getType() == NtripConnectManager.CorrectionProfileType.TCP
                ? "TCP"
                : config.getMountpoint();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Control the availability of the options menu item when connected
        MenuItem item = menu.findItem(R.id.ntrip_add);
        if (item != null) {
            final boolean enabled = !connected && !connecting; // Disable add while connected or connecting
            item.setEnabled(enabled);
            // Set icon alpha to reflect disabled state
            Objects.requireNonNull(item.getIcon()).setAlpha(enabled ? 255 : 128);
        }
    }
}
