/*
 * Binds to SerialService, reads the TrackRecordingManager status and mirrors it in the form
 * inputs, buttons, timer and point count. Binding starts in onAttach, and onServiceConnected
 * stores the service and registers this fragment as listener. From then on, manager changes,
 * device connection changes and onResume all funnel into syncWithRecordingState, which redraws the
 * whole panel from one status snapshot. Start reads the form values, converts and clamps them, and
 * passes them to the manager with the currently open project; pause, resume and stop go straight
 * to the manager. A main-thread handler refreshes the elapsed time once per second while
 * recording.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Track recording panel. Default state: fields only, "Start" button. After start: timer + point
 * count + "Pause/Stop" button.
 */
public class TrackRecordingFragment extends Fragment implements ServiceConnection, TrackRecordingManager.Listener {
    /**
     * Alpha applied to controls that are disabled, so they look dimmed as well as ignoring input.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    public static TrackRecordingFragment newInstance() {
        return new TrackRecordingFragment();
    }

    private EditText nameInput;
    private EditText remarkInput;
    private EditText minDistanceInput;
    private EditText minIntervalInput;
    private Spinner qualitySpinner;
    private TextView timerView;
    private TextView pointCountView;
    private TextView statusView;
    private Button startStopButton;
    private Button pauseResumeButton;

    /**
     * Supplies the open project that a new track is attached to; it is created per view in
     * onCreateView.
     */
    private QgisProjectSessionManager projectSessionManager;
    /**
     * Converts between meters and the user's chosen length unit, both for the minimum distance
     * field and for its hint.
     */
    private UnitSettings unitSettings;
    /**
     * Bound service; null before onServiceConnected and after onServiceDisconnected, which is why
     * most methods check it first.
     */
    private SerialService service;

