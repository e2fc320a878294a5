/*
 * Lets the user send Wi-Fi credentials to a NANO RTK device over the serial service link, and
 * reads back the device's Wi-Fi IP and system version. onStart binds SerialService, which then
 * reports connection changes and incoming text lines to this fragment. Only one attempt runs at a
 * time, tracked by waitingWifiResult. An attempt enters command mode, waits the configured command
 * delay, sends the cfg-wifi command or a status query, and then parses replies in onNmeaMessage
 * until an IP, an error word or the timeout ends it. Every delayed step is a Runnable on the
 * main-thread Handler, so resetAttemptState cancels them as a group. Finishing an attempt
 * schedules the exit from command mode; onPause and onStop exit at once.
 */
package com.dravenix.rtk.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NanoRtkFragment extends Fragment implements SerialService.DataFeedListener {
    private static final String TAG = "NanoRtkFragment";
    private static final long WIFI_CONNECT_TIMEOUT_MS = 15_000L;

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "\\b((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\b");

    private EditText ssidInput;
    private EditText passwordInput;
    private Button connectButton;
    private TextView actionText;
    private TextView statusText;
    private TextView ipText;
    private TextView versionText;

    private SerialService serialService;
    private boolean serviceBound = false;
    /**
     * True while a configure or status-read attempt is running. It disables the connect button,
     * gates reply parsing in onNmeaMessage, and makes each queued send or retry return early once
     * it is cleared.
     */
    private boolean waitingWifiResult = false;
    private int zeroIpRetryCount = 0;
    /**
     * Stops a second retry from being queued when several zero-IP replies arrive before the first
     * queued retry has run.
     */
    private boolean retryScheduled = false;
    /**
     * Limits the automatic status read to once per resume, and it is cleared again in onResume and
     * onStop.
     */
    private boolean autoStatusQueried = false;
    /**
     * Set as soon as the enter command is written, without waiting for a reply from the device.
     * Exit is only sent while this is true.
     */
    private boolean cmdModeActive = false;

    /**
     * Credentials are held here between the click and the delayed send. They stay null during an
     * automatic status read, and sendCfgWifiCommand fails the attempt if it finds them null.
     */
    @Nullable
    private String pendingSsid;

    @Nullable
    private String pendingPassword;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every send calls scheduleWifiTimeout, which restarts this countdown. The timeout therefore
     * measures silence after the latest command, not the length of the whole attempt.
     */
    private final Runnable wifiTimeoutRunnable = () -> {
        if (!isAdded() || !waitingWifiResult) {
            return;
        }
        finishWifiAttempt(getString(R.string.nano_wifi_status_timeout), null);
    };

    private final Runnable sendInitialCfgWifiRunnable = () -> sendCfgWifiCommand(false);
    private final Runnable sendInitialStatusAndVersionQueryRunnable = this::sendInitialStatusAndVersionQuery;
    private final Runnable exitCmdModeRunnable = this::exitCmdModeNow;

    /**
     * The flag is cleared before querying, so that a zero-IP reply to this query can queue the
     * next retry.
     */
    private final Runnable retryCfgWifiRunnable = () -> {
        retryScheduled = false;
        sendCfgWifiStatusQueryCommand();
    };

    /**
     * The service may call this off the main thread, so the work is posted to mainHandler before
     * it touches views or state. During an attempt, a disconnect or a switch to another device
     * type fails the attempt. A new NANO RTK connection starts the one-time automatic read. A
     * plain disconnect only drops the command-mode flag, because nothing can be written to exit
     * it.
     */
    private final SerialService.ConnectionStateListener connectionStateListener = (connected, connectionInfo) ->
            mainHandler.post(() -> {
                updateConnectButtonState();
                if (waitingWifiResult && (!connected || !isNanoRtkConnection(connectionInfo))) {
                    finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
                } else if (connected && isNanoRtkConnection(connectionInfo)) {
                    tryAutoQueryWifiStatus();
                } else if (!connected) {
                    cmdModeActive = false;
                }
            });

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listeners are registered before the automatic query, because the link may
            // already be up when binding completes, and then no state change would arrive to
            // trigger the query.
            serialService = ((SerialService.SerialBinder) service).getService();
            serialService.addConnectionStateListener(connectionStateListener);
            serialService.registerDataFeedListener(NanoRtkFragment.this);
            updateConnectButtonState();
            tryAutoQueryWifiStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is gone, so the listeners are detached, command mode is treated as
            // ended, and any running attempt is failed so the UI does not wait for the timeout.
            if (serialService != null) {
                serialService.removeConnectionStateListener(connectionStateListener);
                serialService.unregisterDataFeedListener(NanoRtkFragment.this);
            }
            serialService = null;
            serviceBound = false;
            cmdModeActive = false;
            updateConnectButtonState();
            if (waitingWifiResult) {
                finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nano_rtk, container, false);
        ssidInput = view.findViewById(R.id.nano_wifi_ssid_input);
        passwordInput = view.findViewById(R.id.nano_wifi_password_input);
        connectButton = view.findViewById(R.id.nano_wifi_connect_button);
        actionText = view.findViewById(R.id.nano_action_text);
        statusText = view.findViewById(R.id.nano_wifi_status_text);
        ipText = view.findViewById(R.id.nano_wifi_ip_text);
        versionText = view.findViewById(R.id.nano_sys_version_text);

        connectButton.setOnClickListener(v -> onConnectClicked());
        updateConnectButtonState();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        // serviceBound prevents a second bind, and it keeps bindService's result so that onStop
        // only unbinds after a bind that succeeded.
        if (context != null && !serviceBound) {
            Intent intent = new Intent(context, SerialService.class);
            serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        updateConnectButtonState();
    }

    @Override
    public void onPause() {
        // The exit is sent immediately, because an exit still queued on the handler could be
        // cancelled by onStop's reset before it runs.
        exitCmdModeNow();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Command mode is exited while serialService is still set, and only then is the attempt
        // reset, the listeners removed and the service unbound. In the reverse order, the exit
        // write could not be made.
        exitCmdModeNow();
        resetAttemptState();
        autoStatusQueried = false;
        if (serviceBound) {
            if (serialService != null) {
                serialService.removeConnectionStateListener(connectionStateListener);
                serialService.unregisterDataFeedListener(this);
            }
            try {
                requireActivity().unbindService(serviceConnection);
            } catch (Exception ignored) {
            }
            serviceBound = false;
        }
        serialService = null;
        cmdModeActive = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing this lets each return to the page read the Wi-Fi status and version again.
        autoStatusQueried = false;
        requireActivity().setTitle(R.string.title_nano_rtk);
        tryAutoQueryWifiStatus();
    }

    /**
     * Checks the link, the device type and the inputs, and shows a toast on the first problem. It
     * then starts an attempt: it marks the attempt as waiting, clears any runnables left over from
     * an automatic read, enters command mode straight away, and sends cfg-wifi only after the
     * configured delay.
     */
    private void onConnectClicked() {
        if (serialService == null || !serialService.isConnected()) {
            Toast.makeText(getActivity(), R.string.nano_wifi_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNanoRtkConnection(serialService.getConnectionInfo())) {
            Toast.makeText(getActivity(), R.string.nano_wifi_not_nano_rtk, Toast.LENGTH_SHORT).show();
            return;
        }

        String ssid = ssidInput.getText() == null ? "" : ssidInput.getText().toString().trim();
        String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(ssid)) {
            Toast.makeText(getActivity(), R.string.nano_wifi_ssid_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.nano_wifi_password_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // CR or LF inside a value would end the line early, because sendPctlCommand ends each
        // frame with CRLF. Commas, '*' and '$' are rejected as well.
        if (containsInvalidWifiChars(ssid) || containsInvalidWifiChars(password)) {
            Toast.makeText(getActivity(), R.string.nano_wifi_invalid_characters, Toast.LENGTH_SHORT).show();
            return;
        }

        waitingWifiResult = true;
        zeroIpRetryCount = 0;
        retryScheduled = false;
        pendingSsid = ssid;
        pendingPassword = password;

        setActionText(getString(R.string.nano_action_config_wifi));
        setStatusText(getString(R.string.nano_wifi_status_connecting));
        setIpText(null);
        updateConnectButtonState();
        scheduleWifiTimeout();

        mainHandler.removeCallbacks(sendInitialCfgWifiRunnable);
        mainHandler.removeCallbacks(sendInitialStatusAndVersionQueryRunnable);
        mainHandler.removeCallbacks(exitCmdModeRunnable);
        mainHandler.removeCallbacks(retryCfgWifiRunnable);

        if (!ensureCmdModeEntered()) {
            finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
            return;
        }
        mainHandler.postDelayed(sendInitialCfgWifiRunnable, getBleCmdDelayMs());
    }

    /**
     * The retry flag only chooses the status text. Both paths restart the timeout, and a failed
     * write ends the attempt.
     */
    private void sendCfgWifiCommand(boolean retry) {
        if (!isAdded() || !waitingWifiResult || serialService == null) {
            return;
        }
        String ssid = pendingSsid;
        String password = pendingPassword;
        if (ssid == null || password == null) {
            finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
            return;
        }

        if (retry) {
            setStatusText(getString(R.string.nano_wifi_status_retrying));
        } else {
            setStatusText(getString(R.string.nano_wifi_status_connecting));
        }
        scheduleWifiTimeout();
        try {
            sendPctlCommand(PctlCommandHelper.buildCfgWifiCommand(ssid, password));
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to send cfg-wifi command", e);
            finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
        }
    }

    /**
     * Only runs while an attempt is waiting; once the attempt is cleared, a queued retry does
     * nothing.
     */
    private void sendCfgWifiStatusQueryCommand() {
        if (!isAdded() || !waitingWifiResult || serialService == null) {
            return;
        }
        setActionText(getString(R.string.nano_action_query_wifi));
        setStatusText(getString(R.string.nano_wifi_status_querying));
        scheduleWifiTimeout();
        try {
            sendPctlCommand(PctlCommandHelper.buildCfgWifiStatusQueryCommand());
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to send cfg-wifi,0 status query", e);
            finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
        }
    }

    /**
     * Not tied to waitingWifiResult, and a failed write is only logged. The reply is parsed by
     * maybeUpdateSysVersion whether or not an attempt is running.
     */
    private void sendCfgSysVersionQueryCommand() {
        if (!isAdded() || serialService == null || !serialService.isConnected()) {
            return;
        }
        setActionText(getString(R.string.nano_action_query_version));
        try {
            sendPctlCommand(PctlCommandHelper.buildCfgSysVersionQueryCommand());
        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to send cfg-sys,version query", e);
        }
    }

    /**
     * Both queries are written back to back, without the command delay between them.
     */
    private void sendInitialStatusAndVersionQuery() {
        if (!isAdded() || serialService == null || !serialService.isConnected()) {
            return;
        }
        sendCfgWifiStatusQueryCommand();
        sendCfgSysVersionQueryCommand();
    }

    /**
     * Frames the command with CRLF and encodes it as US-ASCII, so any non-ASCII character is sent
     * as '?'. It throws instead of writing when no link is up, which lets callers fail the
     * attempt.
     */
    private void sendPctlCommand(String command) throws IOException {
        if (serialService == null || !serialService.isConnected()) {
            throw new IOException("serial service not connected");
        }
        String frame = command + "\r\n";
        serialService.write(frame.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * resetAttemptState also cancels any queued exit, and then a fresh exit is scheduled one
     * command delay later, so the device can send its last reply before command mode ends. The IP
     * label only changes on success, so a failure leaves it as it was.
     */
    private void finishWifiAttempt(@NonNull String status, @Nullable String ip) {
        resetAttemptState();
        setStatusText(status);
        setActionText(getString(R.string.nano_action_idle));
        if (!TextUtils.isEmpty(ip)) {
            setIpText(ip);
        }
        updateConnectButtonState();
        mainHandler.removeCallbacks(exitCmdModeRunnable);
        mainHandler.postDelayed(exitCmdModeRunnable, getBleCmdDelayMs());
    }

    private void resetAttemptState() {
        waitingWifiResult = false;
        zeroIpRetryCount = 0;
        retryScheduled = false;
        pendingSsid = null;
        pendingPassword = null;
        cancelWifiTimeout();
        mainHandler.removeCallbacks(sendInitialCfgWifiRunnable);
        mainHandler.removeCallbacks(sendInitialStatusAndVersionQueryRunnable);
        mainHandler.removeCallbacks(exitCmdModeRunnable);
        mainHandler.removeCallbacks(retryCfgWifiRunnable);
    }

    /**
     * Returns true at once if the enter command has already been written, so repeated attempts do
     * not send it twice. It only sends to a connected NANO RTK device.
     */
    private boolean ensureCmdModeEntered() {
        if (cmdModeActive) {
            return true;
        }
        if (serialService == null || !serialService.isConnected()) {
            return false;
        }
        if (!isNanoRtkConnection(serialService.getConnectionInfo())) {
            return false;
        }
        try {
            sendPctlCommand(PctlCommandHelper.buildBtCmdModeEnterCommand());
            cmdModeActive = true;
            return true;
        } catch (Exception e) {
            AppLogger.w(TAG, "Failed to enter BT-CMD-MODE for NANO RTK page", e);
            cmdModeActive = false;
            return false;
        }
    }

    /**
     * Sends the exit command on every loop pass, with no early break. For example, a retry count
     * of 3 gives 4 writes, and 0 gives 2. The flag is cleared if any write succeeded; if all
     * writes fail it stays set, so a later call tries again.
     */
    private void exitCmdModeNow() {
        if (!cmdModeActive) {
            return;
        }
        if (serialService == null || !serialService.isConnected()) {
            cmdModeActive = false;
            return;
        }
        String command = PctlCommandHelper.buildBtCmdModeExitCommand();
        int retries = Math.max(2, getBleCmdRetryCount() + 1);
        boolean sent = false;
        for (int i = 0; i < retries; i++) {
            try {
                sendPctlCommand(command);
                sent = true;
            } catch (Exception e) {
                AppLogger.w(TAG, "Failed to send BT-CMD-MODE exit (attempt " + (i + 1) + ")", e);
            }
        }
        if (sent) {
            cmdModeActive = false;
        }
    }

    private void scheduleWifiTimeout() {
        cancelWifiTimeout();
        mainHandler.postDelayed(wifiTimeoutRunnable, WIFI_CONNECT_TIMEOUT_MS);
    }

    private void cancelWifiTimeout() {
        mainHandler.removeCallbacks(wifiTimeoutRunnable);
    }

    /**
     * Enabled only when no attempt is running and a NANO RTK device is connected. It returns early
     * before onCreateView has set the button.
     */
    private void updateConnectButtonState() {
        if (connectButton == null) {
            return;
        }
        boolean enabled = !waitingWifiResult
                && serialService != null
                && serialService.isConnected()
                && isNanoRtkConnection(serialService.getConnectionInfo());
        connectButton.setEnabled(enabled);
    }

    private boolean isNanoRtkConnection(@Nullable SerialService.ConnectionInfo connectionInfo) {
        return connectionInfo != null && connectionInfo.deviceType == DeviceType.NANO_RTK;
    }

    private boolean containsInvalidWifiChars(@NonNull String value) {
        return value.contains(",") || value.contains("*") || value.contains("$")
                || value.contains("\r") || value.contains("\n");
    }

    private void setStatusText(@NonNull String status) {
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private void setActionText(@NonNull String action) {
        if (actionText != null) {
            actionText.setText(action);
        }
    }

    private void setIpText(@Nullable String ip) {
        if (ipText == null) {
            return;
        }
        if (TextUtils.isEmpty(ip)) {
            ipText.setText(getString(R.string.nano_wifi_current_ip_placeholder,
                    getString(R.string.nano_wifi_ip_unknown)));
        } else {
            ipText.setText(getString(R.string.nano_wifi_current_ip_placeholder, ip));
        }
    }

    /**
     * The version is parsed on every line. The rest only applies during an attempt. Error words
     * are checked before the IP, so a line with "fail" and an address counts as a failure. A line
     * with "connected" but no address only updates the status text, and the timeout stays active.
     */
    @Override
    public void onNmeaMessage(String nmeaSentence) {
        maybeUpdateSysVersion(nmeaSentence);

        if (!waitingWifiResult) {
            return;
        }

        String lower = nmeaSentence.toLowerCase(Locale.US);
        if (lower.contains("fail") || lower.contains("error") || lower.contains("timeout")) {
            finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
            return;
        }

        Matcher matcher = IPV4_PATTERN.matcher(nmeaSentence);
        if (matcher.find()) {
            String ip = matcher.group();
            if ("0.0.0.0".equals(ip)) {
                handleZeroIpResponse();
            } else {
                finishWifiAttempt(getString(R.string.nano_wifi_status_connected), ip);
            }
            return;
        }

        if (lower.contains("connected")) {
            setStatusText(getString(R.string.nano_wifi_status_waiting_ip));
        }
    }

    /**
     * With a maximum of 3, the first three zero-IP replies each queue a re-query after the command
     * delay. Later ones only show the waiting-for-IP text, and the timeout set by the last query
     * ends the attempt.
     */
    private void handleZeroIpResponse() {
        if (!waitingWifiResult) {
            return;
        }

        int maxQueries = getStatusQueryMaxCount();
        if (zeroIpRetryCount >= maxQueries) {
            setStatusText(getString(R.string.nano_wifi_status_waiting_ip));
            return;
        }
        if (retryScheduled) {
            return;
        }
        zeroIpRetryCount++;
        retryScheduled = true;
        setStatusText(getString(R.string.nano_wifi_status_querying));
        mainHandler.postDelayed(retryCfgWifiRunnable, getBleCmdDelayMs());
    }

    /**
     * Uses the same path as a connect click, but with no credentials. It fires at most once per
     * resume, and only when the fragment is idle and attached to a connected NANO RTK device. It
     * sends the status and version queries after the command delay.
     */
    private void tryAutoQueryWifiStatus() {
        if (autoStatusQueried || waitingWifiResult || !isAdded()) {
            return;
        }
        if (serialService == null || !serialService.isConnected()) {
            return;
        }
        if (!isNanoRtkConnection(serialService.getConnectionInfo())) {
            return;
        }

        autoStatusQueried = true;
        waitingWifiResult = true;
        zeroIpRetryCount = 0;
        retryScheduled = false;
        pendingSsid = null;
        pendingPassword = null;

        setActionText(getString(R.string.nano_action_query_wifi));
        setStatusText(getString(R.string.nano_wifi_status_reading));
        scheduleWifiTimeout();
        updateConnectButtonState();

        mainHandler.removeCallbacks(sendInitialCfgWifiRunnable);
        mainHandler.removeCallbacks(sendInitialStatusAndVersionQueryRunnable);
        mainHandler.removeCallbacks(exitCmdModeRunnable);
        mainHandler.removeCallbacks(retryCfgWifiRunnable);

        if (!ensureCmdModeEntered()) {
            finishWifiAttempt(getString(R.string.nano_wifi_status_failed), null);
            return;
        }
        mainHandler.postDelayed(sendInitialStatusAndVersionQueryRunnable, getBleCmdDelayMs());
    }

    /**
     * Line breaks are turned into spaces and the line is trimmed. Markers are then tried from the
     * most specific to the most general. For example, "cfg-sys,version,V1.2*3F" matches the first
     * marker, which leaves "V1.2*3F", and cutting at '*' gives "V1.2".
     */
    private void maybeUpdateSysVersion(@NonNull String nmeaSentence) {
        String sentence = nmeaSentence
                .replace('\r', ' ')
                .replace('\n', ' ')
                .trim();
        if (sentence.isEmpty()) {
            return;
        }
        String lower = sentence.toLowerCase(Locale.US);
        String marker = "cfg-sys,version,";
        int markerIndex = lower.indexOf(marker);
        if (markerIndex < 0) {
            marker = "cfg-ver,";
            markerIndex = lower.indexOf(marker);
        }
        if (markerIndex < 0) {
            marker = "version,";
            markerIndex = lower.indexOf(marker);
        }
        if (markerIndex < 0) {
            return;
        }

        // The indexes come from the lowercased copy, which can differ in length from the original
        // for some characters. Math.min keeps the substring start within bounds.
        String version = sentence.substring(Math.min(sentence.length(), markerIndex + marker.length())).trim();
        if (version.startsWith(",")) {
            version = version.substring(1).trim();
        }
        if (version.isEmpty()) {
            return;
        }
        int starIndex = version.indexOf('*');
        if (starIndex >= 0) {
            version = version.substring(0, starIndex).trim();
        }
        if (version.isEmpty()) {
            return;
        }

        if (versionText != null) {
            versionText.setText(getString(R.string.nano_sys_version_value, version));
        }
        setActionText(getString(R.string.nano_action_idle));
    }

    /**
     * Allows at least one re-query, even when the retry preference is 0.
     */
    private int getStatusQueryMaxCount() {
        return Math.max(1, getBleCmdRetryCount());
    }

    /**
     * The default is used while detached, because requireContext would throw. Stored values below
     * 100 ms are raised to 100.
     */
    private long getBleCmdDelayMs() {
        if (!isAdded()) {
            return Constants.DEFAULT_BLE_CMD_DELAY_MS;
        }
        return Math.max(100,
                PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("ble_cmd_delay_ms", Constants.DEFAULT_BLE_CMD_DELAY_MS));
    }

    /**
     * Negative stored values are treated as 0. exitCmdModeNow adds one to this count, and
     * getStatusQueryMaxCount uses it directly.
     */
    private int getBleCmdRetryCount() {
        if (!isAdded()) {
            return Constants.DEFAULT_BLE_CMD_RETRY_COUNT;
        }
        return Math.max(0,
                PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("ble_cmd_retry_count", Constants.DEFAULT_BLE_CMD_RETRY_COUNT));
    }

    @Override
    public void onRtcmMessage(String rtcmInfo) {
        // Not needed for Nano RTK page.
    }

    @Override
    public void onRtcmFrame(byte[] frameData) {
        // Not needed for Nano RTK page.
    }

    @Override
    public void onPppSolution(String solutionLine) {
        // Not needed for Nano RTK page.
    }

    @Override
    public void onAlsFrame(byte[] frameData) {
        // Not needed for Nano RTK page.
    }

    @Override
    public void onAckNak(boolean isAck, int groupId, int subId) {
        // Not needed for Nano RTK page.
    }
}
