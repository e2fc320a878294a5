package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.project.QgisFeatureAttributes;
import com.dravenix.rtk.bridge.project.QgisFeatureRecord;
import com.dravenix.rtk.bridge.project.QgisFeatureWorkflowController;
import com.dravenix.rtk.bridge.project.QgisFeatureWriter;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.QgisProjectSessionManager;
import com.dravenix.rtk.bridge.project.RtkProject;
import com.dravenix.rtk.bridge.project.RtkProjectLayer;
import com.dravenix.rtk.bridge.project.StakeOutSessionState;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.GeodesyUtils;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GnssMapFragment extends Fragment implements ServiceConnection, SerialListener,
        SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {

    private static final String PREF_QGIS_AVERAGE_MIN_SAMPLES = "qgis_average_min_samples";

    /**
     * Immutable position values taken at the moment a photo is captured, so later fixes cannot
     * change what gets attached to it.
     */
    private static final class QgisPhotoSnapshot {
        final double latitude;
        final double longitude;
        final double altitude;
        final int satellites;
        final int quality;
        final long timestampMillis;

        QgisPhotoSnapshot(double latitude, double longitude, double altitude,
                          int satellites, int quality, long timestampMillis) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.satellites = satellites;
            this.quality = quality;
            this.timestampMillis = timestampMillis;
        }
    }

    private GoogleMap googleMap;
    private MapHeightManager mapHeightManager;
    private MapView mapView;
    private TrackGridView trackGridView;
    @Nullable private SerialService service;
    @Nullable private QgisProjectSessionManager qgisProjectSessionManager;
    private double lastGnssLat = 0.0;
    private double lastGnssLon = 0.0;
    private double lastGnssAlt = 0.0;
    /**
     * The grid view's local east/north frame is defined from this origin. trackOriginPos and
     * trackOriginEcef are only read while this flag is true.
     */
    private boolean hasTrackOrigin = false;
    private final double[] trackOriginPos = new double[3];
    private final double[] trackOriginEcef = new double[3];
    private QgisLayerController qgisLayerController;
    @Nullable private QgisFeatureWorkflowController qgisFeatureWorkflowController;
    @Nullable private QgisFeatureWriter qgisFeatureWriter;
    private boolean qgisFeatureInfoActive = false;
    private boolean qgisPointSourceChooserVisible = false;
    private boolean qgisPointMapPickActive = false;
    private boolean qgisRestoreSourceChooserAfterCogoClose = false;
    private View qgisFeatureAttributesContainer;
    @Nullable private SerialService.BaseStationPosition qgisCaptureBasePosition;
    private boolean qgisCaptureBasePositionLocked = false;
    private View stakeOutContainer;
    private boolean qgisAveragingActive = false;
    private int qgisAverageSampleCount = 0;
    private double qgisAverageLatSum = 0.0;
    private double qgisAverageLonSum = 0.0;
    private double qgisAverageAltSum = 0.0;

    @Override
    public GeoPoint getCogoMapCenter() {
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GOOGLE && googleMap != null) {
            LatLng c = googleMap.getCameraPosition().target;
            return new GeoPoint(c.latitude, c.longitude);
        }
        if (getCurrentBaseMapMode() == BaseMapController.Mode.OSM && mapView != null) {
            IGeoPoint c = mapView.getMapCenter();
            if (c != null) {
                return new GeoPoint(c.getLatitude(), c.getLongitude());
            }
        }
        // Grid mode has no geographic camera. The viewport centre is in local east/north metres,
        // so it is converted through the track origin. Without an origin, the method falls back to
        // the last fix.
        if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID && trackGridView != null && hasTrackOrigin) {
            // The up component is 0.0, so the centre lies on the origin's height plane.
            double[] centerEcef = GeodesyUtils.enuToEcef(trackOriginPos, trackOriginEcef,
                    trackGridView.getViewportCenterEast(), trackGridView.getViewportCenterNorth(), 0.0);
            double[] centerPos = GeodesyUtils.ecefToPos(centerEcef[0], centerEcef[1], centerEcef[2]);
            return new GeoPoint(centerPos[0], centerPos[1], centerPos[2]);
        }
        // Fallback order is the active base map's centre, then the last GNSS fix, then null when
        // neither is usable.
        if (isCoordinateValid(lastGnssLat, lastGnssLon)) {
            return new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
        }
        return null;
    }

    @Override
    public GeoPoint getCogoCurrentGnss() {
        if (service == null || !service.isConnected()) {
            return null;
        }
        // The cached last fix is only trusted right after a successful refresh. A stale cache is
        // never returned while disconnected.
        if (!refreshCurrentGisPositionCache()) {
            return null;
        }
        if (isCoordinateValid(lastGnssLat, lastGnssLon)) {
            return new GeoPoint(lastGnssLat, lastGnssLon, lastGnssAlt);
        }
        return null;
    }

    /**
     * Flags are cleared before the dependent UI updates below run, so those updates see the idle
     * state. The workflow is cancelled and its draft cleared from the layer before the attributes
     * panel is dismissed.
     */
    private void resetQgisCaptureUi() {
        qgisCaptureBasePosition = null;
        qgisCaptureBasePositionLocked = false;
        qgisPointSourceChooserVisible = false;
        qgisPointMapPickActive = false;
        qgisRestoreSourceChooserAfterCogoClose = false;
        qgisFeatureInfoActive = false;
        updateMapPickAnchorVisibility();
        if (isCogoPanelVisible()) {
            closeCogoPanel();
        }
        if (qgisFeatureWorkflowController != null) {
            qgisFeatureWorkflowController.cancel();
        }
        if (qgisLayerController != null) {
            qgisLayerController.updateActiveDraft(null, null);
            qgisLayerController.clearSelectedFeature();
        }
        dismissQgisFeatureAttributesPanel();
        updateGisModeControls();
        updateQgisCaptureActionLabels();
        updateGisUiVisibility();
    }

    private void showQgisFeatureAttributesPanel() {
        showQgisFeatureAttributesPanel(null);
    }

    private void showQgisFeatureAttributesPanel(@Nullable QgisFeatureAttributes seededAttributes) {
        // With no geometry draft there is nothing to attach attributes to, so the whole capture UI
        // is reset instead of showing an empty form.
        if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            resetQgisCaptureUi();
            return;
        }
        QgisFeatureAttributes initialAttributes = seededAttributes != null
                ? seededAttributes
                : buildInitialQgisFeatureAttributes();
        // The base position is applied to the attributes before they become the pending draft, so
        // the form shows it.
        applyCapturedBasePosition(initialAttributes);
        qgisFeatureWorkflowController.setPendingAttributesDraft(initialAttributes);
        // Averaging restarts each time the panel opens, so samples from an earlier run never leak
        // into this point.
        resetQgisPointAveraging();
        if (qgisFeatureAttributesContainer != null) {
            qgisFeatureAttributesContainer.setVisibility(View.VISIBLE);
        }
        // Only point features whose source is not the map
        boolean showLiveButtons = qgisFeatureWorkflowController.getGeometryType() == RtkProjectLayer.GeometryType.POINT
                && !getString(R.string.gis_source_map).equals(initialAttributes.getRtkQuality());
        // This tag is how dismissal and averaging status updates find the panel. A replace keeps
        // only one instance.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.qgis_feature_attributes_container, QgisFeatureAttributesPanelFragment.newInstance(
                        getString(R.string.qgis_feature_create_title),
                        buildQgisLayerLabel(qgisFeatureWorkflowController.getLayerName()),
                        formatQgisGeometryLabel(qgisFeatureWorkflowController.getGeometryType()),
                        qgisFeatureWorkflowController.getVertexCount(),
                        initialAttributes,
                        showLiveButtons), "qgis_feature_attributes_dialog")
                .commitAllowingStateLoss();
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
    }

    private void dismissQgisFeatureAttributesPanel() {
        resetQgisPointAveraging();
        if (qgisFeatureAttributesContainer != null) {
            qgisFeatureAttributesContainer.setVisibility(View.GONE);
        }
        Fragment existingFragment = getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog");
        if (existingFragment != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(existingFragment)
                    .commitAllowingStateLoss();
            // The removal runs synchronously, so a following show with the same tag cannot find
            // the old fragment.
            getChildFragmentManager().executePendingTransactions();
        }
        updateGisUiVisibility();
        updateTopInfoPanelVisibility();
    }

    private boolean saveCurrentQgisFeature(QgisFeatureAttributes attributes) {
        if (qgisFeatureWorkflowController == null || qgisFeatureWorkflowController.getGeometryDraft() == null) {
            resetQgisCaptureUi();
            return false;
        }
        // Apply the captured base position before saving
        applyCapturedBasePosition(attributes);
        qgisFeatureWorkflowController.setPendingAttributesDraft(attributes);
        // The layer name is read before the save completes and the UI resets, so the status
        // message can still name it.
        String layerName = qgisFeatureWorkflowController.getLayerName();
        long fid = qgisFeatureWriter != null
                ? qgisFeatureWriter.writeCurrentProjectFeature(
                qgisFeatureWorkflowController.getLayerName(),
                qgisFeatureWorkflowController.getGeometryType(),
                qgisFeatureWorkflowController.getGeometryDraft(),
                attributes)
                : -1L;
        // A missing writer yields -1 and is treated like a write failure. The panel stays open so
        // the user can retry.
        if (fid <= 0) {
            status("Failed to save feature");
            return false;
        }
        // The panel is dismissed and the save completed before the reset. The reset cancels the
        // workflow, which must no longer hold the saved draft.
        dismissQgisFeatureAttributesPanel();
        qgisFeatureWorkflowController.completeSave();
        loadQgisProjectFeatures(true);
        status("Saved to " + layerName + ": " + attributes.getName());
        resetQgisCaptureUi();
        return true;
    }

    private String getTrimmedText(EditText editText) {
        // A null text buffer is treated as empty input.
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    @Nullable
    private Double parseManualPointCoordinate(EditText editText, int errorMessageRes, double min, double max) {
        Double value = parseManualPointValue(editText, errorMessageRes);
        if (value == null) {
            return null;
        }
        if (value < min || value > max) {
            editText.setError(getString(errorMessageRes));
            return null;
        }
        return value;
    }

    @Nullable
    private Double parseManualPointValue(EditText editText, int errorMessageRes) {
        String text = getTrimmedText(editText);
        if (text.isEmpty()) {
            editText.setError(getString(errorMessageRes));
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            editText.setError(getString(errorMessageRes));
            return null;
        }
    }

    private boolean isQgisFeatureAttributesPanelVisible() {
        return qgisFeatureAttributesContainer != null
                && qgisFeatureAttributesContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Stake-out needs a non-empty zone string and numeric easting and northing attributes. Height
     * is optional and stays NaN when absent or not numeric.
     */
    private void showStakeOutPanel(QgisFeatureRecord record) {
        // Read the stored UTM position from the feature attributes
        String utmZone = null;
        double easting = Double.NaN;
        double northing = Double.NaN;
        double altitude = Double.NaN;
        boolean hasEasting = false;
        boolean hasNorthing = false;

        Map<String, Object> attrs = record.getAttributes();
        if (attrs != null) {
            Object z = attrs.get("utm_zone");
            if (z instanceof String) {
                utmZone = (String) z;
            }
            Object easting_attr = attrs.get("utm_easting");
            if (easting_attr instanceof Number) {
                easting = ((Number) easting_attr).doubleValue();
                hasEasting = true;
            }
            Object northing_attr = attrs.get("utm_northing");
            if (northing_attr instanceof Number) {
                northing = ((Number) northing_attr).doubleValue();
                hasNorthing = true;
            }
            Object altitude_attr = attrs.get("wgs84_ellipsoidal_height");
            if (altitude_attr instanceof Number) {
                altitude = ((Number) altitude_attr).doubleValue();
            }
        }

        if (utmZone == null || utmZone.isEmpty() || !hasEasting || !hasNorthing) {
            status("No UTM position stored for this feature yet");
            return;
        }

        // An unnamed feature falls back to its layer name as the target label.
        String targetName = record.getName() != null && !record.getName().isEmpty()
                ? record.getName() : record.getLayerName();
        QgisProjectSessionManager projectManager = qgisProjectSessionManager;
        RtkProject project = projectManager != null ? projectManager.getCurrentProject() : null;
        if (project == null || project.getFilePath() == null) {
            status("Open a QGIS project first");
            return;
        }

        StakeOutSessionState.Target target = new StakeOutSessionState.Target(
                project.getFilePath(),
                targetName,
                utmZone,
                easting,
                northing,
                altitude);
        // The session is stored on the activity only when hosted by MainActivity. The panel is
        // rendered either way.
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).startStakeOutSession(target);
        }
        renderStakeOutPanel(target);
    }

    private void restoreStakeOutPanel() {
        if (!(requireActivity() instanceof MainActivity)
                || qgisProjectSessionManager == null) {
            return;
        }
        RtkProject project = qgisProjectSessionManager.getCurrentProject();
        // Targets are kept per project file path, so switching projects does not restore another
        // project's target. A missing project passes null.
        StakeOutSessionState.Target target = ((MainActivity) requireActivity())
                .getStakeOutTargetForProject(project != null ? project.getFilePath() : null);
        if (target == null) {
            return;
        }
        // If the stake-out fragment still exists, only its container is shown again, which keeps
        // its state instead of replacing it.
        if (getChildFragmentManager().findFragmentByTag("stake_out") == null) {
            renderStakeOutPanel(target);
        } else {
            if (stakeOutContainer != null) {
                stakeOutContainer.setVisibility(View.VISIBLE);
            }
            setGisCaptureDetailPanelExpanded(false);
            updateStakeOutWithCurrentLocation(getCurrentGnssRuntimeState());
        }
    }

    private void renderStakeOutPanel(StakeOutSessionState.Target target) {
        if (stakeOutContainer != null) {
            stakeOutContainer.setVisibility(View.VISIBLE);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction
                .replace(R.id.stake_out_container, StakeOutFragment.newInstance(
                        target.getName(),
                        target.getUtmZone(),
                        target.getEasting(),
                        target.getNorthing(),
                        mapHeightManager != null
                                ? mapHeightManager.toSelectedStakeOutTargetHeight(
                                target.getUtmZone(), target.getEasting(), target.getNorthing(), target.getAltitude())
                                : target.getAltitude()), "stake_out")
                .commitAllowingStateLoss();
        // The new fragment is committed synchronously so the lookup in
        // updateStakeOutWithCurrentLocation finds it straight away.
        getChildFragmentManager().executePendingTransactions();
        setGisCaptureDetailPanelExpanded(false);
        updateStakeOutWithCurrentLocation(getCurrentGnssRuntimeState());
    }

    private void dismissStakeOutPanel() {
        // The session is cleared first so restoreStakeOutPanel will not bring the target back.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).clearStakeOutSession();
        }
        if (stakeOutContainer != null) {
            stakeOutContainer.setVisibility(View.GONE);
        }
        Fragment existing = getChildFragmentManager().findFragmentByTag("stake_out");
        if (existing != null) {
            getChildFragmentManager().beginTransaction().remove(existing).commitAllowingStateLoss();
        }
        setGisCaptureDetailPanelExpanded(true);
    }

    private boolean isStakeOutPanelVisible() {
        return stakeOutContainer != null && stakeOutContainer.getVisibility() == View.VISIBLE;
    }

    private void updateStakeOutWithCurrentLocation(@Nullable SerialService.GnssRuntimeState state) {
        PositionSolution currentPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        // Updates are dropped while the panel is hidden or there is no valid fix.
        if (!isStakeOutPanelVisible() || !currentPosition.hasValidCoordinate()) {
            return;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag("stake_out");
        if (!(fragment instanceof StakeOutFragment)) {
            return;
        }
        Float hdop = state.getGnssStateSnapshot().getDiagnostics().getHdop();
        Float accuracy = currentPosition.getHorizontalAccuracy();
        Long timeMillis = currentPosition.getTimeMillis();
        ((StakeOutFragment) fragment).updateGnssPosition(
                currentPosition.getLongitude(),
                currentPosition.getLatitude(),
                selectedDisplayHeight(state),
                getQualityString(currentPosition.getQuality()),
                hdop != null ? hdop : Float.NaN,
                accuracy != null ? accuracy : Float.NaN,
                timeMillis != null ? timeMillis : 0L);
    }

    private void startQgisPointAveraging() {
        qgisAveragingActive = true;
        qgisAverageSampleCount = 0;
        qgisAverageLatSum = 0.0;
        qgisAverageLonSum = 0.0;
        qgisAverageAltSum = 0.0;
        updateQgisAverageStatusUi();
    }

    private void resetQgisPointAveraging() {
        qgisAveragingActive = false;
        qgisAverageSampleCount = 0;
        qgisAverageLatSum = 0.0;
        qgisAverageLonSum = 0.0;
        qgisAverageAltSum = 0.0;
        updateQgisAverageStatusUi();
    }

    /**
     * Five samples unless the preference overrides it. It is read on every call, so a change
     * applies to the run in progress.
     */
    private int getQgisAverageMinSamples() {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getInt(PREF_QGIS_AVERAGE_MIN_SAMPLES, 5);
    }

    /**
     * Averaged vertex heights use ground ellipsoidal height, not the display height system used
     * for stake-out and photos.
     */
    private double groundEllipsoidalHeight(double rawAltitude) {
        return mapHeightManager != null
                ? mapHeightManager.toGroundEllipsoidalHeight(rawAltitude)
                : rawAltitude;
    }

    private double selectedDisplayHeight(@Nullable SerialService.GnssRuntimeState state) {
        PositionSolution currentPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!currentPosition.hasValidCoordinate() || Double.isNaN(currentPosition.getAltitude())) {
            return Double.NaN;
        }
        return mapHeightManager != null
                ? mapHeightManager.toSelectedHeight(
                        currentPosition.getLongitude(),
                        currentPosition.getLatitude(),
                        currentPosition.getAltitude())
                : currentPosition.getAltitude();
    }

    /**
     * Each valid fix adds one sample while averaging is active. Reaching the threshold finishes
     * the run on that same fix.
     */
    private void accumulateQgisAverageSample(@Nullable SerialService.GnssRuntimeState state) {
        PositionSolution currentPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!qgisAveragingActive || !currentPosition.hasValidCoordinate()) {
            return;
        }
        qgisAverageLatSum += currentPosition.getLatitude();
        qgisAverageLonSum += currentPosition.getLongitude();
        qgisAverageAltSum += groundEllipsoidalHeight(currentPosition.getAltitude());
        qgisAverageSampleCount++;
        // A threshold of zero or less ends averaging on the first sample without moving the
        // vertex, because the finish step skips division when the count is not positive.
        int minSamples = getQgisAverageMinSamples();
        if (qgisAverageSampleCount >= minSamples) {
            finishQgisPointAveraging(minSamples);
        } else {
            updateQgisAverageStatusUi();
        }
    }

    private void finishQgisPointAveraging(int sampleCount) {
        // The threshold is the divisor. For example, with 5 samples and a latitude sum of
        // 253.00005, the averaged latitude is 50.60001.
        if (sampleCount > 0 && qgisFeatureWorkflowController != null) {
            double avgLat = qgisAverageLatSum / sampleCount;
            double avgLon = qgisAverageLonSum / sampleCount;
            double avgAlt = qgisAverageAltSum / sampleCount;
            // Vertex 0 is replaced, which is the single vertex of a point draft.
            qgisFeatureWorkflowController.moveVertex(0, new GeoPoint(avgLat, avgLon, avgAlt));
            renderActiveQgisDraft();
            status("Averaged " + sampleCount + " samples");
        }
        // The sums are left as they are. Each start clears them again before new samples are
        // added.
        qgisAveragingActive = false;
        qgisAverageSampleCount = 0;
        updateQgisAverageStatusUi();
    }

    private void updateQgisAverageStatusUi() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("qgis_feature_attributes_dialog");
        if (fragment instanceof QgisFeatureAttributesPanelFragment) {
            ((QgisFeatureAttributesPanelFragment) fragment)
                    .updateAverageStatus(qgisAveragingActive, qgisAverageSampleCount, getQgisAverageMinSamples());
        }
    }

    /**
     * Returns null without runtime state or a valid fix. The height is the selected display height
     * and can be NaN.
     */
    @Nullable
    private QgisPhotoSnapshot captureQgisPhotoSnapshot() {
        SerialService.GnssRuntimeState state = getCurrentGnssRuntimeState();
        if (state == null) {
            return null;
        }
        PositionSolution currentPosition = state.getGnssStateSnapshot().getPositionSolution();
        if (!currentPosition.hasValidCoordinate()) {
            return null;
        }
        Long timeMillis = currentPosition.getTimeMillis();
        return new QgisPhotoSnapshot(
                currentPosition.getLatitude(),
                currentPosition.getLongitude(),
                selectedDisplayHeight(state),
                currentPosition.getSatellitesUsed(),
                currentPosition.getQuality(),
                timeMillis != null ? timeMillis : System.currentTimeMillis());
    }

}
