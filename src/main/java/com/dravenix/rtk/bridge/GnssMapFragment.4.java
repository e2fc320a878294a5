package com.dravenix.rtk.bridge;

import android.content.ServiceConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisVertexCapture;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import org.osmdroid.util.GeoPoint;

/**
 * Fragment that drives the QGIS capture controls on the map. The per-view update methods treat
 * every button field as possibly unbound and skip work until views exist.
 */
public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {
    private Button btnGisStart;
    private Button btnGisCancel;
    private Button btnGisUndo;
    private Button btnGisAddPt;
    private Button btnGisVertices;
    private Button btnGisManage;
    private AppCompatImageButton btnGisStartIcon;
    private AppCompatImageButton btnGisManageIcon;
    private View btnGisTypePoint;
    private View btnGisTypeLine;
    private View btnGisTypePolygon;
    private View btnGisTypeTrack;
    private View btnGisLayerVisibility;
    private boolean qgisFeatureInfoActive = false;
    private QgisFeatureWorkflowController qgisFeatureWorkflowController;
    private boolean qgisPointSourceChooserVisible;
    private boolean qgisPointMapPickActive;

    /**
     * Highlights the geometry-type buttons from the selected layer. The point button lights for
     * "rtk_points" or any point layer other than "rtk_track". The line button follows the layer
     * name "rtk_lines" alone, and the polygon button follows the geometry type alone.
     */
    private void updateGisTypeButtons() {
        // The track button is optional; only these three are required before any selection state
        // is touched.
        if (btnGisTypePoint == null || btnGisTypeLine == null || btnGisTypePolygon == null) {
            return;
        }
        String layerName = getSelectedQgisLayerName();
        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        boolean trackSelected = "rtk_track".equals(layerName);
        btnGisTypePoint.setSelected("rtk_points".equals(layerName)
                || (!trackSelected && geometryType == RtkProjectLayer.GeometryType.POINT));
        btnGisTypeLine.setSelected("rtk_lines".equals(layerName));
        btnGisTypePolygon.setSelected(geometryType == RtkProjectLayer.GeometryType.POLYGON);
        if (btnGisTypeTrack != null) {
            btnGisTypeTrack.setSelected(trackSelected);
        }
    }

    private void updateGisModeControls() {
        if (btnGisStart == null || btnGisManage == null || btnGisCancel == null
                || btnGisAddPt == null || btnGisVertices == null || btnGisUndo == null) {
            return;
        }
        // Outside a QGIS project every action except the primary one is hidden. The primary button
        // is still refreshed, so it ends up disabled rather than keeping a stale state.
        if (!isCurrentQgisProjectMode()) {
            btnGisManage.setVisibility(View.GONE);
            if (btnGisManageIcon != null) {
                btnGisManageIcon.setVisibility(View.GONE);
            }
            btnGisCancel.setVisibility(View.GONE);
            btnGisAddPt.setVisibility(View.GONE);
            btnGisVertices.setVisibility(View.GONE);
            btnGisUndo.setVisibility(View.GONE);
            updateQgisPrimaryActionEnabled();
            return;
        }

        boolean workflowActive = isQgisWorkflowActive();
        isQgisCaptureDeviceConnected();
        boolean hasFeatures = hasFeaturesInLayer(getSelectedQgisLayerName());
        boolean useWorkflowActionsPicker = shouldUseQgisWorkflowActionsPicker();
        boolean canSelectGeometryType = qgisFeatureWorkflowController == null
                || qgisFeatureWorkflowController.isLayerSelectionEnabled();
        boolean canManage = qgisFeatureWorkflowController == null
                || qgisFeatureWorkflowController.shouldShowManageAction();
        boolean canCancel = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowCancelAction();
        boolean canAddPoint = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowAddPointAction();
        boolean canUndo = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowUndoAction();
        boolean canViewVertices = qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.shouldShowVerticesAction();
        if (btnGisTypePoint != null) {
            btnGisTypePoint.setEnabled(canSelectGeometryType);
            btnGisTypePoint.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisTypeLine != null) {
            btnGisTypeLine.setEnabled(canSelectGeometryType);
            btnGisTypeLine.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisTypePolygon != null) {
            btnGisTypePolygon.setEnabled(canSelectGeometryType);
            btnGisTypePolygon.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisTypeTrack != null) {
            btnGisTypeTrack.setEnabled(canSelectGeometryType);
            btnGisTypeTrack.setAlpha(canSelectGeometryType ? 1f : 0.45f);
        }
        if (btnGisLayerVisibility != null) {
            btnGisLayerVisibility.setEnabled(!workflowActive);
            btnGisLayerVisibility.setAlpha(workflowActive ? 0.45f : 1f);
        }
        // The text manage button is always hidden in project mode and the icon carries the action.
        // Manage needs features in the layer unless the workflow actions picker is in use.
        boolean iconVisible = useWorkflowActionsPicker || canManage;
        boolean manageEnabled = useWorkflowActionsPicker || (canManage && hasFeatures);
        btnGisManage.setVisibility(View.GONE);
        btnGisManage.setEnabled(manageEnabled);
        btnGisManage.setAlpha(manageEnabled ? 1f : 0.45f);
        if (btnGisManageIcon != null) {
            btnGisManageIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
            btnGisManageIcon.setEnabled(manageEnabled);
            btnGisManageIcon.setAlpha(manageEnabled ? 1f : 0.45f);
        }
        // While the workflow actions picker is in use, cancel, add, vertices and undo buttons are
        // never shown as separate buttons.
        btnGisCancel.setVisibility(useWorkflowActionsPicker || !canCancel ? View.GONE : View.VISIBLE);

        // With no active workflow the per-vertex actions are hidden. The source UI and primary
        // action are still refreshed before returning.
        if (!workflowActive) {
            btnGisAddPt.setVisibility(View.GONE);
            btnGisVertices.setVisibility(View.GONE);
            btnGisUndo.setVisibility(View.GONE);
            updateQgisPointCaptureSourceUi();
            updateQgisPrimaryActionEnabled();
            return;
        }
        btnGisAddPt.setVisibility(useWorkflowActionsPicker || !canAddPoint ? View.GONE : View.VISIBLE);
        btnGisVertices.setVisibility(useWorkflowActionsPicker || !canViewVertices ? View.GONE : View.VISIBLE);
        btnGisUndo.setVisibility(useWorkflowActionsPicker || !canUndo ? View.GONE : View.VISIBLE);
        boolean addPointEnabled = canAddPoint;
        boolean undoEnabled = canUndo;
        boolean verticesEnabled = canViewVertices;

        btnGisAddPt.setEnabled(addPointEnabled);
        btnGisAddPt.setAlpha(addPointEnabled ? 1f : 0.45f);
        btnGisUndo.setEnabled(undoEnabled);
        btnGisUndo.setAlpha(undoEnabled ? 1f : 0.45f);
        btnGisVertices.setEnabled(verticesEnabled);
        btnGisVertices.setAlpha(verticesEnabled ? 1f : 0.45f);
        updateQgisPointCaptureSourceUi();
        updateQgisPrimaryActionEnabled();
    }

    private void updateQgisPrimaryActionEnabled() {
        if (btnGisStart == null) {
            return;
        }

        boolean enabled = shouldEnableQgisPrimaryAction(isQgisCaptureDeviceConnected(), refreshCurrentGisPositionCache());
        btnGisStart.setEnabled(enabled);
        btnGisStart.setAlpha(enabled ? 1f : 0.45f);
        if (btnGisStartIcon != null) {
            btnGisStartIcon.setEnabled(enabled);
            btnGisStartIcon.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    /**
     * Disabled outside project mode. During a workflow it follows canFinishGeometry. Otherwise
     * only the track layer requires a connected capture device; other layers can always start.
     */
    private boolean shouldEnableQgisPrimaryAction(boolean captureConnected, boolean hasPosition) {
        if (!isCurrentQgisProjectMode()) {
            return false;
        }
        if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.isWorkflowActive()) {
            return qgisFeatureWorkflowController.canFinishGeometry();
        }
        return isTrackLayerSelected() ? captureConnected : true;
    }

    /**
     * The primary action both starts and finishes capture, depending on whether a workflow is
     * active.
     */
    private void toggleGisCollection() {
        if (!isCurrentQgisProjectMode()) {
            status("Open a QGIS project first");
            return;
        }
        if (!isQgisWorkflowActive()) {
            // Track recording bypasses the source chooser entirely.
            if (isTrackLayerSelected()) {
                openTrackRecording();
                return;
            }
            if (qgisFeatureInfoActive) {
                clearQgisFeatureInfoSelection();
            }
            RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
            // Point, line and polygon layers go through the source chooser; any other geometry
            // type starts collection directly.
            if (geometryType == RtkProjectLayer.GeometryType.POINT
                    || geometryType == RtkProjectLayer.GeometryType.LINESTRING
                    || geometryType == RtkProjectLayer.GeometryType.POLYGON) {
                showQgisPointSourceChooser();
            } else {
                startQgisCollection();
            }
            return;
        }
        finishQgisCollection();
    }

    /**
     * The COGO panel is closed and map-pick is reset so chooser and map-pick mode are never active
     * together.
     */
    private void showQgisPointSourceChooser() {
        if (isCogoPanelVisible()) {
            closeCogoPanel();
        }
        qgisPointMapPickActive = false;
        qgisPointSourceChooserVisible = true;
        showQgisCaptureSourcePickerDialog();
        updateGisUiVisibility();
    }

    /**
     * The picker tag must match the one used in showQgisCaptureSourcePickerDialog.
     * dismissAllowingStateLoss avoids an IllegalStateException if state was already saved.
     */
    private void cancelQgisPointSourceSelection() {
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        String pickerTag = "qgis_capture_source_picker";
        Fragment picker = getParentFragmentManager().findFragmentByTag(pickerTag);
        if (picker instanceof DialogFragment) {
            ((DialogFragment) picker).dismissAllowingStateLoss();
        }
        updateMapPickAnchorVisibility();
        updateGisUiVisibility();
    }

    /**
     * Inside a workflow the RTK fix is added to the current draft. The chooser closes only when
     * the add succeeds.
     */
    private void captureQgisPointFromRtk() {
        if (isQgisWorkflowActive()) {
            if (addQgisPoint()) {
                cancelQgisPointSourceSelection();
            }
            return;
        }

        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        // A new line or polygon starts with the current GNSS position as its first vertex; a point
        // starts a plain collection.
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            startQgisCollectionWithCurrentGnssVertex();
        } else {
            startQgisCollection();
        }
    }

    /**
     * The three eligibility flags mirror showQgisCaptureSourcePickerDialog; change both together.
     */
    private void beginQgisPointMapPick() {
        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        boolean pointActive = !isQgisWorkflowActive() && geometryType == RtkProjectLayer.GeometryType.POINT;
        boolean lineActive = !isQgisWorkflowActive()
                && (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON);
        boolean draftVertexActive = isQgisWorkflowActive()
                && geometryType != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getGeometryDraft() != null;
        if (!isCurrentQgisProjectMode() || (!pointActive && !lineActive && !draftVertexActive)) {
            return;
        }
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = true;
        updateMapPickAnchorVisibility();
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
    }

    /**
     * Passing true returns to the source chooser. Passing false leaves both chooser and map-pick
     * off.
     */
    private void cancelQgisPointMapPick(boolean showChooser) {
        qgisPointMapPickActive = false;
        qgisPointSourceChooserVisible = showChooser;
        updateMapPickAnchorVisibility();
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
        if (showChooser) {
            showQgisCaptureSourcePickerDialog();
        }
    }

    /**
     * Map capture uses the map centre; a null centre is reported as source unavailable.
     */
    private void captureQgisPointFromMap() {
        GeoPoint point = getCogoMapCenter();
        captureQgisPointFromMapPoint(point);
    }

    private void captureQgisPointFromMapPoint(GeoPoint point) {
        if (point == null) {
            status(getString(R.string.cogo_source_unavailable));
            return;
        }

        String layerName = getSelectedQgisLayerName();
        if (layerName == null || qgisFeatureWorkflowController == null) {
            status("QGIS capture unavailable");
            return;
        }

        // Appends to an existing line or polygon draft. The count before the add is passed so the
        // base-position lock sees whether this was the first vertex; the start paths below pass 0.
        if (isQgisWorkflowActive()
                && getSelectedQgisGeometryType() != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController.getGeometryDraft() != null) {
            int previousCount = qgisFeatureWorkflowController.getVertexCount();
            qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, createVertexCapture("MAP", null));
            lockQgisBasePositionForFirstVertex(previousCount);
            renderActiveQgisDraft();
            vibrateForPointCapture();
            cancelQgisPointMapPick(false);
            updateQgisCaptureStatus();
            status("Map vertex added: " + qgisFeatureWorkflowController.getVertexCount());
            updateGisUiVisibility();
            return;
        }

        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON) {
            // beginQgisCapture must run before the vertex is added so the vertex lands in the new
            // draft.
            beginQgisCapture(layerName, geometryType);
            qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, createVertexCapture("MAP", null));
            lockQgisBasePositionForFirstVertex(0);
            renderActiveQgisDraft();
            vibrateForPointCapture();
            cancelQgisPointMapPick(false);
            updateGisModeControls();
            updateQgisCaptureActionLabels();
            updateQgisCaptureStatus();
            status("Map vertex added: 1");
            updateGisUiVisibility();
            return;
        }

        // A point takes a single vertex and moves straight to attribute editing. Map-pick is
        // cancelled before the attribute panel opens.
        beginQgisCapture(layerName, RtkProjectLayer.GeometryType.POINT);
        qgisFeatureWorkflowController.addVertex(point);
        lockQgisBasePositionForFirstVertex(0);
        renderActiveQgisDraft();
        vibrateForPointCapture();
        qgisFeatureWorkflowController.moveToAttributeEditing();
        cancelQgisPointMapPick(false);
        updateQgisCaptureStatus();
        showQgisFeatureAttributesPanel(buildInitialQgisFeatureAttributes(point, true));
    }

    private void showQgisManualPointInputDialog() {
        // Manual entry is only offered for point layers, matching the fourth picker option.
        if (!isCurrentQgisProjectMode() || getSelectedQgisGeometryType() != RtkProjectLayer.GeometryType.POINT) {
            return;
        }
        String layerName = getSelectedQgisLayerName();
        if (layerName == null || qgisFeatureWorkflowController == null) {
            status("QGIS capture unavailable");
            return;
        }

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_qgis_manual_point_input, null, false);
        EditText nameInput = dialogView.findViewById(R.id.qgis_manual_point_name);
        EditText latInput = dialogView.findViewById(R.id.qgis_manual_point_lat);
        EditText lonInput = dialogView.findViewById(R.id.qgis_manual_point_lon);
        EditText heightInput = dialogView.findViewById(R.id.qgis_manual_point_height);
        EditText remarkInput = dialogView.findViewById(R.id.qgis_manual_point_remark);
        nameInput.setText(buildDefaultQgisFeatureName());

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.qgis_manual_point_title)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // The positive listener is attached after show so a click does not auto-dismiss the
        // dialog. Failed validation keeps it open with the field error.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = getTrimmedText(nameInput);
            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.qgis_feature_name_required));
                return;
            }
            // A null result means invalid input; latitude must lie in -90..90 and longitude in
            // -180..180. Height has no range check.
            Double lat = parseManualPointCoordinate(latInput,
                    R.string.qgis_manual_point_lat_invalid, -90.0d, 90.0d);
            if (lat == null) {
                return;
            }
            Double lon = parseManualPointCoordinate(lonInput,
                    R.string.qgis_manual_point_lon_invalid, -180.0d, 180.0d);
            if (lon == null) {
                return;
            }
            Double height = parseManualPointValue(heightInput, R.string.qgis_manual_point_height_invalid);
            if (height == null) {
                return;
            }
            GeoPoint point = new GeoPoint(lat, lon, height);
            // Capture begins only after every field validated, so cancelling or failing validation
            // never leaves a draft.
            beginQgisCapture(layerName, RtkProjectLayer.GeometryType.POINT);
            qgisPointSourceChooserVisible = false;
            qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, QgisVertexCapture.manual(System.currentTimeMillis()));
            lockQgisBasePositionForFirstVertex(0);
            renderActiveQgisDraft();
            QgisFeatureAttributes attributes = buildInitialQgisFeatureAttributes(point, true);
            attributes.setName(name);
            attributes.setDescription(getTrimmedText(remarkInput));
            attributes.setRtkQuality(getString(R.string.gis_source_manual));
            attributes.setTimestamp(System.currentTimeMillis());
            // The dialog closes and vibrates only when the feature was saved; on failure the user
            // can edit and retry.
            if (saveCurrentQgisFeature(attributes)) {
                vibrateForPointCapture();
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    private void showQgisCaptureSourcePickerDialog() {
        RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
        boolean pointActive = !isQgisWorkflowActive() && geometryType == RtkProjectLayer.GeometryType.POINT;
        boolean lineActive = !isQgisWorkflowActive()
                && (geometryType == RtkProjectLayer.GeometryType.LINESTRING
                || geometryType == RtkProjectLayer.GeometryType.POLYGON);
        boolean draftVertexActive = isQgisWorkflowActive()
                && geometryType != RtkProjectLayer.GeometryType.POINT
                && qgisFeatureWorkflowController != null
                && qgisFeatureWorkflowController.getGeometryDraft() != null;
        if (!isCurrentQgisProjectMode() || (!pointActive && !lineActive && !draftVertexActive)) {
            return;
        }

        // pickTag is passed to the picker as its result key; pickerTag is the fragment tag used to
        // find and dismiss it.
        String pickTag = "qgis_capture_source_pick";
        String pickerTag = "qgis_capture_source_picker";
        String[] keys;
        CharSequence[] labels;
        int[] iconRes;
        boolean[] enabled;
        // Keys, labels, icons and enabled flags are parallel arrays and must keep the same length
        // and order. Manual input is offered only for a new point.
        if (draftVertexActive || lineActive) {
            keys = new String[]{
                    "capture_source_rtk",
                    "capture_source_map",
                    "capture_source_cogo"
            };
            labels = new CharSequence[]{
                    getString(R.string.gis_rtk_receiver),
                    getString(R.string.gis_choose_on_map),
                    getString(R.string.cogo_title)
            };
            iconRes = new int[]{
                    R.drawable.ic_satellite,
                    R.drawable.ic_cogo_anchor,
                    R.drawable.ic_cogo
            };
            // The RTK option is shown but disabled when no capture device is connected.
            enabled = new boolean[]{
                    isQgisCaptureDeviceConnected(),
                    true,
                    true
            };
        } else {
            keys = new String[]{
                    "capture_source_rtk",
                    "capture_source_map",
                    "capture_source_cogo",
                    "capture_source_manual"
            };
            labels = new CharSequence[]{
                    getString(R.string.gis_rtk_receiver),
                    getString(R.string.gis_choose_on_map),
                    getString(R.string.cogo_title),
                    getString(R.string.gis_manual_input)
            };
            iconRes = new int[]{
                    R.drawable.ic_satellite,
                    R.drawable.ic_cogo_anchor,
                    R.drawable.ic_cogo,
                    R.drawable.ic_edit_24dp
            };
            enabled = new boolean[]{
                    isQgisCaptureDeviceConnected(),
                    true,
                    true,
                    true
            };
        }
        // Any picker already showing is dismissed first so two never stack.
        Fragment picker = getParentFragmentManager().findFragmentByTag(pickerTag);
        if (picker instanceof DialogFragment) {
            ((DialogFragment) picker).dismissAllowingStateLoss();
        }
        ActionPickerDialogFragment.newInstance(
                getString(draftVertexActive || lineActive
                        ? R.string.gis_vertex_source_prompt
                        : R.string.gis_point_source_prompt),
                pickTag,
                keys,
                labels,
                iconRes,
                enabled
        ).show(getParentFragmentManager(), pickerTag);
    }

}
