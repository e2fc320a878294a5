package com.dravenix.rtk.bridge;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.dravenix.rtk.bridge.map.BaseMapController;
import com.dravenix.rtk.bridge.map.GridProjectionState;
import com.dravenix.rtk.bridge.map.GridViewportFollowState;
import com.dravenix.rtk.bridge.map.ProjectBaseMapViewport;
import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.project.QgisLayerController;
import com.dravenix.rtk.bridge.project.TrackRecordingManager;
import com.dravenix.rtk.bridge.utils.GeodesyUtils;
import com.dravenix.rtk.bridge.view.GnssStatusCardView;
import com.dravenix.rtk.bridge.view.MainInfoToggleButton;
import com.dravenix.rtk.bridge.view.TrackGridView;
import com.google.android.gms.maps.GoogleMap;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 地图拾取容器 - 负责地图交互、轨迹绘制和坐标叠加等
 */
public class GnssMapFragment extends Fragment implements android.content.ServiceConnection, SerialListener, SerialService.GnssRuntimeStateListener, TrackRecordingManager.Listener, CogoPanelFragment.Callback {
    private enum Connected { False, Pending, True }

    /**
     * Fixed capture of one position fix with its quality and time.
     */
    private static final class QgisPhotoSnapshot {
        final double latitude;
        final double longitude;
        final double altitude;
        final int satellites;
        final int quality;
        final long timestampMillis;

