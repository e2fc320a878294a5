/*
 * Lists, edits and persists NTRIP-server and TCP-server output profiles in the default
 * SharedPreferences, and starts or stops the selected one by sending action intents to
 * SerialService. Two flags, ntripConnected and tcpServerRunning, mirror the service: local
 * broadcasts, received only between onResume and onPause, and direct polling of the service in
 * syncLiveOutputState both set them. Each update then redraws the status view and calls updateUi,
 * which locks the profile list and the add menu item while either flag is true. The selected
 * profile is stored both as a link string and as a list index; status updates read it back from
 * preferences, so it is saved before any output starts.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravenix.rtk.bridge.view.NtripStatusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Output Fragment - Combines NTRIP Server and TCP Server functionality
 */
public class OutputFragment extends Fragment {
    /**
     * Separates the display name from the link string in each stored profile record;
     * encodeStoredProfile turns newlines in the name into spaces, so the first newline always
     * marks the boundary.
     */
    private static final String PROFILE_RECORD_DELIMITER = "\n";
    private RecyclerView recyclerView;
    private OutputConnectionAdapter adapter;
    private NtripStatusView statusView;
    private Button connectButton;

    /**
     * Only the two receivers and syncLiveOutputState assign these flags, so after a stop request
     * the UI keeps showing "Disconnect" until the service reports the new state.
     */
    private boolean ntripConnected = false;
    private boolean tcpServerRunning = false;