    /**
     * Bound to the main looper so tickRunnable can touch views directly.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling one-second tick; the chain ends when updateTimerDisplay finds recording
     * has stopped or when a lifecycle callback removes the callbacks.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimerDisplay();
            tickHandler.postDelayed(this, 1000L);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_track_recording, container, false);

        projectSessionManager = new QgisProjectSessionManager(requireContext());
        unitSettings = new UnitSettings(requireContext());

        nameInput = root.findViewById(R.id.track_rec_name_input);
        remarkInput = root.findViewById(R.id.track_rec_remark_input);
        minDistanceInput = root.findViewById(R.id.track_rec_min_distance_input);
        minDistanceInput.setHint(getString(R.string.track_min_distance_hint_unit,
                unitSettings.lengthInputSymbol()));
        minIntervalInput = root.findViewById(R.id.track_rec_min_interval_input);
        qualitySpinner = root.findViewById(R.id.track_rec_quality_spinner);
        timerView = root.findViewById(R.id.track_rec_timer);
        pointCountView = root.findViewById(R.id.track_rec_point_count);
        statusView = root.findViewById(R.id.track_rec_status);
        startStopButton = root.findViewById(R.id.track_rec_start_stop_button);
        pauseResumeButton = root.findViewById(R.id.track_rec_pause_resume_button);
        Button close = root.findViewById(R.id.track_rec_back_button);

        setupQualitySpinner();

        startStopButton.setOnClickListener(v -> onStartStopClicked());
        pauseResumeButton.setOnClickListener(v -> onPauseResumeClicked());
        close.setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack());

        // Re-syncs whenever the device connection flips, because the start and resume buttons
        // depend on it.
        RtkApplication.getInstance().getIsConnected().observe(getViewLifecycleOwner(),
                connected -> syncWithRecordingState());
        // A view recreated while the service stays bound registers the listener again.
        if (service != null) {
            service.getTrackRecordingManager().addListener(this);
        }
        return root;
    }

    private void setupQualitySpinner() {
        String[] items = new String[]{
                getString(R.string.track_quality_any),
                getString(R.string.track_quality_gps),
                getString(R.string.track_quality_dgps),
                getString(R.string.track_quality_rtk_float),
                getString(R.string.track_quality_rtk_fixed)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Bound on the activity rather than the fragment context; BIND_AUTO_CREATE creates the
        // service if it is not already running.
        requireActivity().bindService(new Intent(context, SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // Any exception from unbinding is swallowed so detaching always completes.
        try {
            requireActivity().unbindService(this);
        } catch (Exception ignored) {
        }
        super.onDetach();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder is cast to SerialService.SerialBinder to reach the service instance.
        service = ((SerialService.SerialBinder) binder).getService();
        service.getTrackRecordingManager().addListener(this);
        syncWithRecordingState();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (service != null) {
            service.getTrackRecordingManager().removeListener(this);
        }
        service = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        syncWithRecordingState();
    }

    @Override
    public void onPause() {
        // Stops the tick while hidden; onResume restarts it through syncWithRecordingState when
        // recording.
        tickHandler.removeCallbacks(tickRunnable);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregisters so the manager does not call back into a fragment whose views are gone.
        if (service != null) {
            service.getTrackRecordingManager().removeListener(this);
        }
        tickHandler.removeCallbacks(tickRunnable);
        super.onDestroyView();
    }

    @Override
    public void onTrackRecordingChanged() {
        syncWithRecordingState();
    }

    private void syncWithRecordingState() {
        // Returns early until both the service and a view exist, so callbacks arriving before
        // binding or after onDestroyView are harmless.
        if (service == null || getView() == null) return;
        TrackRecordingManager.Status status = service.getTrackRecordingManager().getStatus();
        boolean recording = status.recording;
        boolean paused = status.paused;
        boolean autoStarted = status.autoStarted;
        boolean deviceConnected = service.isConnected();

        // Recording settings are locked once a track has started.
        setInputsEnabled(!recording);

        // For an auto-started recording both buttons are hidden, so the user cannot stop or pause
        // it here.
        boolean hideStartStop = recording && autoStarted;
        startStopButton.setVisibility(hideStartStop ? View.GONE : View.VISIBLE);
        startStopButton.setText(recording ? R.string.track_stop : R.string.track_start);
        // Stop stays usable without a device, but starting needs one.
        startStopButton.setEnabled(recording || deviceConnected);
        startStopButton.setAlpha((recording || deviceConnected) ? 1.0f : DISABLED_ALPHA);

        boolean pauseResumeVisible = recording && !autoStarted;
        pauseResumeButton.setVisibility(pauseResumeVisible ? View.VISIBLE : View.GONE);
        pauseResumeButton.setText(paused ? R.string.track_resume : R.string.track_pause);
        // Pausing is always allowed while visible, while resuming needs a connected device; for
        // example, paused with no device gives a dimmed, disabled Resume button.
        boolean pauseResumeEnabled = pauseResumeVisible && (!paused || deviceConnected);
        pauseResumeButton.setEnabled(pauseResumeEnabled);
        pauseResumeButton.setAlpha(pauseResumeEnabled ? 1.0f : DISABLED_ALPHA);

        if (statusView != null) {
            statusView.setVisibility(paused ? View.VISIBLE : View.GONE);
            if (paused) {
                statusView.setText(R.string.track_paused_status);
            } else {
                statusView.setText("");
            }
        }

        // While recording, the form is refilled from the manager's values so it shows the active
        // settings even after the view is recreated.
        if (recording) {
            nameInput.setText(status.trackName);
            remarkInput.setText(status.trackRemark);
            minDistanceInput.setText(formatDistance(status.minDistanceMeters));
            minIntervalInput.setText(String.valueOf(status.minIntervalEpochs));
            // The rank is used directly as a spinner position, matching the item order in
            // setupQualitySpinner.
            qualitySpinner.setSelection(status.minQualityRank);
            updatePointCountDisplay(status.pointCount);
            // Removing before posting keeps exactly one tick chain alive, however often this
            // method runs.
            tickHandler.removeCallbacks(tickRunnable);
            tickHandler.post(tickRunnable);
        } else {
            tickHandler.removeCallbacks(tickRunnable);
            timerView.setText("00:00:00");
            updatePointCountDisplay(0);
        }
    }

    private void setInputsEnabled(boolean enabled) {
        float alpha = enabled ? 1.0f : DISABLED_ALPHA;
        nameInput.setEnabled(enabled);
        nameInput.setAlpha(alpha);
        remarkInput.setEnabled(enabled);
        remarkInput.setAlpha(alpha);
        minDistanceInput.setEnabled(enabled);
        minDistanceInput.setAlpha(alpha);
        minIntervalInput.setEnabled(enabled);
        minIntervalInput.setAlpha(alpha);
        qualitySpinner.setEnabled(enabled);
        qualitySpinner.setAlpha(alpha);
    }

    private void updateTimerDisplay() {
        if (service == null || getView() == null) return;
        TrackRecordingManager manager = service.getTrackRecordingManager();
        TrackRecordingManager.Status status = manager.getStatus();
        if (!status.recording) {
            tickHandler.removeCallbacks(tickRunnable);
            return;
        }
        // Whole seconds are split into fields; for example, 3725 s gives 1 h, 2 min, 5 s, which
        // shows as "01:02:05".
        long elapsed = manager.getElapsedRecordingMillis() / 1000L;
        long h = elapsed / 3600L;
        long m = (elapsed % 3600L) / 60L;
        long s = elapsed % 60L;
        timerView.setText(String.format(Locale.US, "%02d:%02d:%02d", h, m, s));
        updatePointCountDisplay(status.pointCount);
    }

    private void updatePointCountDisplay(int pointCount) {
        if (pointCountView != null) {
            pointCountView.setText(getString(R.string.track_point_count, pointCount));
        }
    }

    /**
     * Whole values drop the decimal part; for example, 5.0 shows as "5", while 2.5 stays "2.5".
     */
    private String formatDistance(double distanceMeters) {
        double display = unitSettings.metersToLengthInput(distanceMeters);
        if (display == Math.floor(display)) {
            return String.valueOf((long) display);
        }
        return String.valueOf(display);
    }

