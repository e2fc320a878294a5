package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.dravenix.rtk.bridge.project.GnssQualityColors;
import com.dravenix.rtk.bridge.project.GnssQualitySwatchSpan;
import com.dravenix.rtk.bridge.project.QgisFeatureInfoFormatter;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import java.util.List;
import java.util.Locale;
import org.osmdroid.util.GeoPoint;

public class GnssMapFragment extends Fragment implements ServiceConnection,
					   SerialListener,
					   SerialService.GnssRuntimeStateListener,
					   TrackRecordingManager.Listener,
					   CogoPanelFragment.Callback {
    /**
     * How long a transient status message stays in the detail panel before it reverts.
     */
    private static final int QGIS_TRANSIENT_STATUS_DURATION_MS = 2500;
    /**
     * Canonical labels returned for the best quality rank of the selected layer.
     */
    private static final String QGIS_QUALITY_GPS = "GPS";
    private static final String QGIS_QUALITY_RTK_FLOAT = "RTK Float";
    private static final String QGIS_QUALITY_RTK_FIXED = "RTK Fixed";

    private enum Connected { False, Pending, True }

    private SerialService service;
    private QgisProjectSessionManager qgisProjectSessionManager;
    private QgisLayerController qgisLayerController;
    private QgisFeatureWorkflowController qgisFeatureWorkflowController;
    private Connected connected = Connected.False;
    private DeviceOperatingMode currentDeviceOperatingMode = DeviceOperatingMode.ROVER;
    private UnitSettings unitSettings;
    private MapHeightManager mapHeightManager;
    /**
     * The last GNSS values are shown in the detail panel and used for vertex insert and move. They
     * are all zero until a position is cached.
     */
    private double lastGnssLat = 0.0;
    private double lastGnssLon = 0.0;
    private double lastGnssAlt = 0.0;
    private int lastGnssQuality = 0;
    private float lastGnssHdop = 0.0f;
    private int lastGnssNumSats = 0;
    private float lastGnssHorizontalAccuracy = 0.0f;
    private View gisCaptureDetailPanel;
    private TextView gisDetailLine1;
    private TextView gisDetailLine2;
    private TextView gisDetailLine2Quality;
    private TextView gisDetailLine3;
    private View btnGisFeatureInfoClose;
    /**
     * The detail panel starts expanded. Collapsing it hides it regardless of the workflow state.
     */
    private boolean gisCaptureDetailPanelExpanded = true;
    private boolean qgisFeatureInfoActive = false;
    private boolean qgisPointSourceChooserVisible;
    private boolean qgisPointMapPickActive;
    private String transientQgisStatusMessage;
    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper after the transient timeout, drops the message and redraws, so line
     * 2 falls back to the ready text.
     */
    private final Runnable clearTransientQgisStatusRunnable = new Runnable() {
        @Override
        public void run() {
            transientQgisStatusMessage = null;
            updateQgisCaptureStatus();
        }
    };

    private String buildQgisCaptureStatus(boolean hasFix, boolean hasGnss) {
        // getString needs an attached context, so an empty label is returned when detached.
        if (!isAdded()) {
            return "";
        }

        RtkProjectLayer.GeometryType geomType = qgisFeatureWorkflowController != null
            ? qgisFeatureWorkflowController.getGeometryType()
            : null;
        if (geomType == null) {
            geomType = getSelectedQgisGeometryType();
        }
        String geomLabel = formatQgisGeometryShortLabel(geomType);

        int vertexCount = qgisFeatureWorkflowController != null
            ? qgisFeatureWorkflowController.getVertexCount()
            : 0;

        if (!isQgisWorkflowActive()) {
            return geomLabel;
        }

        // Vertex count (LINE/POLYGON only)
        if (geomType != RtkProjectLayer.GeometryType.POINT && vertexCount > 0) {
            // geomType may be null here, which is treated like a line or polygon. Points never
            // show a vertex count.
            geomLabel = getString(R.string.gis_status_vertices, geomLabel, vertexCount);
        }

        // Selected vertex as V:n
        if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0) {
            // The index is shown 1-based: index 0 is displayed as V1.
            geomLabel += " · V" + (qgisFeatureWorkflowController.getSelectedVertexIndex() + 1);
        }

        return geomLabel;
    }

    private void updateQgisCaptureStatus() {
        if (!isFragmentUiActive()) {
            return;
        }
        // The subtitle is refreshed before the mode check so that it can be cleared when no QGIS
        // project is open.
        updateTerminalProjectSubtitle();
        if (!isCurrentQgisProjectMode()) {
            return;
        }
        updateQgisCaptureDetailPanel(refreshCurrentGisPositionCache());
    }

    private void updateQgisCaptureDetailPanel(boolean hasGnss) {
        if (gisCaptureDetailPanel == null) {
            return;
        }

        // A point source chooser or map pick takes over the screen, so the panel stays hidden
        // while either is showing.
        boolean hasSnapshot = qgisPointSourceChooserVisible || qgisPointMapPickActive;
        boolean qgisWorkflowVisible = isQgisWorkflowActive();
        // The panel is hidden while collapsed, while a point source chooser or map pick is
        // showing, or when there is neither an active capture nor feature info to show.
        if (!gisCaptureDetailPanelExpanded || hasSnapshot
                || (!qgisWorkflowVisible && !qgisFeatureInfoActive)) {
            gisCaptureDetailPanel.setVisibility(View.GONE);
            return;
        }

        // An active capture takes precedence over feature info. The capture view hides the
        // feature-only line 3 and the close button.
        if (qgisWorkflowVisible) {
            gisCaptureDetailPanel.setVisibility(View.VISIBLE);
            if (gisDetailLine2Quality != null) {
                gisDetailLine2Quality.setVisibility(View.GONE);
            }
            if (gisDetailLine3 != null) {
                gisDetailLine3.setVisibility(View.GONE);
            }
            if (btnGisFeatureInfoClose != null) {
                btnGisFeatureInfoClose.setVisibility(View.GONE);
            }
            if (gisDetailLine1 != null) {
                String statusLine = buildQgisCaptureStatus(isQgisCaptureDeviceConnected(), hasGnss);
                String qualityLabel = resolveQgisDetailQualityLabel();
                String qualityLine = getString(
                    R.string.gis_detail_quality,
                    qualityLabel,
                    lastGnssHdop,
                    lastGnssNumSats);
                gisDetailLine1.setText(buildQgisDetailLineWithQualitySwatch(statusLine, qualityLine, qualityLabel));
            }
            if (gisDetailLine2 != null) {
                String accuracyLine = getString(R.string.gis_detail_haccuracy, lastGnssHorizontalAccuracy);
                String actionLine = transientQgisStatusMessage != null && !transientQgisStatusMessage.trim().isEmpty()
                    ? transientQgisStatusMessage
                    : getString(R.string.gis_detail_ready);
                gisDetailLine2.setText(accuracyLine + " · " + getString(R.string.gis_detail_last_action, actionLine));
            }
            return;
        }

        // The workflow controller's selection wins, and the layer controller's selection is the
        // fallback.
        QgisFeatureRecord selectedFeature = qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getSelectedFeature() : null;
        if (selectedFeature == null && qgisLayerController != null) {
            selectedFeature = qgisLayerController.getSelectedFeature();
        }

        if (selectedFeature == null) {
            // Dropping the flag keeps the panel hidden on later updates until feature info is
            // activated again.
            qgisFeatureInfoActive = false;
            gisCaptureDetailPanel.setVisibility(View.GONE);
            return;
        }

        gisCaptureDetailPanel.setVisibility(View.VISIBLE);
        if (gisDetailLine3 != null) {
            gisDetailLine3.setVisibility(View.VISIBLE);
        }
        if (btnGisFeatureInfoClose != null) {
            btnGisFeatureInfoClose.setVisibility(View.VISIBLE);
        }
        // Binding needs all four lines, so nothing is bound if any of them is missing.
        if (gisDetailLine1 != null && gisDetailLine2 != null && gisDetailLine2Quality != null && gisDetailLine3 != null) {
            QgisFeatureInfoFormatter.bind(
                gisDetailLine1,
                gisDetailLine2,
                gisDetailLine2Quality,
                gisDetailLine3,
                selectedFeature,
                qgisProjectSessionManager != null ? qgisProjectSessionManager.getCurrentProject() : null,
                formatQgisGeometryShortLabel(selectedFeature.getGeometryType()),
                readFeatureQualityLabel(selectedFeature),
                unitSettings,
                mapHeightManager,
                requireContext());
        }
    }

    private void clearQgisFeatureInfoSelection() {
        qgisFeatureInfoActive = false;
        if (qgisLayerController != null) {
            qgisLayerController.clearSelectedFeature();
        }
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.clearSelectedFeature();
        }
        updateQgisCaptureStatus();
        updateGisUiVisibility();
    }

    private void setGisCaptureDetailPanelExpanded(boolean expanded) {
        gisCaptureDetailPanelExpanded = expanded;
        updateGisUiVisibility();
    }

    /**
     * Resolution order: live GNSS quality while capturing, then the selected feature's
     * rtk_quality, then the best quality in the selected layer, then live GNSS quality again.
     */
    private String resolveQgisDetailQualityLabel() {
        if (isQgisWorkflowActive()) {
            return getQualityString(lastGnssQuality);
        }

        QgisFeatureRecord selectedFeature = qgisFeatureWorkflowController != null
            ? qgisFeatureWorkflowController.getSelectedFeature()
            : null;
        if (selectedFeature == null && qgisLayerController != null) {
            selectedFeature = qgisLayerController.getSelectedFeature();
        }
        if (selectedFeature != null) {
            String featureQualityLabel = readFeatureQualityLabel(selectedFeature);
            if (featureQualityLabel != null) {
                return featureQualityLabel;
            }
        }

        String selectedLayerQualityLabel = resolveSelectedLayerQualityLabel();
        if (selectedLayerQualityLabel != null) {
            return selectedLayerQualityLabel;
        }

        return getQualityString(lastGnssQuality);
    }

    private String resolveSelectedLayerQualityLabel() {
        if (qgisLayerController == null) {
            return null;
        }
        String selectedLayerName = getSelectedQgisLayerName();
        int bestRank = -1;
        for (QgisFeatureRecord feature : qgisLayerController.getFeatures()) {
            // A null selected layer name means features from every layer are ranked.
            if (selectedLayerName != null && !selectedLayerName.equals(feature.getLayerName())) {
                continue;
            }
            bestRank = Math.max(bestRank, qualityLabelRank(readFeatureQualityLabel(feature)));
        }
        // Ranks map back to the canonical labels: 2 fixed, 1 float, 0 GPS. -1, meaning no feature
        // with a recognisable quality, yields null so the caller can fall back.
        switch (bestRank) {
            case 2:
                return QGIS_QUALITY_RTK_FIXED;
            case 1:
                return QGIS_QUALITY_RTK_FLOAT;
            case 0:
                return QGIS_QUALITY_GPS;
            default:
                return null;
        }
    }

    /**
     * Blank or missing rtk_quality values are reported as null, not as an empty label.
     */
    private String readFeatureQualityLabel(QgisFeatureRecord feature) {
        Object value = feature.getAttributes().get("rtk_quality");
        if (value == null) {
            return null;
        }
        String label = String.valueOf(value).trim();
        return label.isEmpty() ? null : label;
    }

    private int qualityLabelRank(String qualityLabel) {
        if (qualityLabel == null) {
            return -1;
        }
        // Locale.US lowercasing avoids locale-specific case rules such as the Turkish dotless i.
        String normalized = qualityLabel.trim().toLowerCase(Locale.US);
        // Order matters: empty, "unknown" and "map" are rejected first. "fixed" is then tested
        // before "float", so a label containing both ranks as fixed. A bare "fix" counts only as
        // an exact match.
        if (normalized.isEmpty() || "unknown".equals(normalized) || "map".equals(normalized)) {
            return -1;
        }
        if (normalized.contains("fixed") || "fix".equals(normalized)) {
            return 2;
        }
        if (normalized.contains("float")) {
            return 1;
        }
        if (normalized.contains("gps") || normalized.contains("single") || normalized.contains("dgps")) {
            return 0;
        }
        return -1;
    }

    private CharSequence buildQgisDetailLineWithQualitySwatch(
        String prefixLine,
        String qualityLine,
        String qualityLabel) {
        int qualityColor = GnssQualityColors.forQualityLabelOrDefault(qualityLabel, 0);
        // 0 is the default passed above and means no color is known for this label, so plain text
        // is returned.
        if (qualityColor == 0) {
            return prefixLine + " · " + qualityLine;
        }

        String combinedLine = prefixLine + " · " + qualityLine;
        // Only the first occurrence in the combined line gets the swatch. If the formatted quality
        // line does not contain the label text, the line is returned without a swatch.
        int labelIndex = combinedLine.indexOf(qualityLabel);
        if (labelIndex < 0) {
            return combinedLine;
        }

        int labelEndExclusive = labelIndex + qualityLabel.length();
        // Insert an object-replacement placeholder right after the label for the color swatch
        SpannableString spannable = new SpannableString(
            combinedLine.substring(0, labelEndExclusive) + " \uFFFC" + combinedLine.substring(labelEndExclusive));
        // The label ends at labelEndExclusive, the inserted space sits there and U+FFFC sits one
        // char later, so the span covers exactly [end + 1, end + 2). For example, a label at index
        // 10 with length 9 gives end 19, a space at 19 and the swatch on 20..21.
        spannable.setSpan(
            new GnssQualitySwatchSpan(qualityColor),
            labelEndExclusive + 1,
            labelEndExclusive + 2,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private void showTransientQgisStatus(String message) {
        // message must be non-null. A blank message is ignored and leaves the current message and
        // its timer untouched.
        if (message.trim().isEmpty()) {
            return;
        }
        transientQgisStatusMessage = message;
        // Cancel any pending clear before posting a new one. Each message then gets the full 2500
        // ms, and an older timer cannot wipe a newer message early.
        mainLooper.removeCallbacks(clearTransientQgisStatusRunnable);
        updateQgisCaptureStatus();
        mainLooper.postDelayed(clearTransientQgisStatusRunnable, QGIS_TRANSIENT_STATUS_DURATION_MS);
    }

    private void updateTerminalProjectSubtitle() {
        // isAdded is checked first because requireActivity throws when the fragment is detached.
        if (!isAdded() || !(requireActivity() instanceof MainActivity)) {
            return;
        }
        MainActivity activity = (MainActivity) requireActivity();
        if (!isCurrentQgisProjectMode()) {
            activity.clearProjectSubtitle();
            return;
        }
        activity.setProjectSubtitle(buildTerminalProjectSubtitle());
    }

    private String buildTerminalProjectSubtitle() {
        // In base mode the subtitle shows only the device mode, not the capture state.
        if (currentDeviceOperatingMode == DeviceOperatingMode.BASE) {
            return getString(R.string.device_mode_base);
        }
        return formatQgisGeometryShortLabel(getSelectedQgisGeometryType()) + " · " + buildQgisStateLabel();
    }

    private String buildQgisStateLabel() {
        if (qgisFeatureWorkflowController == null) {
            return getString(R.string.gis_state_idle);
        }
        switch (qgisFeatureWorkflowController.getState()) {
            case CapturingPoint:
                return getString(R.string.gis_state_capturing_point);
            case CapturingLine:
                return getString(R.string.gis_state_capturing_line);
            case CapturingPolygon:
                return getString(R.string.gis_state_capturing_polygon);
            case EditingGeometry:
                return getString(R.string.gis_state_editing_geometry);
            case EditingAttributes:
                return getString(R.string.gis_state_editing_attributes);
            default:
                return getString(R.string.gis_state_idle);
        }
    }

    private boolean isQgisCaptureDeviceConnected() {
        // All three must hold: the fragment's own state, a bound service, and the service's link
        // state.
        return connected == Connected.True && service != null && service.isConnected();
    }

    private boolean isFragmentUiActive() {
        return isAdded() && getActivity() != null && getView() != null;
    }

    private void openQgisVertexMenu() {
        if (!isCurrentQgisProjectMode() || !isQgisGeometryEditing() || qgisFeatureWorkflowController == null
            || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            // Only the "not editing" case in project mode gets a message. The other precondition
            // failures return silently.
            if (isCurrentQgisProjectMode() && !isQgisGeometryEditing()) {
                status("Open geometry edit first");
            }
            return;
        }

        List<GeoPoint> vertices = qgisFeatureWorkflowController.getGeometryDraft().getVertices();
        if (vertices.isEmpty()) {
            status("No vertices in draft");
            return;
        }

        // Row 0 is the append-at-end entry, so vertex i sits at row i + 1. With 3 vertices there
        // are 4 rows. Selected index 1 checks row 2, and no selection checks row 0.
        String[] items = new String[vertices.size() + 1];
        items[0] = getString(R.string.gis_vertex_append_end);
        for (int i = 0; i < vertices.size(); i++) {
            GeoPoint vertex = vertices.get(i);
            // Locale.US keeps the dot as the decimal separator whatever the device locale.
            items[i + 1] = String.format(Locale.US, "V%d  %.8f, %.8f", i + 1, vertex.getLatitude(), vertex.getLongitude());
        }
        int checkedIndex = qgisFeatureWorkflowController.getSelectedVertexIndex() >= 0 ? qgisFeatureWorkflowController.getSelectedVertexIndex() + 1 : 0;
        QgisVertexPickerDialogFragment
            .newInstance(items, checkedIndex)
            .show(getParentFragmentManager(), "qgis_vertex_picker");
    }

    private void openQgisVertexActions(int vertexIndex) {
        if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("Open geometry edit first");
            return;
        }
        qgisFeatureWorkflowController.setSelectedVertexIndex(vertexIndex);
        // The position cache is refreshed only when the device is connected, because &&
        // short-circuits.
        boolean hasGnssPosition = isQgisCaptureDeviceConnected() && refreshCurrentGisPositionCache();
        String[] actions;
        // For an existing vertex without a GNSS position, only use and delete are offered. A
        // negative index means append, which requires GNSS.
        if (vertexIndex >= 0) {
            actions = hasGnssPosition
                ? new String[] {
                    getString(R.string.gis_vertex_use_action),
                    getString(R.string.gis_vertex_insert_action),
                    getString(R.string.gis_vertex_move_action),
                    getString(R.string.gis_vertex_delete_action)
                }
                : new String[] {
                    getString(R.string.gis_vertex_use_action),
                    getString(R.string.gis_vertex_delete_action)
                };
        } else if (hasGnssPosition) {
            actions = new String[] {
                getString(R.string.gis_vertex_use_action),
                getString(R.string.gis_vertex_insert_action)
            };
        } else {
            status("GNSS required to append vertex");
            return;
        }
        QgisVertexActionsDialogFragment
            .newInstance(actions)
            .show(getParentFragmentManager(), "qgis_vertex_actions");
    }

    private void handleQgisVertexAction(String selectedAction, int selectedIndex) {
        if (!isQgisGeometryEditing() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("Open geometry edit first");
            return;
        }
        if (selectedAction == null) {
            return;
        }
        // Actions are matched against the same localized strings used to build the dialog.
        // Renaming one resource without the other makes the action a no-op.
        if (getString(R.string.gis_vertex_use_action).equals(selectedAction)) {
            qgisFeatureWorkflowController.setSelectedVertexIndex(selectedIndex);
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
            return;
        }
        if (getString(R.string.gis_vertex_insert_action).equals(selectedAction)) {
            insertSelectedQgisVertexWithCurrentPosition(selectedIndex);
            return;
        }
        if (getString(R.string.gis_vertex_move_action).equals(selectedAction)) {
            moveSelectedQgisVertexToCurrentPosition(selectedIndex);
            return;
        }
        if (getString(R.string.gis_vertex_delete_action).equals(selectedAction)) {
            deleteSelectedQgisVertex(selectedIndex);
        }
    }

    private void insertSelectedQgisVertexWithCurrentPosition(int insertAfterIndex) {
        if (!refreshCurrentGisPositionCache() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("No GNSS Position");
            return;
        }
        boolean inserted = qgisFeatureWorkflowController.insertVertexAfter(
            insertAfterIndex,
            new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt));
        if (!inserted) {
            status("Failed to insert vertex");
            return;
        }
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        // This reports the controller's selected index after insertion, 1-based.
        status("Vertex inserted: V" + (qgisFeatureWorkflowController.getSelectedVertexIndex() + 1));
    }

    private void moveSelectedQgisVertexToCurrentPosition(int vertexIndex) {
        // vertexIndex is tested first so that a missing selection is reported instead of a missing
        // GNSS position.
        if (vertexIndex < 0 || !refreshCurrentGisPositionCache() || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status(vertexIndex < 0 ? "Select a vertex first" : "No GNSS Position");
            return;
        }
        boolean moved = qgisFeatureWorkflowController.moveVertex(vertexIndex, new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt));
        if (!moved) {
            status("Failed to move vertex");
            return;
        }
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        status("Vertex moved: V" + (vertexIndex + 1));
    }

    private void deleteSelectedQgisVertex(int vertexIndex) {
        if (vertexIndex < 0 || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            status("Select a vertex first");
            return;
        }
        boolean deleted = qgisFeatureWorkflowController.deleteVertex(vertexIndex);
        if (!deleted) {
            status("Failed to delete vertex");
            return;
        }
        // The remaining count is read right after deletion, before the draft is redrawn.
        int remaining = qgisFeatureWorkflowController.getVertexCount();
        renderActiveQgisDraft();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        status("Vertex deleted. Remaining: " + remaining);
    }

    private void openTrackRecording() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        // Track recording cannot start while a capture or edit is in progress.
        if (isQgisWorkflowActive()) {
            status("Finish or cancel current capture first");
            return;
        }
        // add, not replace, keeps this fragment under the recorder, and the back stack entry lets
        // Back return to the map. commitAllowingStateLoss does not throw after the state is saved,
        // but the transaction may then be lost.
        requireActivity()
            .getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fragment, TrackRecordingFragment.newInstance(), "track_recording")
            .addToBackStack("track_recording")
            .commitAllowingStateLoss();

        requireActivity().setTitle(R.string.track_recording_title);
    }
}