    /**
     * Copies the NTRIP state and counters from the broadcast extras, with a count of 0 when an
     * extra is absent, then redraws the status and the controls.
     */
    private final BroadcastReceiver ntripReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Objects.equals(intent.getAction(), "com.dravenix.rtk.bridge.NTRIP_SERVER_STATE")) return;
            ntripConnected = intent.getBooleanExtra("com.dravenix.rtk.bridge.extra.NTRIP_STATE", false);
            long rxCount = intent.getLongExtra("com.dravenix.rtk.bridge.extra.NTRIP_RX_COUNT", 0);
            long txCount = intent.getLongExtra("com.dravenix.rtk.bridge.extra.NTRIP_TX_COUNT", 0);
            String connInfo = intent.getStringExtra("com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO");
            // A missing info extra becomes an empty string, because updateStatusForActiveOutput
            // calls startsWith and isEmpty on it.
            updateStatusForActiveOutput(rxCount, txCount, connInfo == null ? "" : connInfo);
            
            updateUi();
        }
    };

    /**
     * Same flow as the NTRIP receiver, for the TCP server's running flag, byte counts and client
     * description.
     */
    private final BroadcastReceiver tcpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Objects.equals(intent.getAction(), "com.dravenix.rtk.bridge.TCP_SERVER_STATE")) return;
            tcpServerRunning = intent.getBooleanExtra("com.dravenix.rtk.bridge.extra.TCP_SERVER_RUNNING", false);
            long rxCount = intent.getLongExtra("com.dravenix.rtk.bridge.extra.TCP_RX_COUNT", 0);
            long txCount = intent.getLongExtra("com.dravenix.rtk.bridge.extra.TCP_TX_COUNT", 0);
            String clientInfo = intent.getStringExtra("com.dravenix.rtk.bridge.extra.TCP_CLIENT_INFO");
            updateStatusForActiveOutput(rxCount, txCount, clientInfo == null ? "" : clientInfo);

            updateUi();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; the views are bound in onViewCreated, which runs after this
        // returns.
        return inflater.inflate(R.layout.fragment_output, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be called, so the add item would be missing.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.output_connections_list);
        statusView = view.findViewById(R.id.output_status_view);
        connectButton = view.findViewById(R.id.btn_output_connect);

        // The adapter and status view must be bound before loadOutputProfiles, which fills the
        // adapter and writes the initial preview into statusView.
        adapter = new OutputConnectionAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        loadOutputProfiles();

        adapter.setOnConnectionClickListener(new OutputConnectionAdapter.OnConnectionClickListener() {
            @Override
            public void onConnectionSelected(OutputProfileConfig config) {
                // Persists the new choice right away, so later broadcasts resolve the active
                // profile through getSelectedOutputProfile.
                saveSelectedOutputProfile(config);
                updatePreviewStatus(config);
            }

            @Override
            public void onEditClick(OutputProfileConfig config) {
                showOutputProfileDialog(config);
            }

            @Override
            public void onDeleteClick(OutputProfileConfig config) {
                // Works on a copy of the list and shifts the selection to match the removal. With
                // [A, B, C] and C selected at index 2, deleting A leaves C selected at index 1.
                // Deleting the selected profile moves the selection to index 0, or to NO_POSITION
                // when the list becomes empty. Deleting a later profile leaves the index as it is.
                List<OutputProfileConfig> connections = new ArrayList<>(adapter.getConnections());
                int deletedIndex = connections.indexOf(config);
                int selectedIndex = adapter.getSelectedPosition();
                // indexOf and remove both match by equals; when nothing matches, deletedIndex is
                // -1 and the selection stays as it was.
                connections.remove(config);
                if (deletedIndex >= 0 && deletedIndex < selectedIndex) {
                    selectedIndex--;
                } else if (deletedIndex >= 0 && deletedIndex == selectedIndex) {
                    selectedIndex = connections.isEmpty() ? RecyclerView.NO_POSITION : 0;
                }
                adapter.updateConnections(connections);
                adapter.setSelectedPosition(selectedIndex);
                saveOutputProfiles(connections);
                // The range check also covers NO_POSITION (-1), which sends the code to the branch
                // that clears the stored selection.
                if (selectedIndex >= 0 && selectedIndex < connections.size()) {
                    saveSelectedOutputProfile(connections.get(selectedIndex));
                    updatePreviewStatus(connections.get(selectedIndex));
                } else {
                    // Both selection keys are removed, so getSelectedOutputProfile falls back to
                    // the adapter, which at this point has nothing selected.
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .remove("output_profile_config_selected")
                            .remove("output_profile_selected_index")
                            .apply();
                    statusView.updateStatus(false, "", "", 0, 0, "", "Server", "Mount Point");
                }
            }
        });

        connectButton.setOnClickListener(v -> onConnectButtonClicked());

        // An output may already be running in the service when the view is created, so the list
        // lock and the status view are brought in line with it immediately.
        syncLiveOutputState();
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered here and removed in onPause. Broadcasts sent while the fragment
        // was paused are missed, so the state is polled from the service again after registering.
        requireActivity().setTitle(R.string.title_output);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
        lbm.registerReceiver(ntripReceiver, new IntentFilter("com.dravenix.rtk.bridge.NTRIP_SERVER_STATE"));
        lbm.registerReceiver(tcpReceiver, new IntentFilter("com.dravenix.rtk.bridge.TCP_SERVER_STATE"));
        syncLiveOutputState();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
        lbm.unregisterReceiver(ntripReceiver);
        lbm.unregisterReceiver(tcpReceiver);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Reuse the existing menu resource
        inflater.inflate(R.menu.menu_ntrip, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time updateUi invalidates the menu. An alpha of 128 dims the icon to about
        // half opacity while the item is disabled. requireNonNull throws if the menu item has no
        // icon.
        MenuItem addItem = menu.findItem(R.id.ntrip_add);
        if (addItem != null) {
            // Disable add profile while any output is running
            final boolean canEdit = !isAnyOutputActive();
            addItem.setEnabled(canEdit);
            Objects.requireNonNull(addItem.getIcon()).setAlpha(canEdit ? 255 : 128);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The add item is consumed even while an output is active, but then the dialog is not
        // opened.
        if (item.getItemId() == R.id.ntrip_add) {
            if (!isAnyOutputActive()) {
                showOutputProfileDialog(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the output. While either flag is set it requests a stop. Otherwise it needs a
     * selected profile and a connected SerialService, saves the selection, and starts the server
     * type the profile names.
     */
    private void onConnectButtonClicked() {
        if (isAnyOutputActive()) {
            stopActiveOutput();
        } else {
            OutputProfileConfig selected = adapter.getSelectedConnection();
            if (selected == null) {
                Toast.makeText(requireContext(), "Please select an output profile first", Toast.LENGTH_SHORT).show();
                return;
            }
            SerialService service = ((MainActivity) requireActivity()).getSerialService();
            if (service != null && service.isConnected()) {
                // The selection is saved before starting, because the state broadcasts that follow
                // read the active profile from preferences.
                saveSelectedOutputProfile(selected);
                if (selected.getType() == OutputProfileConfig.Type.TCP_SERVER) {
                    startTcpServer(selected);
                } else {
                    startNtripServer(selected);
                }
            } else {
                Toast.makeText(requireContext(), "Please connect to device first", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The port update intent is sent before the start intent; the service receives started intents
     * in the order they were sent, so the server starts on the profile's port. The status shows
     * "not connected" until a TCP broadcast sets tcpServerRunning.
     */
    private void startTcpServer(OutputProfileConfig config) {
        // Update port from selected connection
        Intent portIntent = new Intent(requireContext(), SerialService.class);
        portIntent.setAction("com.dravenix.rtk.bridge.TCP_SERVER_PORT_UPDATE");
        portIntent.putExtra("tcp_server_port", config.getPort());
        requireContext().startService(portIntent);

        Intent startIntent = new Intent(requireContext(), SerialService.class);
        startIntent.setAction("com.dravenix.rtk.bridge.TCP_SERVER_START");
        requireContext().startService(startIntent);

        statusView.updateStatus(false, "TCP Server", String.valueOf(config.getPort()), 0, 0,
            "Starting TCP server...", "Mode", "Port");
    }

private void startNtripServer(OutputProfileConfig config) {
    // Build ntripsvr:// link
    String connInfo = String.format("ntripsvr://%s@%s:%d/%s",
                                  config.getPassword(),
                                  config.getHost(),
                                  config.getPort(),
                                  config.getMountpoint());
    
        Intent serviceIntent = new Intent(requireContext(), SerialService.class);
        serviceIntent.setAction("com.dravenix.rtk.bridge.NTRIP_SERVER_CONNECT");
        serviceIntent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO", connInfo);
        requireContext().startService(serviceIntent);

    // Show initial status
    statusView.updateStatus(false, config.getHost(), config.getMountpoint(), 0, 0, 
            "Connecting (Server)...", "Server", "Mount Point");
}

    /**
     * Sends a stop request for each output whose flag is set, so both are stopped if both are
     * marked as running; the flags themselves change only when the service reports back.
     */
    private void stopActiveOutput() {
        if (ntripConnected) {
            Intent serviceIntent = new Intent(requireContext(), SerialService.class);
            serviceIntent.setAction("com.dravenix.rtk.bridge.NTRIP_SERVER_DISCONNECT");
            requireContext().startService(serviceIntent);
        }

        if (tcpServerRunning) {
            Intent serviceIntent = new Intent(requireContext(), SerialService.class);
            serviceIntent.setAction("com.dravenix.rtk.bridge.TCP_SERVER_STOP");
            requireContext().startService(serviceIntent);
        }
    }

    /**
     * Reads the live state straight from the service. It returns without changes when the activity
     * is not MainActivity or the service is not yet available, leaving the previous flags in
     * place.
     */
    private void syncLiveOutputState() {
        if (!(requireActivity() instanceof MainActivity)) return;

        SerialService service = ((MainActivity) requireActivity()).getSerialService();
        if (service == null) return;

        ntripConnected = service.isNtripServerConnected();
        tcpServerRunning = service.isTcpServerRunning();

        // When TCP is not running, zero counts and an empty info are passed, so the call falls
        // through to the NTRIP or preview branch of updateStatusForActiveOutput.
        updateStatusForActiveOutput(
                tcpServerRunning ? service.getTcpRxCount() : 0,
                tcpServerRunning ? service.getTcpTxCount() : 0,
                tcpServerRunning ? service.getTcpClientInfo() : ""
        );

        // A running NTRIP server overwrites that status with the config the service is actually
        // using, rather than the stored selection.
        if (ntripConnected) {
            NtripServerManager.ServerConfig config = service.getNtripServerConfig();
            if (config != null) {
                statusView.updateStatus(
                        true,
                        config.getHost(),
                        config.getMountpoint(),
                        service.getNtripServerRxCount(),
                        service.getNtripServerTxCount(),
                        "",
                        "Server",
                        "Mount Point"
                );
            }
        }

        updateUi();
    }

    private boolean isAnyOutputActive() {
        return ntripConnected || tcpServerRunning;
    }

    private void updateUi() {
        // Receivers and polling can fire before the views are bound or after the fragment has been
        // detached, so the method does nothing unless everything it touches exists.
        if (!isAdded() || connectButton == null || recyclerView == null || adapter == null) return;

        final boolean active = isAnyOutputActive();

        connectButton.setText(active ? "Disconnect" : "Connect");
        // While connected, only allow disconnecting (lock connection selection)
        recyclerView.setEnabled(!active);
        // The adapter is also disabled, because disabling the RecyclerView alone does not stop its
        // rows from handling clicks.
        adapter.setEnabled(!active);
        recyclerView.setAlpha(active ? 0.5f : 1.0f);

        // Update options menu (add) enabled state
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Shows an idle, not-connected status for a profile: TCP profiles show their port under
     * Mode/Port labels, NTRIP profiles show host and mountpoint.
     */
    private void updatePreviewStatus(OutputProfileConfig config) {
        if (config.getType() == OutputProfileConfig.Type.TCP_SERVER) {
            statusView.updateStatus(false, "TCP Server",
                    String.valueOf(config.getPort()), 0, 0, "Ready",
                    "Mode", "Port");
        } else {
            statusView.updateStatus(false, config.getHost(), config.getMountpoint(),
                    0, 0, "", "Server", "Mount Point");
        }
    }

    /**
     * Decides what the status view shows, and TCP takes precedence. For TCP the info loses one
     * leading slash ("/x" becomes "x") and is shown as the mode, or "TCP server running" when it
     * is empty. The port comes from the selected profile, otherwise from the tcp_server_port
     * preference with a default of 9999.
     */
    private void updateStatusForActiveOutput(long rxCount, long txCount, String info) {
        OutputProfileConfig selected = getSelectedOutputProfile(PreferenceManager.getDefaultSharedPreferences(requireContext()));

        if (tcpServerRunning) {
            String mode = info;
            if (mode.startsWith("/")) {
                mode = mode.substring(1);
            }
            String port = selected != null ? String.valueOf(selected.getPort())
                    : String.valueOf(PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("tcp_server_port", 9999));
            statusView.updateStatus(true, "TCP Server", port, rxCount, txCount,
                    mode.isEmpty() ? "TCP server running" : mode, "Mode", "Port");
            return;
        }

        // If NTRIP is connected, the selected profile's host and mountpoint are shown with live
        // counts. If it is idle, the profile preview is shown. With nothing selected, the status
        // is blank.
        if (ntripConnected && selected != null) {
            statusView.updateStatus(true, selected.getHost(), selected.getMountpoint(),
                    rxCount, txCount, info, "Server", "Mount Point");
        } else if (selected != null) {
            updatePreviewStatus(selected);
        } else {
            statusView.updateStatus(false, "", "", 0, 0, "", "Server", "Mount Point");
        }
    }

    /**
     * A stored count of zero triggers migration. Migration always yields at least the TCP profile
     * and saves it, so the count becomes at least 1 and later loads skip it. Deleting every
     * profile stores zero again, so the next load migrates once more.
     */
    private void loadOutputProfiles() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        List<OutputProfileConfig> profiles = new ArrayList<>();

        int count = prefs.getInt("output_profile_count", 0);
        if (count == 0) {
            profiles = migrateLegacyOutputProfiles(prefs);
            if (!profiles.isEmpty()) {
                saveOutputProfiles(profiles);
            }
        } else {
            // Empty slots and records that fail to decode are skipped, so the list can be shorter
            // than the stored count.
            for (int i = 0; i < count; i++) {
                String connectionString = prefs.getString("output_profile_config_" + i, "");
                if (!TextUtils.isEmpty(connectionString)) {
                    OutputProfileConfig profile = decodeStoredProfile(connectionString);
                    if (profile != null) {
                        profiles.add(profile);
                    }
                }
            }
        }

        adapter.updateConnections(profiles);

        // Restores the saved index when it is within range, otherwise selects the first profile;
        // an empty list gets NO_POSITION and a blank status.
        int selectedIndex = prefs.getInt("output_profile_selected_index", -1);
        if (selectedIndex >= 0 && selectedIndex < profiles.size()) {
            adapter.setSelectedPosition(selectedIndex);
            updatePreviewStatus(profiles.get(selectedIndex));
        } else if (!profiles.isEmpty()) {
            adapter.setSelectedPosition(0);
            updatePreviewStatus(profiles.get(0));
        } else {
            adapter.setSelectedPosition(RecyclerView.NO_POSITION);
            statusView.updateStatus(false, "", "", 0, 0, "", "Server", "Mount Point");
        }
    }

    /**
     * Converts every parsable entry stored under the ntrip_server keys into an NTRIP profile and
     * skips entries whose link string throws. It then always appends one TCP profile built from
     * tcp_server_port; a port of 9999 gives the name "TCP Server 9999".
     */
    private List<OutputProfileConfig> migrateLegacyOutputProfiles(SharedPreferences prefs) {
        List<OutputProfileConfig> profiles = new ArrayList<>();

        int ntripCount = prefs.getInt("ntrip_server_count", 0);
        for (int i = 0; i < ntripCount; i++) {
            String linkString = prefs.getString("ntrip_server_config_" + i, "");
            if (!TextUtils.isEmpty(linkString)) {
                try {
                    NtripServerManager.ServerConfig config = NtripServerManager.ServerConfig.fromLinkString(linkString);
                    profiles.add(new OutputProfileConfig(
                            OutputProfileConfig.Type.NTRIP_SERVER,
                            config.getProfileName(),
                            config.getHost(),
                            config.getPort(),
                            config.getMountpoint(),
                            config.getPassword()));
                } catch (IllegalArgumentException ignored) {
                    // Skip invalid legacy values.
                }
            }
        }

        int legacyPort = prefs.getInt("tcp_server_port", 9999);
        profiles.add(new OutputProfileConfig(
                OutputProfileConfig.Type.TCP_SERVER,
                "TCP Server " + legacyPort,
                "",
                legacyPort,
                "",
                ""));

        return profiles;
    }

    /**
     * Clears all eight slots first, so that entries left over from a longer list do not survive:
     * going from 5 profiles to 3 removes slots 3 and 4. Only the first eight profiles are written,
     * and the count is capped to match. Every change goes through one editor and one apply.
     */
    private void saveOutputProfiles(List<OutputProfileConfig> profiles) {
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
        prefsEdit.putInt("output_profile_count", Math.min(8, profiles.size()));
        for (int i = 0; i < 8; i++) {
            prefsEdit.remove("output_profile_config_" + i);
        }
        for (int i = 0; i < Math.min(8, profiles.size()); i++) {
            prefsEdit.putString("output_profile_config_" + i, encodeStoredProfile(profiles.get(i)));
        }
        prefsEdit.apply();
    }

    /**
     * The index comes from the adapter, so the adapter's selection must be set before this is
     * called.
     */
    private void saveSelectedOutputProfile(OutputProfileConfig config) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefs.edit()
                .putString("output_profile_config_selected", config.toLinkString())
                .putInt("output_profile_selected_index", adapter.getSelectedPosition())
                .apply();
    }

    /**
     * Prefers the link string saved in preferences. When it is empty or fails to parse, it falls
     * back to the adapter's current selection, and it returns null when there is no adapter or no
     * selection.
     */
    private OutputProfileConfig getSelectedOutputProfile(SharedPreferences prefs) {
        String connectionString = prefs.getString("output_profile_config_selected", "");
        if (!TextUtils.isEmpty(connectionString)) {
            try {
                return new OutputProfileConfig(connectionString);
            } catch (IllegalArgumentException ignored) {
                // Fall back to the in-memory selection if the saved value is malformed.
            }
        }

        return adapter != null ? adapter.getSelectedConnection() : null;
    }

    /**
     * A null config opens the dialog in create mode; otherwise it opens in edit mode with the type
     * spinner locked. It reuses the NTRIP connection layout with the username field and refresh
     * button hidden. The Save handler is attached in onShowListener instead of through
     * setPositiveButton, because a plain positive-button listener would close the dialog even when
     * validation fails.
     */
    private void showOutputProfileDialog(OutputProfileConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_ntrip_connection, null);
        builder.setView(dialogView);

        EditText nameInput = dialogView.findViewById(R.id.edit_name);
        EditText addressInput = dialogView.findViewById(R.id.edit_address);
        EditText portInput = dialogView.findViewById(R.id.edit_port);
        EditText mountpointInput = dialogView.findViewById(R.id.edit_mountpoint);
        EditText usernameInput = dialogView.findViewById(R.id.edit_username);
        EditText passwordInput = dialogView.findViewById(R.id.edit_password);
        ImageButton refreshButton = dialogView.findViewById(R.id.btn_refresh_mountpoint);
        ImageButton togglePasswordButton = dialogView.findViewById(R.id.btn_toggle_password);
        android.widget.Spinner profileTypeSpinner = dialogView.findViewById(R.id.spinner_profile_type);

        // Hiding these parent rows also hides the controls next to each field, such as the
        // password toggle button.
        LinearLayout mountpointContainer = (LinearLayout) mountpointInput.getParent();
        LinearLayout passwordContainer = (LinearLayout) passwordInput.getParent();

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                new String[] { "NTRIP Server", "TCP Server" });
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileTypeSpinner.setAdapter(typeAdapter);

        usernameInput.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        passwordInput.setHint(getString(R.string.correction_profile_password_hint));

        if (config != null) {
            builder.setTitle("Edit Output Profile");
            nameInput.setText(config.getProfileName());
            addressInput.setText(config.getHost());
            portInput.setText(String.valueOf(config.getPort()));
            mountpointInput.setText(config.getMountpoint());
            passwordInput.setText(config.getPassword());
            // Spinner positions follow the array order: 0 is NTRIP Server, 1 is TCP Server.
            profileTypeSpinner.setSelection(config.getType() == OutputProfileConfig.Type.TCP_SERVER ? 1 : 0);
            profileTypeSpinner.setEnabled(false);
            profileTypeSpinner.setAlpha(0.5f);
        } else {
            builder.setTitle("Create Output Profile");
        }

        // For TCP profiles only the name and port stay visible. This runs once right away, so the
        // layout matches the preset type before any selection event arrives.
        Runnable updateTypeUi = () -> {
            boolean isTcpServer = profileTypeSpinner.getSelectedItemPosition() == 1;
            addressInput.setVisibility(isTcpServer ? View.GONE : View.VISIBLE);
            mountpointContainer.setVisibility(isTcpServer ? View.GONE : View.VISIBLE);
            passwordContainer.setVisibility(isTcpServer ? View.GONE : View.VISIBLE);
        };
        profileTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                updateTypeUi.run();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                updateTypeUi.run();
            }
        });
        updateTypeUi.run();

        togglePasswordButton.setOnClickListener(v -> {
            // A null transformation means the password is shown as plain text, so each click
            // switches between masked and visible.
            if (passwordInput.getTransformationMethod() == null) {
                passwordInput.setTransformationMethod(new android.text.method.PasswordTransformationMethod());
            } else {
                passwordInput.setTransformationMethod(null);
            }
        });

        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setOnClickListener(v -> {
                // Every check runs before the method returns, so each invalid field shows its own
                // error. Port is always required; host, mountpoint and password are required only
                // for NTRIP. "70000" gets the range error and "abc" gets the invalid-number error.
                boolean isTcpServer = profileTypeSpinner.getSelectedItemPosition() == 1;
                String name = nameInput.getText().toString().trim();
                String host = addressInput.getText().toString().trim();
                String portStr = portInput.getText().toString().trim();
                String mountpoint = mountpointInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();

                boolean error = false;
                if (TextUtils.isEmpty(portStr)) {
                    portInput.setError("Port is required");
                    error = true;
                }
                if (!isTcpServer && TextUtils.isEmpty(host)) {
                    addressInput.setError("Host is required");
                    error = true;
                }
                if (!isTcpServer && TextUtils.isEmpty(mountpoint)) {
                    mountpointInput.setError("Mountpoint is required");
                    error = true;
                }
                if (!isTcpServer && TextUtils.isEmpty(password)) {
                    passwordInput.setError("Password is required");
                    error = true;
                }

                int port = 0;
                if (!TextUtils.isEmpty(portStr)) {
                    try {
                        port = Integer.parseInt(portStr);
                        if (port <= 0 || port > 65535) {
                            portInput.setError("Port must be between 1 and 65535");
                            error = true;
                        }
                    } catch (NumberFormatException e) {
                        portInput.setError("Invalid port number");
                        error = true;
                    }
                }

                if (error) {
                    Toast.makeText(requireContext(), "Please fill in all required fields correctly", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(name)) {
                    // Builds a default name: a TCP profile on port 5000 becomes "TCP Server 5000",
                    // and NTRIP host h, port 2101, mountpoint M becomes "h:2101/M".
                    name = isTcpServer ? "TCP Server " + port : host + ":" + port + "/" + mountpoint;
                }

                // For TCP, host, mountpoint and password are blanked, even if they were typed
                // while the spinner showed NTRIP.
                OutputProfileConfig savedConfig = new OutputProfileConfig(
                        isTcpServer ? OutputProfileConfig.Type.TCP_SERVER : OutputProfileConfig.Type.NTRIP_SERVER,
                        name,
                        isTcpServer ? "" : host,
                        port,
                        isTcpServer ? "" : mountpoint,
                        isTcpServer ? "" : password);

                // Edits replace the original entry matched by equals. New profiles are refused at
                // eight, the same limit saveOutputProfiles can store.
                List<OutputProfileConfig> connections = new ArrayList<>(adapter.getConnections());
                if (config != null) {
                    int index = connections.indexOf(config);
                    if (index >= 0) {
                        connections.set(index, savedConfig);
                    }
                } else {
                    if (connections.size() >= 8) {
                        Toast.makeText(requireContext(), "Sorry, only 8 profiles can be saved", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    connections.add(savedConfig);
                }

                adapter.updateConnections(connections);
                // Edit mode selects the replaced entry; if the original was not found, indexOf
                // returns -1. Create mode selects the entry just appended.
                final int finalSelectedIndex = config != null ? connections.indexOf(savedConfig) : connections.size() - 1;
                adapter.setSelectedPosition(finalSelectedIndex);
                saveOutputProfiles(connections);
                saveSelectedOutputProfile(savedConfig);
                dialog.dismiss();
            });
        });
        dialog.show();
    }

    private String encodeStoredProfile(OutputProfileConfig config) {
        // Newlines in the name become spaces, so the delimiter cannot appear inside the name part
        // of the record.
        String displayName = config.getProfileName().replace('\n', ' ').trim();
        return displayName + PROFILE_RECORD_DELIMITER + config.toLinkString();
    }

    /**
     * Splits the record at the first newline. A record with no newline is parsed whole as a link
     * string. A non-empty name before the newline replaces the decoded name. A link that fails to
     * parse yields null, and loadOutputProfiles skips it.
     */
    private OutputProfileConfig decodeStoredProfile(String storedValue) {
        if (TextUtils.isEmpty(storedValue)) {
            return null;
        }

        int delimiterIndex = storedValue.indexOf(PROFILE_RECORD_DELIMITER);
        String explicitDisplayName = "";
        String linkString = storedValue;
        if (delimiterIndex >= 0) {
            explicitDisplayName = storedValue.substring(0, delimiterIndex).trim();
            linkString = storedValue.substring(delimiterIndex + PROFILE_RECORD_DELIMITER.length());
        }

        try {
            OutputProfileConfig decoded = new OutputProfileConfig(linkString);
            if (delimiterIndex >= 0 && !TextUtils.isEmpty(explicitDisplayName)) {
                return new OutputProfileConfig(
                        decoded.getType(),
                        explicitDisplayName,
                        decoded.getHost(),
                        decoded.getPort(),
                        decoded.getMountpoint(),
                        decoded.getPassword());
            }
            return decoded;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

}
