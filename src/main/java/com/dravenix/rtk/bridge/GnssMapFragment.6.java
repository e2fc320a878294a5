package com.dravenix.rtk.bridge;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureEditor;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisFeatureWriter;
import com.dravenix.rtk.bridge.project.QgisGeometryDraft;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.QgisVertexCapture;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.project.cogo.CogoEngine;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.osmdroid.util.GeoPoint;

public class GnssMapFragment extends Fragment
    implements ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

  private SerialService service;

  private View cogoMapAnchor;
  private View cogoContainer;
  private boolean cogoMapPickActive;
  private boolean qgisPointMapPickActive;
  private boolean qgisRestoreSourceChooserAfterCogoClose;

  private double lastGnssLat = 0;
  private double lastGnssLon = 0;
  private double lastGnssAlt = 0;
  private int lastGnssQuality = 0;
  private float lastGnssHdop = 0f;
  private int lastGnssNumSats = 0;
  private float lastGnssHorizontalAccuracy = 0f;
  private long lastGnssTimestamp = 0;
  private SerialService.BaseStationPosition qgisCaptureBasePosition;
  private boolean qgisCaptureBasePositionLocked;

  /**
   * Returns whether a usable fix is cached. With no runtime state it keeps the previous cached
   * values and only checks they are valid, so they may be stale. An invalid solution returns false
   * and leaves the cache untouched. Missing HDOP, accuracy or time are stored as 0.
   */
  private boolean refreshCurrentGisPositionCache() {
    SerialService.GnssRuntimeState runtimeState = getCurrentGnssRuntimeState();
    if (runtimeState == null) {
      return isCoordinateValid(lastGnssLat, lastGnssLon);
    }
    PositionSolution position =
        runtimeState.getGnssStateSnapshot().getPositionSolution();
    if (!position.hasValidCoordinate()) {
      return false;
    }
    lastGnssLat = position.getLatitude();
    lastGnssLon = position.getLongitude();
    lastGnssAlt = groundEllipsoidalHeight(position.getAltitude());
    lastGnssQuality = position.getQuality();
    lastGnssNumSats = position.getSatellitesUsed();
    Float hdop = runtimeState.getGnssStateSnapshot().getDiagnostics().getHdop();
    lastGnssHdop = hdop != null ? hdop.floatValue() : 0f;
    Float horizontalAccuracy = position.getHorizontalAccuracy();
    lastGnssHorizontalAccuracy = horizontalAccuracy != null ? horizontalAccuracy.floatValue() : 0f;
    Long timeMillis = position.getTimeMillis();
    lastGnssTimestamp = timeMillis != null ? timeMillis.longValue() : 0L;
    return true;
  }

  // QGIS feature capture and editing
  private QgisLayerController qgisLayerController;
  private QgisFeatureWorkflowController qgisFeatureWorkflowController;
  private QgisFeatureWriter qgisFeatureWriter;
  private QgisFeatureEditor qgisFeatureEditor;
  private boolean qgisPointSourceChooserVisible;

  private com.dravenix.rtk.bridge.project.RtkProjectLayer.GeometryType getSelectedQgisGeometryType() {
    return qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getSelectedGeometryType() : com.dravenix.rtk.bridge.project.RtkProjectLayer.GeometryType.POINT;
  }

  private String getSelectedQgisLayerName() {
    // Without a workflow controller the selection falls back to rtk_points as a point layer.
    return qgisFeatureWorkflowController != null ? qgisFeatureWorkflowController.getSelectedLayerName() : "rtk_points";
  }

  private boolean isTrackLayerSelected() {
    return "rtk_track".equals(getSelectedQgisLayerName());
  }

  private void startQgisCollection() {
    String layer = getSelectedQgisLayerName();
    RtkProjectLayer.GeometryType geometry = getSelectedQgisGeometryType();
    // A point layer needs a live device and a fix up front because its single vertex is added
    // right away. A null geometry also takes this path and is then rejected below.
    if (geometry == null || geometry == RtkProjectLayer.GeometryType.POINT) {
      if (!isQgisCaptureDeviceConnected()) {
        status("Device not connected");
        return;
      }
      if (!refreshCurrentGisPositionCache()) {
        status("No GNSS Position");
        return;
      }
    }
    if (layer == null || geometry == null || qgisFeatureWorkflowController == null) {
      status("QGIS capture unavailable");
      return;
    }
    qgisPointSourceChooserVisible = false;
    beginQgisCapture(layer, geometry);
    // A point feature is complete with one vertex, so it skips vertex collection and opens the
    // attribute panel directly.
    if (geometry == RtkProjectLayer.GeometryType.POINT) {
      qgisFeatureWorkflowController.addVertex(new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt));
      lockQgisBasePositionForFirstVertex(0);
      renderActiveQgisDraft();
      qgisFeatureWorkflowController.moveToAttributeEditing();
      updateQgisCaptureStatus();
      showQgisFeatureAttributesPanel();
      return;
    }
    updateGisModeControls();
    renderActiveQgisDraft();
    updateQgisCaptureActionLabels();
    updateQgisCaptureStatus();
    status("Capture started: " + layer);
    updateGisUiVisibility();
  }

  private void startQgisCollectionWithCurrentGnssVertex() {
    if (!isQgisCaptureDeviceConnected()) {
      status("Device not connected");
      return;
    }
    if (!refreshCurrentGisPositionCache()) {
      status("No GNSS Position");
      return;
    }
    String layer = getSelectedQgisLayerName();
    RtkProjectLayer.GeometryType geometry = getSelectedQgisGeometryType();
    if (layer == null || geometry == null || qgisFeatureWorkflowController == null) {
      status("QGIS capture unavailable");
      return;
    }
    qgisPointSourceChooserVisible = false;
    beginQgisCapture(layer, geometry);
    qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(
        new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt),
        createGnssVertexCapture());
    lockQgisBasePositionForFirstVertex(0);
    renderActiveQgisDraft();
    updateGisModeControls();
    updateQgisCaptureActionLabels();
    updateQgisCaptureStatus();
    status("Capture started: " + layer);
    updateGisUiVisibility();
  }

  private void beginQgisCapture(String layer, RtkProjectLayer.GeometryType geometry) {
    qgisCaptureBasePosition = null;
    qgisCaptureBasePositionLocked = false;
    qgisFeatureWorkflowController.beginCapture(layer, geometry);
  }

  /**
   * The base position is locked once per capture, only when the draft was empty before the add
   * (index 0) and now holds a vertex. A null base still sets the lock, so a base arriving later is
   * not used for this capture; only beginQgisCapture clears it.
   */
  private void lockQgisBasePositionForFirstVertex(int vertexIndexBeforeAdd) {
    if (vertexIndexBeforeAdd != 0 || qgisCaptureBasePositionLocked
        || qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getVertexCount() == 0) {
      return;
    }
    qgisCaptureBasePositionLocked = true;
    qgisCaptureBasePosition = service != null ? service.getLatestBaseStationPosition() : null;
    if (qgisCaptureBasePosition != null && qgisFeatureWriter != null) {
      qgisFeatureWriter.recordCurrentProjectBaseStation(
          qgisCaptureBasePosition.latitude,
          qgisCaptureBasePosition.longitude,
          qgisCaptureBasePosition.ellipsoidalHeight,
          qgisCaptureBasePosition.receivedAt);
    }
  }

  private void applyCapturedBasePosition(QgisFeatureAttributes attributes) {
    // Falls back to locking at attribute time, in case vertices were added without triggering the
    // first-vertex lock.
    if (!qgisCaptureBasePositionLocked && qgisFeatureWorkflowController != null
        && qgisFeatureWorkflowController.getVertexCount() > 0) {
      lockQgisBasePositionForFirstVertex(0);
    }
    if (qgisCaptureBasePosition != null) {
      attributes.setBasePosition(
          qgisCaptureBasePosition.latitude,
          qgisCaptureBasePosition.longitude,
          qgisCaptureBasePosition.ellipsoidalHeight);
    }
  }

  /**
   * This reads the current base without locking it. It is used for COGO points that are written
   * straight to the layer without a capture draft.
   */
  private void applyLatestBasePosition(QgisFeatureAttributes attributes) {
    if (service == null) {
      return;
    }
    SerialService.BaseStationPosition base = service.getLatestBaseStationPosition();
    if (base == null) {
      return;
    }
    attributes.setBasePosition(base.latitude, base.longitude, base.ellipsoidalHeight);
    if (qgisFeatureWriter != null) {
      qgisFeatureWriter.recordCurrentProjectBaseStation(
          base.latitude, base.longitude, base.ellipsoidalHeight, base.receivedAt);
    }
  }

  private void finishQgisCollection() {
    if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
      resetQgisCaptureUi();
      return;
    }
    if (!qgisFeatureWorkflowController.canFinishGeometry()) {
      status("Not enough vertices");
      return;
    }
    QgisFeatureRecord selectedFeature = qgisFeatureWorkflowController.getSelectedFeature();
    // With no selected feature this is a new feature that still needs attributes. Otherwise only
    // the geometry of the existing feature is replaced and the layer is reloaded.
    if (selectedFeature == null) {
      qgisFeatureWorkflowController.moveToAttributeEditing();
      showQgisFeatureAttributesPanel();
      return;
    }
    if (qgisFeatureEditor == null
        || !qgisFeatureEditor.updateCurrentFeatureGeometry(selectedFeature,
            qgisFeatureWorkflowController.getGeometryDraft())) {
      status("Failed to update geometry");
      return;
    }
    loadQgisProjectFeatures(true);
    status("Geometry updated: " + (selectedFeature.getName().isEmpty() ? "#" + selectedFeature.getId() : selectedFeature.getName()));
    resetQgisCaptureUi();
  }

  private boolean addQgisPoint() {
    if (!isQgisCaptureDeviceConnected()) {
      status("Device not connected");
      return false;
    }
    if (!refreshCurrentGisPositionCache()) {
      status("No GNSS Position");
      return false;
    }
    if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
      status("Start capture first");
      return false;
    }
    GeoPoint point = new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
    // Captured before the add so the lock below fires only for the draft's first vertex.
    int vertexIndexBeforeAdd = qgisFeatureWorkflowController.getVertexCount();
    qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(point, createGnssVertexCapture());
    lockQgisBasePositionForFirstVertex(vertexIndexBeforeAdd);
    renderActiveQgisDraft();
    updateQgisCaptureStatus();
    vibrateForPointCapture();
    status("Vertex added: " + qgisFeatureWorkflowController.getVertexCount() + " (" + getQualityString(lastGnssQuality) + ")");
    updateGisUiVisibility();
    return true;
  }

  private QgisVertexCapture createGnssVertexCapture() {
    // The cache stores 0 for an unknown fix time, and 0 is mapped back to null here rather than
    // written as epoch.
    Long timestamp = lastGnssTimestamp > 0 ? Long.valueOf(lastGnssTimestamp) : null;
    String rawTime = service != null ? service.getCurrentProjectTaggedRawFileName() : null;
    return new QgisVertexCapture(timestamp, "GNSS", rawTime);
  }

  private QgisVertexCapture createVertexCapture(String sourceLabel, String capturedObsUri) {
    // COGO and other non-GNSS vertices carry the wall-clock time, not a receiver time.
    return new QgisVertexCapture(System.currentTimeMillis(), sourceLabel, capturedObsUri);
  }

  private void vibrateForPointCapture() {
    Context context = getContext();
    if (context == null) {
      return;
    }
    Vibrator vibrator;
    // From API 31 the vibrator comes from VibratorManager. VibrationEffect needs API 26, and older
    // devices use the deprecated millisecond call. Both give a 50 ms pulse.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      vibrator = manager != null ? manager.getDefaultVibrator() : null;
    } else {
      vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (vibrator == null || !vibrator.hasVibrator()) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(50);
    }
  }

  private void undoQgisPoint() {
    if (qgisFeatureWorkflowController != null && qgisFeatureWorkflowController.undoLastVertex()) {
      int current = qgisFeatureWorkflowController.getVertexCount();
      renderActiveQgisDraft();
      updateQgisCaptureStatus();
      status("Undo. Remaining: " + current);
      updateGisUiVisibility();
    } else {
      status("No vertex to undo");
    }
  }

  private void renderActiveQgisDraft() {
    QgisGeometryDraft draft = qgisFeatureWorkflowController != null
        ? qgisFeatureWorkflowController.getGeometryDraft() : null;
    if (qgisLayerController == null) {
      return;
    }
    if (draft == null) {
      // A null draft clears the active draft overlay.
      qgisLayerController.updateActiveDraft(null, null);
    } else {
      qgisLayerController.updateActiveDraft(draft.getGeometryType(), draft.getVertices());
    }
  }

  // -------------------- COGO Panel --------------------

  private void openCogoPanel(boolean restoreSourceChooserAfterClose) {
    if (!isCurrentQgisProjectMode() || cogoContainer == null) {
      status("Open a QGIS project first");
      return;
    }
    if (isStakeOutPanelVisible()) {
      status("Close Stake Out before opening COGO");
      return;
    }
    // Stored before the chooser is cancelled so that closing COGO can bring the point source
    // chooser back.
    qgisRestoreSourceChooserAfterCogoClose = restoreSourceChooserAfterClose;
    cancelQgisPointSourceSelection();
    cogoContainer.setVisibility(View.VISIBLE);
    getChildFragmentManager()
        .beginTransaction()
        .replace(R.id.cogo_container, CogoPanelFragment.newInstance(), "cogo_panel")
        .commitAllowingStateLoss();
    getChildFragmentManager().executePendingTransactions();
    updateCapsuleToolbarVisibility();
    updateTopInfoPanelVisibility();
  }

  private boolean isCogoPanelVisible() {
    return cogoContainer != null && cogoContainer.getVisibility() == View.VISIBLE;
  }

  private void closeCogoPanel() {
    if (qgisLayerController != null) {
      qgisLayerController.updateCogoPreview(null);
    }
    if (cogoContainer != null) {
      cogoContainer.setVisibility(View.GONE);
    }
    // Clearing the COGO pick flag hides the shared anchor only if QGIS point picking is not also
    // active.
    cogoMapPickActive = false;
    updateMapPickAnchorVisibility();
    Fragment f = getChildFragmentManager().findFragmentByTag("cogo_panel");
    if (f != null) {
      getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }
    updateCapsuleToolbarVisibility();
    updateTopInfoPanelVisibility();
  }

  @Override
  public void onCogoPreviewChanged(CogoEngine.Result cogoPreviewResult) {
    if (qgisLayerController != null) {
      qgisLayerController.updateCogoPreview(cogoPreviewResult);
    }
  }

  @Override
  public void onCogoApply(CogoEngine.Result cogoPreviewResult) {
    // Invalid results are ignored with no status message.
    if (cogoPreviewResult.isValid() && qgisFeatureWorkflowController != null) {
      List<GeoPoint> computedPoints = cogoPreviewResult.getOutputPoints();
      if (isQgisWorkflowActive()) {
        // The count is taken before the loop, so the lock only fires when these COGO points are
        // the first vertices of the draft.
        int vertexIndexBeforeAdd = qgisFeatureWorkflowController.getVertexCount();
        for (GeoPoint gp : computedPoints) {
          qgisFeatureWorkflowController.addVertexAtSelectionOrAppend(
              gp, createVertexCapture("COGO", null));
        }
        lockQgisBasePositionForFirstVertex(vertexIndexBeforeAdd);
        renderActiveQgisDraft();
        updateQgisCaptureStatus();
        qgisRestoreSourceChooserAfterCogoClose = false;
        closeCogoPanel();
        status(getString(R.string.cogo_result_added));
        return;
      }
      RtkProjectLayer.GeometryType geometryType = getSelectedQgisGeometryType();
      String selectedLayer = getSelectedQgisLayerName();
      if (geometryType == RtkProjectLayer.GeometryType.POINT) {
        QgisFeatureAttributes attributes = new QgisFeatureAttributes();
        attributes.setTimestamp(System.currentTimeMillis());
        applyLatestBasePosition(attributes);
        // Locale.US keeps the timestamp name in ASCII digits on any device locale, for example
        // CGO_240315093012.
        String cogoName = "CGO_" + new SimpleDateFormat("yyMMddHHmmss",
            Locale.US).format(new Date());
        // If only some COGO points were saved, the panel still closes and the layer reloads. If
        // none were saved, the panel stays open so the user can retry.
        int inserted = qgisFeatureWriter != null
            ? qgisFeatureWriter.writeCurrentProjectPoints(selectedLayer, computedPoints, cogoName, attributes)
            : 0;
        if (inserted != computedPoints.size()) {
          status("Saved " + inserted + " of " + computedPoints.size() + " COGO points");
          if (inserted == 0) {
            return;
          }
        } else {
          status(getString(R.string.cogo_saved_points, inserted));
        }
        qgisRestoreSourceChooserAfterCogoClose = false;
        closeCogoPanel();
        loadQgisProjectFeatures(true);
      } else {
        // For line and polygon layers, a new capture starts from the computed points. Only a line
        // that already has enough vertices goes straight to attribute editing. A polygon stays
        // open for more vertices.
        beginQgisCapture(selectedLayer, geometryType);
        for (GeoPoint gp : computedPoints) {
          qgisFeatureWorkflowController.addVertex(gp, createVertexCapture("COGO", null));
        }
        lockQgisBasePositionForFirstVertex(0);
        qgisRestoreSourceChooserAfterCogoClose = false;
        closeCogoPanel();
        renderActiveQgisDraft();
        updateGisModeControls();
        updateQgisCaptureActionLabels();
        updateQgisCaptureStatus();
        if (geometryType == RtkProjectLayer.GeometryType.LINESTRING
            && qgisFeatureWorkflowController.canFinishGeometry()) {
          qgisFeatureWorkflowController.moveToAttributeEditing();
          showQgisFeatureAttributesPanel();
        } else {
          status(getString(R.string.cogo_result_added));
        }
      }
    }
  }

  @Override
  public void onCogoClose() {
    // Read and cleared before closing so a stale flag cannot reopen the chooser on a later close.
    boolean restoreSourceChooser = qgisRestoreSourceChooserAfterCogoClose;
    qgisRestoreSourceChooserAfterCogoClose = false;
    closeCogoPanel();
    if (restoreSourceChooser && isCurrentQgisProjectMode()) {
      showQgisPointSourceChooser();
    }
  }

  @Override
  public void onCogoMapPickModeChanged(boolean active) {
    cogoMapPickActive = active;
    updateMapPickAnchorVisibility();
  }

  private void updateMapPickAnchorVisibility() {
    // One crosshair anchor serves both COGO and QGIS point picking, and it stays visible while
    // either is active.
    if (cogoMapAnchor != null) {
      cogoMapAnchor.setVisibility(cogoMapPickActive || qgisPointMapPickActive ? View.VISIBLE : View.GONE);
    }
  }

}