        QgisPhotoSnapshot(double latitude, double longitude, double altitude, int satellites,
                          int quality, long timestampMillis) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.satellites = satellites;
            this.quality = quality;
            this.timestampMillis = timestampMillis;
        }
    }

    private SerialService service;

    private TrackGridView trackGridView;
    private GoogleMap googleMap;
    private BaseMapController baseMapController;

    private TextView tvCoordOverlay;

    private QgisLayerController qgisLayerController;
    /**
     * Starts as EMPTY rather than null, so updateNMEAInfo can read it before the first state
     * update arrives.
     */
    private SerialService.GnssRuntimeState latestGnssRuntimeState = SerialService.GnssRuntimeState.EMPTY;

    private double lastGnssLat = 0;
    private double lastGnssLon = 0;

    private final GridProjectionState gridProjectionState = new GridProjectionState();
    private final GridViewportFollowState gridViewportFollowState = new GridViewportFollowState();

    /**
     * trackOriginPos and trackOriginEcef hold meaningful values only while hasTrackOrigin is true.
     */
    private boolean hasTrackOrigin = false;
    private final double[] trackOriginPos = new double[3];
    private final double[] trackOriginEcef = new double[3];
    private long lastTrackPointTime = 0;
    private long lastTrackHistoryTimestampLoaded = 0;

    private int lastKnownQuality = 0;

    private boolean mainInfoCollapsed = false;
    private boolean qgisPointMapPickActive = false;

    private double lastGnssAlt = 0;
    private int lastGnssQuality = 0;
    private float lastGnssHdop = 0;
    private int lastGnssNumSats = 0;
    private float lastGnssHorizontalAccuracy = 0;
    private long lastGnssTimestamp = 0;
    private GnssStatusCardView gnssStatusCardView;
    private View nmeaContainer;
    private View mainInfoCard;
    private TextView mainInfoCompactText;
    private MainInfoToggleButton mainInfoToggle;

    private UnitSettings unitSettings;

    @Override
    public void onNtripConnect() {
        // Callbacks can arrive after the fragment is detached, so status is shown only while it is
        // attached.
        if (isAdded() && getActivity() != null) status("NTRIP connected");
    }

    @Override
    public void onNtripDisconnect() {
        if (isAdded() && getActivity() != null) status("NTRIP disconnected");
    }

    @Override
    public void onNtripError(Exception e) {
        if (isAdded() && getActivity() != null) status("NTRIP error: " + e.getMessage());
    }

    @Override
    public void onGnssRuntimeStateUpdated(SerialService.GnssRuntimeState state) {
        // Updates that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        latestGnssRuntimeState = state;
        accumulateQgisAverageSample(latestGnssRuntimeState);
    }

    public void updateStatistics(Map<String, Integer> counts) {
        if (!isAdded() || getActivity() == null) return;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.updateMessageCounts(counts);
        }
    }

    public void updateNMEAInfo(GNSSData.NmeaData data) {
        if (!isAdded() || getActivity() == null) return;
        if (gnssStatusCardView != null) {
            gnssStatusCardView.updateEpochState(
                    latestGnssRuntimeState.getGnssStateSnapshot().getDiagnostics().getEpochState());
        }
    }

    private void updateTrackWithCurrentLocation(SerialService.GnssRuntimeState state) {
        if (trackGridView == null) {
            return;
        }
        if (appendPointFromCurrentLocation(state)) {
            updateControlButtons();
            updateGisUiVisibility();
        }
    }

    /**
     * Replays the service's stored track into the view after the view or the connection comes
     * back.
     */
    private void restoreTrackHistoryFromService() {
        if (service == null || !service.isConnected() || trackGridView == null) {
            return;
        }
        List<SerialService.TrackPointSample> history = service.getTrackHistorySnapshot();
        if (history == null || history.isEmpty()) {
            return;
        }
        int restored = 0;
        for (SerialService.TrackPointSample sample : history) {
            // Only samples newer than the last one loaded are replayed, so reconnecting does not
            // duplicate points. The mark moves to each accepted sample, so a sample that is not
            // newer than the one before it is skipped.
            if (sample == null || sample.timestampMillis <= lastTrackHistoryTimestampLoaded) {
                continue;
            }
            appendPoint(sample.latitude, sample.longitude, groundEllipsoidalHeight(sample.altitude),
                    sample.timestampMillis, sample.quality, true);
            lastTrackHistoryTimestampLoaded = sample.timestampMillis;
            restored++;
        }
        if (restored > 0) {
            if (baseMapController != null) {
                baseMapController.refreshActiveTrack();
            }
            // In GRID mode the view follows the newest point only while follow is on. Other modes
            // always fit the restored track.
            if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID
                    && gridViewportFollowState.shouldFollowLatestPosition()) {
                trackGridView.recenterToLatestPoint();
                updateControlButtons();
            }
            if (hasTrackOrigin && (getCurrentBaseMapMode() != BaseMapController.Mode.GRID
                    || gridViewportFollowState.shouldFollowLatestPosition())) {
                trackGridView.fitToData();
            }
        }
    }

    private boolean appendPointFromCurrentLocation(SerialService.GnssRuntimeState state) {
        // A null state falls back to PositionSolution.EMPTY and goes through the same coordinate
        // check.
        PositionSolution srcPosition = state != null
                ? state.getGnssStateSnapshot().getPositionSolution()
                : PositionSolution.EMPTY;
        if (!srcPosition.hasValidCoordinate()) {
            return false;
        }
        double lat = srcPosition.getLatitude();
        double lon = srcPosition.getLongitude();
        if (!isCoordinateValid(lat, lon)) {
            return false;
        }
        lastKnownQuality = srcPosition.getQuality();
        lastGnssLat = lat;
        lastGnssLon = lon;
        lastGnssAlt = groundEllipsoidalHeight(srcPosition.getAltitude());
        lastGnssQuality = srcPosition.getQuality();
        lastGnssNumSats = srcPosition.getSatellitesUsed();
        Float hdop = state.getGnssStateSnapshot().getDiagnostics().getHdop();
        lastGnssHdop = hdop != null ? hdop : 0f;
        Float acc = srcPosition.getHorizontalAccuracy();
        lastGnssHorizontalAccuracy = acc != null ? acc : 0f;
        Long tm = srcPosition.getTimeMillis();
        lastGnssTimestamp = tm != null ? tm : 0L;
        return appendPoint(lat, lon, lastGnssAlt, lastGnssTimestamp, lastKnownQuality);
    }

    private boolean appendPointFromGga(GNSSData.GgaData gga) {
        if (gga == null || !gga.isValid()) {
            return false;
        }

        lastKnownQuality = gga.getQuality();
        lastGnssAlt = groundEllipsoidalHeight(gga.getAltitude());
        lastGnssQuality = gga.getQuality();
        lastGnssHdop = (float) gga.getHdop();
        lastGnssNumSats = gga.getNumSatellites();
        lastGnssTimestamp = gga.getLastUpdateTime();

        return appendPoint(gga.getLatitude(), gga.getLongitude(), lastGnssAlt, gga.getLastUpdateTime(), lastKnownQuality);
    }

    private boolean appendPointFromRmc(GNSSData.RmcData rmc) {
        if (rmc == null || !rmc.isValid()) {
            return false;
        }
        lastGnssTimestamp = rmc.getLastUpdateTime();
        // RMC has no altitude or fix quality, so the values from the last GGA or solution are
        // reused.
        return appendPoint(rmc.getLatitude(), rmc.getLongitude(), lastGnssAlt, rmc.getLastUpdateTime(), lastKnownQuality);
    }

    private boolean appendPoint(double lat, double lon, double alt, long timestamp, int quality) {
        return appendPoint(lat, lon, alt, timestamp, quality, false);
    }

    /**
     * Adds one fix to the track in metres relative to the origin, creating the origin if needed.
     * Returns false when there is no view, the coordinate is invalid, or the fix is a duplicate.
     */
    private boolean appendPoint(double lat, double lon, double alt, long timestamp, int quality, boolean historyReplay) {
        if (trackGridView == null) {
            return false;
        }
        if (!isCoordinateValid(lat, lon)) {
            return false;
        }
        // The first valid point becomes the track origin. setTrackOrigin clears both views and
        // sets lastTrackPointTime to 0, so this point always passes the duplicate check below.
        if (!hasTrackOrigin) {
            setTrackOrigin(lat, lon, alt);
        }

        // Skip a fix whose timestamp matches the last stored point, so repeated messages from one
        // epoch add only one point. A timestamp of 0 means the time is unknown and is never
        // treated as a duplicate.
        if (timestamp != 0 && timestamp == lastTrackPointTime) {
            return false;
        }

        // Points are stored as east/north metres relative to the origin. The ECEF of the point is
        // also kept for the track view. Casting to float keeps roughly 7 significant digits, so
        // positions about 10 km from the origin resolve to about 1 mm.
        double[] current = GeodesyUtils.posToEcef(lat, lon, alt);
        double[] relEnu = GeodesyUtils.ecefToEnu(trackOriginPos, trackOriginEcef, current);

        float xMeters = (float) relEnu[0];
        float yMeters = (float) relEnu[1];

        trackGridView.addPoint(xMeters, yMeters, lat, lon, current[0], current[1], current[2], quality);
        // During history replay the per-point refresh and recentre are skipped.
        // restoreTrackHistoryFromService refreshes once after the loop.
        if (!historyReplay && baseMapController != null) {
            baseMapController.refreshActiveTrack();
            if (getCurrentBaseMapMode() == BaseMapController.Mode.GRID
                    && gridViewportFollowState.shouldFollowLatestPosition()) {
                trackGridView.recenterToLatestPoint();
                updateControlButtons();
            }
        }
        // These fields are updated only after a point is accepted, never for rejected or duplicate
        // fixes.
        lastTrackPointTime = timestamp;
        lastGnssLat = lat;
        lastGnssLon = lon;
        return true;
    }

    private void updateCoordOverlay(double lat, double lon, double alt) {
        if (tvCoordOverlay == null) return;
        String text = "Lat " + unitSettings.formatLatitude(lat) + "\n"
                + "Lon " + unitSettings.formatLongitude(lon) + "\n"
                + "H   " + unitSettings.formatElevation(alt, 3);
        tvCoordOverlay.setText(text);
        tvCoordOverlay.setVisibility(View.VISIBLE);
    }

    private void updateTopInfoPanelVisibility() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean shouldShow = shouldShowTopInfoPanel(
                prefs.getBoolean("map_show_position_card", true),
                isQgisCaptureDeviceConnected(),
                isQgisFeatureAttributesPanelVisible(),
                isCogoPanelVisible(),
                qgisPointMapPickActive);
        if (nmeaContainer != null) {
            nmeaContainer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }

        // The toggle and compact text are always hidden. The status card stays visible and only
        // switches between compact and expanded.
        if (mainInfoToggle != null) {
            mainInfoToggle.setVisibility(View.GONE);
            mainInfoToggle.setCollapsed(mainInfoCollapsed);
        }
        if (mainInfoCard != null) {
            mainInfoCard.setAlpha(1f);
        }
        if (gnssStatusCardView != null) {
            gnssStatusCardView.setDisplayMode(mainInfoCollapsed
                    ? GnssStatusCardView.DisplayMode.COMPACT
                    : GnssStatusCardView.DisplayMode.EXPANDED);
            gnssStatusCardView.setVisibility(View.VISIBLE);
        }
        if (mainInfoCompactText != null) {
            mainInfoCompactText.setVisibility(View.GONE);
        }
        // Run after the panel visibility changes, because the inset reads that visibility.
        updateGridScaleIndicatorInset();
    }

    private void updateGridScaleIndicatorInset() {
        if (trackGridView == null) {
            return;
        }
        // Only the grid view draws the scale indicator above the panel.
        if (getCurrentBaseMapMode() != BaseMapController.Mode.GRID) {
            trackGridView.setScaleIndicatorBottomInsetPx(0f);
            return;
        }
        // A hidden panel takes no space, so the inset drops to 0.
        if (nmeaContainer == null || nmeaContainer.getVisibility() != View.VISIBLE) {
            trackGridView.setScaleIndicatorBottomInsetPx(0f);
            return;
        }
        // The scale bar sits 5 dp above the info panel. At density 3.0 that is 15 px, so the inset
        // is the panel height plus 15.
        float gapPx = 5f * getResources().getDisplayMetrics().density;
        trackGridView.setScaleIndicatorBottomInsetPx(nmeaContainer.getHeight() + gapPx);
    }

    private void updateMainCompactInfo(GnssStateSnapshot stateSnapshot) {
        if (mainInfoCompactText == null) return;
        PositionSolution position = stateSnapshot != null ? stateSnapshot.getPositionSolution() : null;

        boolean hasPosition = position != null;
        double lat = hasPosition ? position.getLatitude() : Double.NaN;
        double lon = hasPosition ? position.getLongitude() : Double.NaN;
        int quality = hasPosition ? position.getQuality() : 0;
        int sats = hasPosition ? Math.max(0, position.getSatellitesUsed()) : 0;

        // A missing position gives NaN, which fails the check and shows "--, --".
        String coordText = isCoordinateValid(lat, lon)
                ? String.format(Locale.US, "%.6f, %.6f", lat, lon)
                : "--, --";
        String compact = String.format(Locale.US, "%s | %s | %d sats",
                getQualityString(quality), coordText, Math.max(0, sats));
        mainInfoCompactText.setText(compact);
    }

    private ProjectBaseMapViewport getActiveProjectBaseMapViewport() {
        return baseMapController != null ? baseMapController.getActiveViewport() : null;
    }

    private ProjectBaseMapViewport resolveProjectBaseMapViewportForQgisFocus() {
        ProjectBaseMapViewport active = getActiveProjectBaseMapViewport();
        if (active != null) {
            return active;
        }
        if (baseMapController == null) {
            return null;
        }
        BaseMapController.Mode mode = getCurrentBaseMapMode();
        // The Google viewport may not exist until the map is set up, so it is created before it is
        // fetched.
        if (mode == BaseMapController.Mode.GOOGLE) {
            setupGoogleMap();
            return baseMapController.getViewport(BaseMapController.Mode.GOOGLE);
        }
        return baseMapController.getViewport(mode);
    }

    private void setTrackOrigin(double lat, double lon, double alt) {
        hasTrackOrigin = true;
        trackOriginPos[0] = lat;
        trackOriginPos[1] = lon;
        trackOriginPos[2] = alt;

        double[] originEcef = GeodesyUtils.posToEcef(lat, lon, alt);
        trackOriginEcef[0] = originEcef[0];
        trackOriginEcef[1] = originEcef[1];
        trackOriginEcef[2] = originEcef[2];

        // A new origin starts a new track, so duplicate detection starts over.
        lastTrackPointTime = 0;

        if (trackGridView != null) {
            trackGridView.clear();
            // The grid draws on white when it is the base map, and is transparent over other base
            // maps.
            trackGridView.setBackgroundColor(getCurrentBaseMapMode() == BaseMapController.Mode.GRID
                    ? android.graphics.Color.WHITE : android.graphics.Color.TRANSPARENT);
        }
        if (baseMapController != null) {
            baseMapController.clearAllTracks();
        }
        if (qgisLayerController != null) {
            qgisLayerController.refreshRenderers();
        }

        // 将当前视图移动到新的轨迹原点
        ProjectBaseMapViewport activeViewport = getActiveProjectBaseMapViewport();
        // In GRID mode the view jumps to the new origin only while follow is on, so a panned grid
        // is left alone.
        if (activeViewport != null
                && (getCurrentBaseMapMode() != BaseMapController.Mode.GRID
                || gridViewportFollowState.shouldFollowLatestPosition())) {
            activeViewport.focusOnLocation(lat, lon, 19.5f, false);
        }
    }

    private boolean isCoordinateValid(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) return false;
        // Reject (0,0), treated as "no fix". 1e-7 degrees is about 1.1 cm at the equator, so only
        // an exact null-island reading is dropped.
        return !(Math.abs(lat) < 1e-7 && Math.abs(lon) < 1e-7);
    }

    private void resetTrackHistory() {
        hasTrackOrigin = false;
        trackOriginPos[0] = 0;
        trackOriginPos[1] = 0;
        trackOriginPos[2] = 0;
        trackOriginEcef[0] = 0;
        trackOriginEcef[1] = 0;
        trackOriginEcef[2] = 0;
        lastTrackPointTime = 0;
        // Clearing the replay mark lets the next restore replay the whole history from the
        // service.
        lastTrackHistoryTimestampLoaded = 0;
        if (trackGridView != null) {
            trackGridView.clear();
        }
        if (baseMapController != null) {
            baseMapController.clearAllTracks();
        }
        gridProjectionState.clearReference();
        gridViewportFollowState.reset();
        if (qgisLayerController != null) {
            qgisLayerController.refreshRenderers();
        }
        updateControlButtons();
    }

    private void applyGoogleMapType() {
        if (googleMap == null || !isAdded()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String mapType = prefs.getString("google_map_type", "DEFAULT");
        // Any value other than "SATELLITE", including the default "DEFAULT", gives the normal map.
        if ("SATELLITE".equals(mapType)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public boolean isConnected() {
        if (service == null) return false;
        return service.isConnected();
    }

    private void handleDisconnect() {
        resetTrackHistory();
    }

    static boolean shouldReloadPersistedTrack(boolean trackAreaVisible,
                                              boolean connected,
                                              boolean hasExistingOrigin) {
        // Reload the persisted track only when no origin exists yet. Otherwise points would be
        // drawn against a second origin.
        return (trackAreaVisible || connected) && !hasExistingOrigin;
    }

    static boolean shouldShowTopInfoPanel(boolean latestPositionPanelEnabled,
                                          boolean qgisCaptureDeviceConnected,
                                          boolean qgisFeatureAttributesVisible,
                                          boolean cogoPanelVisible,
                                          boolean qgisPointMapPickActive) {
        // The panel shows only when the preference is on, a capture device is connected, and no
        // attribute panel, COGO panel or map pick is covering it.
        return latestPositionPanelEnabled
                && qgisCaptureDeviceConnected
                && !qgisFeatureAttributesVisible
                && !cogoPanelVisible
                && !qgisPointMapPickActive;
    }

    @Override
    public void onSerialRead(String data) {
    }

    @Override
    public void onSerialRead(java.util.ArrayDeque<byte[]> datas) {
    }

    @Override
    public void onSerialRead(byte[] data) {
    }
}