    private void onStartStopClicked() {
        if (service == null) {
            Toast.makeText(requireContext(), R.string.track_service_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        TrackRecordingManager manager = service.getTrackRecordingManager();
        // The same button stops an active recording; stopping is handled before the device check
        // so it works while disconnected.
        if (manager.isRecording()) {
            manager.stop();
            syncWithRecordingState();
            return;
        }

        if (!service.isConnected()) {
            Toast.makeText(requireContext(), R.string.track_device_not_connected, Toast.LENGTH_SHORT).show();
            syncWithRecordingState();
            return;
        }

        RtkProject openProject = projectSessionManager.getCurrentProject();
        if (openProject == null) {
            Toast.makeText(requireContext(), R.string.track_no_project_open, Toast.LENGTH_SHORT).show();
            return;
        }

        String trackName = nameInput.getText() != null
                ? nameInput.getText().toString().trim() : "";
        // A blank name is replaced by "Track_" followed by the current date and time.
        if (trackName.isEmpty()) {
            trackName = new SimpleDateFormat("'Track_'yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }
        String trackRemark = remarkInput.getText() != null
                ? remarkInput.getText().toString().trim() : "";
        // An empty or unparsable entry means 0, which is then converted from the display unit to
        // meters.
        double minDistanceMeters = unitSettings.lengthInputToMeters(parseDoubleOrDefault(
                minDistanceInput.getText() != null ? minDistanceInput.getText().toString() : "",
                0.0));
        // An empty or invalid entry defaults to 1, and values below 1 are raised to 1; for
        // example, "0" or "-3" both become 1.
        int minIntervalEpochs = parseIntOrDefault(
                minIntervalInput.getText() != null ? minIntervalInput.getText().toString() : "",
                1);
        if (minIntervalEpochs < 1) minIntervalEpochs = 1;
        int minQualityRank = qualitySpinner.getSelectedItemPosition();
        // A position of -1, meaning nothing is selected, falls back to the first item, rank 0.
        if (minQualityRank < 0) minQualityRank = 0;

        int color = Constants.DEFAULT_TRACK_REC_COLOR;
        boolean started = manager.start(openProject, trackName, trackRemark, color,
                minDistanceMeters, minIntervalEpochs, minQualityRank);
        // When the manager refuses to start, a toast is shown and the panel is not re-synced here.
        if (!started) {
            Toast.makeText(requireContext(), R.string.track_start_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        syncWithRecordingState();
    }

    private void onPauseResumeClicked() {
        if (service == null) {
            Toast.makeText(requireContext(), R.string.track_service_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        TrackRecordingManager manager = service.getTrackRecordingManager();
        TrackRecordingManager.Status status = manager.getStatus();
        // If the recording already ended, the panel is only refreshed to hide the stale button.
        if (!status.recording) {
            syncWithRecordingState();
            return;
        }
        // Only resuming checks the device connection, matching the enabled rule in
        // syncWithRecordingState.
        if (status.paused) {
            if (!service.isConnected()) {
                Toast.makeText(requireContext(), R.string.track_device_not_connected, Toast.LENGTH_SHORT).show();
                syncWithRecordingState();
                return;
            }
            if (!manager.resume()) {
                Toast.makeText(requireContext(), R.string.track_resume_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (!manager.pause()) {
                Toast.makeText(requireContext(), R.string.track_pause_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        syncWithRecordingState();
    }

    /**
     * Whitespace is trimmed; null, blank or malformed text returns the fallback instead of
     * throwing.
     */
    private double parseDoubleOrDefault(String s, double fallback) {
        try {
            if (s == null || s.trim().isEmpty()) return fallback;
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private int parseIntOrDefault(String s, int fallback) {
        try {
            if (s == null || s.trim().isEmpty()) return fallback;
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
