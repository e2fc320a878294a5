/*
 * Collects up to three input points and one or two numbers, runs the selected coordinate geometry
 * operation through CogoEngine, and reports each preview and the applied result to the parent
 * fragment through Callback. Choosing an operation runs configureOperation, which relabels the
 * rows, shows or hides them, clears captured points and then recalculates. Each later input change
 * (value text, candidate choice, point capture or source change) also ends in recalculate, which
 * hands the result to showResult, and showResult updates the status and the apply button and sends
 * the preview to the parent. Points come from current GNSS, from a saved-point picker dialog
 * returning a child fragment result, or from the map, where the panel collapses until
 * captureMapCenter delivers a position. Captured points, pending pick slots and the chosen
 * operation are carried across recreation in the saved instance state.
 */
package com.dravenix.rtk.bridge;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;

import org.osmdroid.util.GeoPoint;

public class CogoPanelFragment extends Fragment {

    /**
     * Positions in the cogo_point_sources spinner; captureSelectedPoint compares the selected
     * position with these, and any position other than 1 or 2 is handled as RTK.
     */
    public static final int SOURCE_RTK = 0;
    public static final int SOURCE_SAVED_POINTS = 1;
    public static final int SOURCE_CHOOSE_ON_MAP = 2;

    /**
     * Shared by the picker dialog, which posts its result under this key, and by the child
     * fragment manager listener that receives it.
     */
    private static final String SAVED_POINT_REQUEST_KEY = "cogo_saved_point";
    /**
     * Captured points are saved as three parallel double arrays, with NaN marking an empty slot.
     */
    private static final String STATE_CAPTURED_LATS = "captured_lats";
    private static final String STATE_CAPTURED_LONS = "captured_lons";
    private static final String STATE_CAPTURED_ALTS = "captured_alts";
    private static final String STATE_PENDING_SAVED_INDEX = "pending_saved_index";
    private static final String STATE_PENDING_MAP_INDEX = "pending_map_index";
    private static final String STATE_OPERATION = "operation";

    /**
     * Implemented by the parent fragment; when the parent does not implement it, callback()
     * returns null and each notification is skipped.
     */
    public interface Callback {
        @Nullable GeoPoint getCogoCurrentGnss();
        @Nullable GeoPoint getCogoMapCenter();
        void onCogoPreviewChanged(@Nullable CogoEngine.Result result);
        void onCogoApply(@NonNull CogoEngine.Result result);
        /**
         * Called with true when the panel collapses for a map pick, and with false on expand,
         * close and view destruction.
         */
        void onCogoMapPickModeChanged(boolean active);
        void onCogoClose();
    }

    public static CogoPanelFragment newInstance() {
        return new CogoPanelFragment();
    }

    /**
     * Slots 0, 1 and 2 hold points A, B and C; null means not yet captured, and the array length
     * sizes the saved-state arrays and sourceReported.
     */
    private final GeoPoint[] capturedPoints = new GeoPoint[3];

    private QgisFeatureEditor featureEditor;
    private UnitSettings unitSettings;
    /**
     * True while configureOperation rewrites labels and default texts, so that recalculate returns
     * early and clearCapturedPoint keeps points during those changes.
     */
    private boolean configuring;
    /**
     * Spinner position last applied by configureOperation; -1 forces the next call to run, and
     * matching positions make repeated selection events a no-op.
     */
    private int configuredOperation = -1;
    /**
     * One flag per point source spinner, set once that spinner has delivered its first selection
     * event.
     */
    private boolean[] sourceReported = new boolean[3];
    /**
     * Slot waiting for the saved-point picker result, or -1 when none is waiting.
     */
    private int pendingSavedPointIndex = -1;
    /**
     * Slot waiting for captureMapCenter, or -1 when no map pick is in progress.
     */
    private int pendingMapPointIndex = -1;

    private Spinner operationSpinner;
    private Spinner pointASpinner;
    private Spinner pointBSpinner;
    private Spinner pointCSpinner;
    private Spinner candidateSpinner;
    private View pointBRow;
    private View pointCRow;
    private View value1Row;
    private View value2Row;
    private View candidateRow;
    private TextView pointALabel;
    private TextView pointBLabel;
    private TextView pointCLabel;
    private Button pointAGetButton;
    private Button pointBGetButton;
    private Button pointCGetButton;
    private TextView value1Label;
    private TextView value2Label;
    private EditText value1Input;
    private EditText value2Input;
    private TextView statusView;
    private Button applyButton;
    private CogoOperationDiagramView operationDiagram;
    private View expandedContent;
    private View collapsedContent;
    private TextView collapsedStatus;
    /**
     * Holds only valid results, as set by showResult, so the apply button can forward it unchecked
     * apart from the null test.
     */
    private CogoEngine.Result currentResult;

    /**
     * Passes the layout to Fragment, while onCreateView inflates the same layout itself.
     */
    public CogoPanelFragment() {
        super(R.layout.fragment_cogo_panel);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cogo_panel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The feature editor resolves saved features by layer name and id; unitSettings supplies
        // the length unit symbol and converts typed lengths to meters.
        featureEditor = new QgisFeatureEditor(requireContext());
        unitSettings = new UnitSettings(requireContext());

        operationSpinner = view.findViewById(R.id.cogo_operation_spinner);
        pointASpinner = view.findViewById(R.id.cogo_point_a_spinner);
        pointBSpinner = view.findViewById(R.id.cogo_point_b_spinner);
        pointCSpinner = view.findViewById(R.id.cogo_point_c_spinner);
        candidateSpinner = view.findViewById(R.id.cogo_candidate_spinner);
        pointBRow = view.findViewById(R.id.cogo_point_b_row);
        pointCRow = view.findViewById(R.id.cogo_point_c_row);
        value1Row = view.findViewById(R.id.cogo_value_1_row);
        value2Row = view.findViewById(R.id.cogo_value_2_row);
        candidateRow = view.findViewById(R.id.cogo_candidate_row);
        pointALabel = view.findViewById(R.id.cogo_point_a_label);
        pointBLabel = view.findViewById(R.id.cogo_point_b_label);
        pointCLabel = view.findViewById(R.id.cogo_point_c_label);
        value1Label = view.findViewById(R.id.cogo_value_1_label);
        value2Label = view.findViewById(R.id.cogo_value_2_label);
        value1Input = view.findViewById(R.id.cogo_value_1_input);
        value2Input = view.findViewById(R.id.cogo_value_2_input);
        statusView = view.findViewById(R.id.cogo_status);
        applyButton = view.findViewById(R.id.cogo_apply_button);
        pointAGetButton = view.findViewById(R.id.cogo_point_a_map_button);
        pointBGetButton = view.findViewById(R.id.cogo_point_b_map_button);
        pointCGetButton = view.findViewById(R.id.cogo_point_c_map_button);
        operationDiagram = view.findViewById(R.id.cogo_operation_diagram);
        expandedContent = view.findViewById(R.id.cogo_expanded_content);
        collapsedContent = view.findViewById(R.id.cogo_collapsed_content);
        collapsedStatus = view.findViewById(R.id.cogo_collapsed_status);

        operationSpinner.setAdapter(adapter(getResources().getStringArray(R.array.cogo_operations)));
        // One adapter is shared by all three point source spinners, so they list the same sources.
        ArrayAdapter<String> sourceAdapter = adapter(getResources().getStringArray(R.array.cogo_point_sources));
        pointASpinner.setAdapter(sourceAdapter);
        pointBSpinner.setAdapter(sourceAdapter);
        pointCSpinner.setAdapter(sourceAdapter);
        pointASpinner.setSelection(SOURCE_RTK);
        pointBSpinner.setSelection(SOURCE_RTK);
        pointCSpinner.setSelection(SOURCE_RTK);
        candidateSpinner.setAdapter(adapter(getResources().getStringArray(R.array.cogo_candidates)));

        // The operation spinner reconfigures the panel, each source spinner clears its own point,
        // and the candidate spinner only recalculates.
        operationSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(this::configureOperation));
        pointASpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(() -> clearCapturedPoint(0)));
        pointBSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(() -> clearCapturedPoint(1)));
        pointCSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(() -> clearCapturedPoint(2)));
        candidateSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(this::recalculate));

        // One watcher serves both inputs and recalculates on each text change, including the
        // default texts written by setValueLabels, which the configuring flag suppresses.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                recalculate();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        value1Input.addTextChangedListener(watcher);
        value2Input.addTextChangedListener(watcher);

        view.findViewById(R.id.cogo_close_button).setOnClickListener(v -> close());
        view.findViewById(R.id.cogo_cancel_button).setOnClickListener(v -> close());
        // Expanding leaves map pick mode and drops the pending map slot, so a later
        // captureMapCenter call is ignored.
        view.findViewById(R.id.cogo_expand_button).setOnClickListener(v -> setMapPickMode(false, true));
        // In collapsed mode this reads the parent's map centre and stores it into the pending
        // slot; a null centre is handled in captureMapCenter.
        view.findViewById(R.id.cogo_map_get_button).setOnClickListener(v -> {
            Callback callback = callback();
            captureMapCenter(callback != null ? callback.getCogoMapCenter() : null);
        });
        pointAGetButton.setOnClickListener(v ->
                captureSelectedPoint(0, pointASpinner, pointALabel, pointAGetButton));
        pointBGetButton.setOnClickListener(v ->
                captureSelectedPoint(1, pointBSpinner, pointBLabel, pointBGetButton));
        pointCGetButton.setOnClickListener(v ->
                captureSelectedPoint(2, pointCSpinner, pointCLabel, pointCGetButton));
        // The button is disabled without a valid result, and this check repeats that rule before
        // notifying the parent.
        applyButton.setOnClickListener(v -> {
            if (currentResult != null && currentResult.isValid()) {
                Callback callback = callback();
                if (callback != null) {
                    callback.onCogoApply(currentResult);
                }
            }
        });

        // Bound to the view lifecycle, so results are only delivered while this view exists;
        // captureSavedPoint decides the target slot from pendingSavedPointIndex.
        getChildFragmentManager().setFragmentResultListener(
                SAVED_POINT_REQUEST_KEY,
                getViewLifecycleOwner(),
                (requestKey, result) -> captureSavedPoint(result)
        );
        // Resetting these makes configureOperation run in full for each new view, and makes the
        // first layout selection event of each source spinner keep its point again.
        configuredOperation = -1;
        sourceReported = new boolean[capturedPoints.length];
        configureOperation();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Nothing to restore on a first creation.
        if (savedInstanceState == null) {
            return;
        }
        // Selecting and configuring directly applies the operation now and records it in
        // configuredOperation, so the later listener event is ignored; this must precede restoring
        // points because configureOperation clears them.
        int operation = savedInstanceState.getInt(STATE_OPERATION, -1);
        if (operation >= 0) {
            operationSpinner.setSelection(operation);
            configureOperation();
        }
        double[] lats = savedInstanceState.getDoubleArray(STATE_CAPTURED_LATS);
        double[] lons = savedInstanceState.getDoubleArray(STATE_CAPTURED_LONS);
        double[] alts = savedInstanceState.getDoubleArray(STATE_CAPTURED_ALTS);
        // Restores only when all three arrays exist, using the shortest length so no index runs
        // past any array.
        if (lats != null && lons != null && alts != null) {
            int count = Math.min(capturedPoints.length,
                    Math.min(lats.length, Math.min(lons.length, alts.length)));
            for (int i = 0; i < count; i++) {
                // NaN latitude or longitude marks a slot that was empty when saved.
                if (!Double.isNaN(lats[i]) && !Double.isNaN(lons[i])) {
                    capturedPoints[i] = new GeoPoint(lats[i], lons[i], alts[i]);
                    setGetButtonCaptured(getButton(i), true);
                }
            }
        }
        pendingSavedPointIndex = savedInstanceState.getInt(STATE_PENDING_SAVED_INDEX, -1);
        pendingMapPointIndex = savedInstanceState.getInt(STATE_PENDING_MAP_INDEX, -1);
        // A map pick that was in progress is resumed in collapsed mode, keeping the pending slot.
        if (pendingMapPointIndex >= 0) {
            collapsedStatus.setText(getString(R.string.cogo_map_pick_status,
                    getPointLabel(pendingMapPointIndex).getText()));
            setMapPickMode(true, false);
        }
        // Rebuilds the preview from the restored points and the restored text inputs.
        recalculate();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        double[] lats = new double[capturedPoints.length];
        double[] lons = new double[capturedPoints.length];
        double[] alts = new double[capturedPoints.length];
        for (int i = 0; i < capturedPoints.length; i++) {
            GeoPoint point = capturedPoints[i];
            // Empty slots are written as NaN so onViewStateRestored can skip them.
            lats[i] = point != null ? point.getLatitude() : Double.NaN;
            lons[i] = point != null ? point.getLongitude() : Double.NaN;
            alts[i] = point != null ? point.getAltitude() : Double.NaN;
        }
        outState.putDoubleArray(STATE_CAPTURED_LATS, lats);
        outState.putDoubleArray(STATE_CAPTURED_LONS, lons);
        outState.putDoubleArray(STATE_CAPTURED_ALTS, alts);
        outState.putInt(STATE_PENDING_SAVED_INDEX, pendingSavedPointIndex);
        outState.putInt(STATE_PENDING_MAP_INDEX, pendingMapPointIndex);
        // The spinner is null when no view was created; the operation key is then absent and
        // restore reads -1, skipping reconfiguration.
        if (operationSpinner != null) {
            outState.putInt(STATE_OPERATION, operationSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onDestroyView() {
        // Ensures the parent leaves map pick mode when this panel's view goes away.
        Callback callback = callback();
        if (callback != null) {
            callback.onCogoMapPickModeChanged(false);
        }
        super.onDestroyView();
    }

    @NonNull
    private ArrayAdapter<String> adapter(@NonNull String[] labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void configureOperation() {
        // Returns when the view is not ready or the operation is unchanged, so a repeated
        // selection event does not wipe captured points.
        if (operationSpinner == null
                || operationSpinner.getSelectedItemPosition() == configuredOperation) {
            return;
        }
        configuredOperation = operationSpinner.getSelectedItemPosition();
        configuring = true;
        int operation = operationSpinner.getSelectedItemPosition();
        operationDiagram.setOperation(operation);
        // Points from the previous operation are discarded, because slot meanings differ per
        // operation.
        clearAllCapturedPoints();
        // Baseline layout: point B and value 1 shown, point C, value 2 and the candidate choice
        // hidden; each case then adjusts it.
        pointBRow.setVisibility(View.VISIBLE);
        pointCRow.setVisibility(View.GONE);
        value1Row.setVisibility(View.VISIBLE);
        value2Row.setVisibility(View.GONE);
        candidateRow.setVisibility(View.GONE);
        // Positions match recalculate: 0 equal division, 1 bearing and distance, 2 circle
        // intersection, 3 parallel offset, 4 perpendicular foot, any other position line
        // extension.
        switch (operation) {
            case 1:
                setPointLabels(R.string.cogo_point_origin, 0, 0);
                pointBRow.setVisibility(View.GONE);
                setValueLabels(R.string.cogo_bearing, R.string.cogo_distance, "0", "10");
                // Length labels are set again with the current input unit symbol, replacing the
                // plain label written by setValueLabels.
                value2Label.setText(getString(R.string.cogo_distance_unit, unitSettings.lengthInputSymbol()));
                value2Row.setVisibility(View.VISIBLE);
                break;
            case 2:
                setPointLabels(R.string.cogo_point_center_a, R.string.cogo_point_center_b, 0);
                setValueLabels(R.string.cogo_radius_a, R.string.cogo_radius_b, "10", "10");
                value1Label.setText(getString(R.string.cogo_radius_a_unit, unitSettings.lengthInputSymbol()));
                value2Label.setText(getString(R.string.cogo_radius_b_unit, unitSettings.lengthInputSymbol()));
                value2Row.setVisibility(View.VISIBLE);
                candidateRow.setVisibility(View.VISIBLE);
                break;
            case 3:
                setPointLabels(R.string.cogo_point_line_start, R.string.cogo_point_line_end, 0);
                // A zero second label leaves value 2's label and text as they were, since that row
                // stays hidden.
                setValueLabels(R.string.cogo_offset, 0, "1", "");
                value1Label.setText(getString(R.string.cogo_offset_unit, unitSettings.lengthInputSymbol()));
                break;
            case 4:
                setPointLabels(R.string.cogo_point_target, R.string.cogo_point_line_start,
                        R.string.cogo_point_line_end);
                pointCRow.setVisibility(View.VISIBLE);
                // The perpendicular foot takes three points and no typed value.
                value1Row.setVisibility(View.GONE);
                break;
            case 0:
                setPointLabels(R.string.cogo_point_start, R.string.cogo_point_end, 0);
                setValueLabels(R.string.cogo_segments, 0, "2", "");
                break;
            default:
                setPointLabels(R.string.cogo_point_line_start, R.string.cogo_point_line_end, 0);
                setValueLabels(R.string.cogo_extension, 0, "10", "");
                value1Label.setText(getString(R.string.cogo_extension_unit, unitSettings.lengthInputSymbol()));
                break;
        }
        // Cleared before recalculate, which would otherwise return early.
        configuring = false;
        recalculate();
    }

    private void setPointLabels(int a, int b, int c) {
        // A zero resource id for B or C leaves that label unchanged; A is always set.
        pointALabel.setText(a);
        if (b != 0) {
            pointBLabel.setText(b);
        }
        if (c != 0) {
            pointCLabel.setText(c);
        }
    }

    private void setValueLabels(int label1, int label2, @NonNull String default1,
                                @NonNull String default2) {
        // Writing the default texts triggers the text watcher, which is why callers set
        // configuring first.
        value1Label.setText(label1);
        value1Input.setText(default1);
        if (label2 != 0) {
            value2Label.setText(label2);
            value2Input.setText(default2);
        }
    }

    private void recalculate() {
        // Skips work during configuration and before the view exists.
        if (configuring || operationSpinner == null) {
            return;
        }
        GeoPoint pointA = capturedPoints[0];
        GeoPoint pointB = capturedPoints[1];
        GeoPoint pointC = capturedPoints[2];
        // Only visible point rows are required; for example, operation 4 with A and B captured but
        // C empty prompts with C's label and yields no result.
        CharSequence missing = firstMissingPoint(pointA, pointB, pointC);
        if (missing != null) {
            showResult(null, getString(R.string.cogo_get_point_prompt, missing));
            return;
        }

        // Empty or non-numeric text parses to null; value 2 is read even when hidden but only
        // operations 1 and 2 use it.
        Double value1 = parse(value1Input);
        Double value2 = parse(value2Input);
        CogoEngine.Result result = null;
        switch (operationSpinner.getSelectedItemPosition()) {
            case 0:
                if (pointB != null && value1 != null) {
                    // The segment count is truncated by intValue, so typing 2.9 asks for 2
                    // segments.
                    result = CogoEngine.equalDivision(pointA, pointB, value1.intValue());
                }
                break;
            case 1:
                if (value1 != null && value2 != null) {
                    // The bearing is passed as typed, while the distance is converted from the
                    // input length unit to meters.
                    result = CogoEngine.bearingDistance(
                            pointA,
                            value1,
                            unitSettings.lengthInputToMeters(value2)
                    );
                }
                break;
            case 2:
                if (pointB != null && value1 != null && value2 != null) {
                    result = CogoEngine.circleIntersection(pointA,
                            unitSettings.lengthInputToMeters(value1),
                            pointB,
                            unitSettings.lengthInputToMeters(value2),
                            candidateSpinner.getSelectedItemPosition());
                }
                break;
            case 3:
                if (pointB != null && value1 != null) {
                    result = CogoEngine.parallelOffset(
                            pointA,
                            pointB,
                            unitSettings.lengthInputToMeters(value1)
                    );
                }
                break;
            case 4:
                if (pointB != null && pointC != null) {
                    result = CogoEngine.perpendicularFoot(pointA, pointB, pointC);
                }
                break;
            default:
                if (pointB != null && value1 != null) {
                    result = CogoEngine.lineExtension(
                            pointA,
                            pointB,
                            unitSettings.lengthInputToMeters(value1)
                    );
                }
                break;
        }
        // A null result means inputs were incomplete, so a generic prompt is shown; otherwise the
        // result's own error text is offered, and showResult ignores it when the result is valid.
        showResult(result, result == null ? getString(R.string.cogo_enter_valid_parameters) : result.getError());
    }

    private void showResult(@Nullable CogoEngine.Result result, @Nullable String waitingMessage) {
        // Invalid results are dropped, so the parent receives null and clears any earlier preview.
        currentResult = result != null && result.isValid() ? result : null;
        applyButton.setEnabled(currentResult != null);
        // Alpha 0.45 dims the disabled button.
        applyButton.setAlpha(currentResult != null ? 1f : 0.45f);
        // When ready the status reports how many preview points the result holds; otherwise the
        // waiting message, falling back to the generic prompt.
        statusView.setText(currentResult != null
                ? getString(R.string.cogo_preview_ready, currentResult.getPreviewPoints().size())
                : (waitingMessage != null ? waitingMessage : getString(R.string.cogo_enter_valid_parameters)));
        Callback callback = callback();
        if (callback != null) {
            callback.onCogoPreviewChanged(currentResult);
        }
    }

    @Nullable
    private CharSequence firstMissingPoint(@Nullable GeoPoint pointA,
                                           @Nullable GeoPoint pointB,
                                           @Nullable GeoPoint pointC) {
        // Checks A, then B, then C, so the prompt always names the earliest missing point; B and C
        // count only when their rows are visible.
        if (pointA == null) {
            return pointALabel.getText();
        }
        if (pointBRow.getVisibility() == View.VISIBLE && pointB == null) {
            return pointBLabel.getText();
        }
        if (pointCRow.getVisibility() == View.VISIBLE && pointC == null) {
            return pointCLabel.getText();
        }
        return null;
    }

    private void captureSelectedPoint(int index, @NonNull Spinner spinner,
                                      @NonNull TextView label, @NonNull Button button) {
        // Saved points open a picker limited to point geometry and finish in captureSavedPoint;
        // map picks collapse the panel and finish in captureMapCenter; any other source captures
        // current GNSS at once.
        int source = spinner.getSelectedItemPosition();
        Callback callback = callback();
        if (source == SOURCE_SAVED_POINTS) {
            pendingSavedPointIndex = index;
            QgisSavedDataPickerDialogFragment.newInstance(
                    SAVED_POINT_REQUEST_KEY,
                    getString(R.string.cogo_saved_points_picker_title, label.getText()),
                    RtkProjectLayer.GeometryType.POINT
            ).show(getChildFragmentManager(), "cogo_saved_point_picker");
        } else if (source == SOURCE_CHOOSE_ON_MAP) {
            pendingMapPointIndex = index;
            collapsedStatus.setText(getString(R.string.cogo_map_pick_status, label.getText()));
            setMapPickMode(true, false);
        } else {
            GeoPoint current = callback != null ? callback.getCogoCurrentGnss() : null;
            // Without a GNSS position only the status changes, and any point already captured in
            // this slot stays.
            if (current == null) {
                statusView.setText(R.string.cogo_gnss_unavailable);
                return;
            }
            capturePoint(index, current, label, button);
        }
    }

    private void capturePoint(int index, @NonNull GeoPoint point, @NonNull TextView label,
                              @NonNull Button button) {
        // Overwrites the slot, marks the button as captured, and updates its accessibility text
        // before recomputing the preview.
        capturedPoints[index] = point;
        setGetButtonCaptured(button, true);
        button.setContentDescription(getString(R.string.cogo_get_again_description, label.getText()));
        recalculate();
    }

    private void captureSavedPoint(@NonNull Bundle result) {
        // The pending slot is consumed before the lookup, so a failed lookup does not leave a
        // stale slot for a later result.
        int index = pendingSavedPointIndex;
        pendingSavedPointIndex = -1;
        GeoPoint point = null;
        String layerName = result.getString("layer_name");
        // A missing feature id reads as -1 and is rejected together with a missing layer name.
        long featureId = result.getLong("feature_id", -1L);
        if (layerName != null && featureId >= 0L) {
            QgisFeatureRecord record = featureEditor.findCurrentFeature(layerName, featureId);
            if (record != null && !record.getGeometry().isEmpty()) {
                // The first vertex of the feature's current geometry is used as the point.
                point = record.getGeometry().get(0);
            }
        }
        if (index >= 0 && point != null) {
            capturePoint(index, point, getPointLabel(index), getButton(index));
        } else {
            statusView.setText(R.string.cogo_saved_point_unavailable);
        }
    }

    /**
     * Called by this panel's map button and available to the parent; ignored when no map pick is
     * pending.
     */
    public void captureMapCenter(@Nullable GeoPoint point) {
        int index = pendingMapPointIndex;
        if (index < 0) {
            return;
        }
        if (point == null) {
            // With no map position the panel expands again but keeps the pending slot, then
            // reports the source as unavailable.
            setMapPickMode(false, false);
            statusView.setText(R.string.cogo_source_unavailable);
            return;
        }
        // The slot is cleared before capturing so a second call cannot store the same pick twice.
        pendingMapPointIndex = -1;
        setMapPickMode(false, false);
        capturePoint(index, point, getPointLabel(index), getButton(index));
    }

    /**
     * Only the expand button passes true for clearPendingPoint; every other caller keeps the
     * pending slot.
     */
    private void setMapPickMode(boolean active, boolean clearPendingPoint) {
        if (clearPendingPoint) {
            pendingMapPointIndex = -1;
        }
        // Expanded and collapsed content are always shown in opposite states.
        expandedContent.setVisibility(active ? View.GONE : View.VISIBLE);
        collapsedContent.setVisibility(active ? View.VISIBLE : View.GONE);
        Callback callback = callback();
        if (callback != null) {
            callback.onCogoMapPickModeChanged(active);
        }
    }

    @NonNull
    private TextView getPointLabel(int index) {
        // Any index other than 0 or 1 returns point C's label.
        if (index == 0) {
            return pointALabel;
        }
        if (index == 1) {
            return pointBLabel;
        }
        return pointCLabel;
    }

    private void clearCapturedPoint(int index) {
        if (index >= 0 && index < sourceReported.length && !sourceReported[index]) {
            // The first report for a row comes from layout, not from the user, and keeps the point.
            sourceReported[index] = true;
            return;
        }
        // A later source change invalidates the slot's point, since it came from the previous
        // source; the slot is kept while configuring.
        if (!configuring && index >= 0 && index < capturedPoints.length) {
            capturedPoints[index] = null;
            setGetButtonCaptured(getButton(index), false);
        }
        // Recalculates even when nothing was cleared, refreshing the prompt.
        recalculate();
    }

    /**
     * Resets every slot and its button to the uncaptured look; used when the operation changes.
     */
    private void clearAllCapturedPoints() {
        for (int i = 0; i < capturedPoints.length; i++) {
            capturedPoints[i] = null;
            Button button = getButton(i);
            if (button != null) {
                setGetButtonCaptured(button, false);
            }
        }
    }

    private void setGetButtonCaptured(@Nullable Button button, boolean captured) {
        if (button == null) {
            return;
        }
        // Captured buttons get a filled background with white text; uncaptured ones an outline
        // with the primary colour.
        button.setText(captured ? R.string.cogo_captured : R.string.cogo_get);
        button.setTextColor(ContextCompat.getColor(
                requireContext(),
                captured ? android.R.color.white : R.color.colorPrimary
        ));
        button.setBackgroundResource(captured
                ? R.drawable.bg_settings_button_filled
                : R.drawable.bg_settings_button_outline);
    }

    @Nullable
    private Button getButton(int index) {
        // Any index other than 0 or 1 maps to point C's button.
        return index == 0 ? pointAGetButton : index == 1 ? pointBGetButton : pointCGetButton;
    }

    @Nullable
    private Double parse(@NonNull EditText input) {
        try {
            // Surrounding spaces are trimmed; empty text throws NumberFormatException and so
            // yields null.
            return Double.parseDouble(input.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void close() {
        Callback callback = callback();
        if (callback != null) {
            // Map pick mode is turned off before the parent is asked to close; without a callback
            // nothing happens.
            callback.onCogoMapPickModeChanged(false);
            callback.onCogoClose();
        }
    }

    @Nullable
    private Callback callback() {
        // Only the parent fragment is consulted, never the hosting activity.
        Fragment parent = getParentFragment();
        return parent instanceof Callback ? (Callback) parent : null;
    }

    /**
     * Runs its action on every selection event, ignoring the position, including the first event
     * spinners deliver after layout; clearing the selection does nothing.
     */
    private static final class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private final Runnable action;

        private SimpleItemSelectedListener(@NonNull Runnable action) {
            this.action = action;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            action.run();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
