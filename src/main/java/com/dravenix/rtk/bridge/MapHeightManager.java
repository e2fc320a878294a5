/*
 * Converts GNSS heights into the height the map shows. It subtracts a per-device antenna height
 * kept in the default shared preferences, and can then turn the result into an orthometric height
 * using the selected geoid grid through EpsgTransform. Antenna heights are keyed by a stable id
 * built from the saved link-type selection. When there is no grid, the transform gives no result
 * or the input is not finite, the ellipsoidal height comes back unchanged.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravenix.rtk.bridge.project.EpsgTransform;
import com.dravenix.rtk.bridge.project.GeoidModelManager;
import com.dravenix.rtk.bridge.project.StakeOutCalculator;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.util.Locale;

public final class MapHeightManager {
    private static final String TAG = "MapHeightManager";
    /**
     * Stored under "map_height_reference". A missing value or any value other than ORTHOMETRIC
     * counts as ellipsoidal.
     */
    public static final String REFERENCE_ELLIPSOIDAL = "ELLIPSOIDAL";
    public static final String REFERENCE_ORTHOMETRIC = "ORTHOMETRIC";
    private static final double DEFAULT_ANTENNA_HEIGHT_METERS = 0.0;
    /**
     * Upper bound for normalizeAntennaHeight. Any larger value, whether supplied or stored,
     * becomes 100 m.
     */
    public static final double MAX_ANTENNA_HEIGHT_METERS = 100.0;

    private final SharedPreferences prefs;
    private final GeoidModelManager geoidModelManager;

    public MapHeightManager(Context context) {
        Context appContext = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        this.geoidModelManager = new GeoidModelManager(appContext);
    }

    public boolean usesOrthometricHeight() {
        return REFERENCE_ORTHOMETRIC.equals(prefs.getString(
                "map_height_reference",
                REFERENCE_ELLIPSOIDAL));
    }

    public double getAntennaHeight(DeviceEndpoint endpoint) {
        return readStoredAntennaHeight(endpoint.getStableId());
    }

    public void setAntennaHeight(DeviceEndpoint endpoint, double heightMeters) {
        // The height is clamped and then stored as text with four decimals in the US locale, so
        // the separator is a dot that Double.parseDouble can read back. For example, 1.23456 is
        // stored as "1.2346" and -2 as "0.0000".
        double rounded = normalizeAntennaHeight(heightMeters);
        prefs.edit()
                .putString(antennaHeightPreferenceKey(endpoint.getStableId()),
                        String.format(Locale.US, "%.4f", rounded))
                .apply();
    }

    public double getSelectedDeviceAntennaHeight() {
        String stableId = resolveSelectedDeviceStableId();
        // If no device can be resolved, such as a BLE link with no saved address, the antenna
        // height is 0 and heights pass through unchanged.
        return stableId != null ? readStoredAntennaHeight(stableId) : DEFAULT_ANTENNA_HEIGHT_METERS;
    }

    public double toGroundEllipsoidalHeight(double antennaEllipsoidalHeightMeters) {
        double antennaHeight = getSelectedDeviceAntennaHeight();
        return correctForAntennaHeight(antennaEllipsoidalHeightMeters, antennaHeight);
    }

    /**
     * The antenna correction is applied first, then the optional geoid conversion at the given
     * position.
     */
    public double toSelectedHeight(double longitude, double latitude, double ellipsoidalHeightMeters) {
        return toSelectedHeightFromGroundEllipsoidal(
                longitude,
                latitude,
                toGroundEllipsoidalHeight(ellipsoidalHeightMeters));
    }

    public double toSelectedHeightFromGroundEllipsoidal(double longitude, double latitude,
                                                        double ellipsoidalHeightMeters) {
        // NaN or infinite heights skip the geoid lookup, as does the ellipsoidal setting.
        if (!usesOrthometricHeight() || !Double.isFinite(ellipsoidalHeightMeters)) {
            return ellipsoidalHeightMeters;
        }
        String gridPath = geoidModelManager.getSelectedGridPath();
        if (gridPath == null) {
            AppLogger.w(TAG, "No geoid grid selected; using ellipsoidal height");
            return ellipsoidalHeightMeters;
        }

        Double orthometricHeight = EpsgTransform.ellipsoidalToOrthometric(
                gridPath,
                longitude,
                latitude,
                ellipsoidalHeightMeters);
        // A null from the transform falls back to the ellipsoidal height, so every path returns a
        // number.
        if (orthometricHeight == null) {
            return ellipsoidalHeightMeters;
        }
        return orthometricHeight;
    }

    /**
     * Stake-out targets are ground points, so no antenna height is subtracted. The zone label
     * selects the CRS used to recover longitude and latitude for the geoid lookup.
     */
    public double toSelectedStakeOutTargetHeight(String targetZoneLabel, double targetEasting,
                                                 double targetNorthing, double targetEllipsoidalHeight) {
        if (!usesOrthometricHeight() || !Double.isFinite(targetEllipsoidalHeight)) {
            return targetEllipsoidalHeight;
        }
        String targetCrs = StakeOutCalculator.targetCrsFromZoneLabel(targetZoneLabel);
        if (targetCrs == null) {
            return targetEllipsoidalHeight;
        }

        // Converted in place to longitude/latitude.
        double[] wgs84 = new double[]{targetEasting, targetNorthing};
        EpsgTransform.crsToWgs84(targetCrs, wgs84, 1);
        // A non-finite or out-of-range result from the transform cannot be used as geographic
        // coordinates, so such targets keep their ellipsoidal height.
        if (!Double.isFinite(wgs84[0]) || !Double.isFinite(wgs84[1])
                || wgs84[0] < -180.0 || wgs84[0] > 180.0
                || wgs84[1] < -90.0 || wgs84[1] > 90.0) {
            return targetEllipsoidalHeight;
        }
        return toSelectedHeightFromGroundEllipsoidal(wgs84[0], wgs84[1], targetEllipsoidalHeight);
    }

    public static double correctForAntennaHeight(double antennaEllipsoidalHeightMeters,
                                                 double antennaHeightMeters) {
        if (!Double.isFinite(antennaEllipsoidalHeightMeters)) {
            return antennaEllipsoidalHeightMeters;
        }
        double antennaHeight = normalizeAntennaHeight(antennaHeightMeters);
        // For example, 152.300 m with a 1.8 m pole gives 150.500 m. An antenna height of 250 m is
        // clamped to 100 m before it is subtracted.
        return antennaEllipsoidalHeightMeters - antennaHeight;
    }

    public static double normalizeAntennaHeight(double heightMeters) {
        // NaN and infinite values become 0. Finite values are clamped into [0, 100], so -0.5
        // becomes 0.0 and 120 becomes 100.0.
        if (!Double.isFinite(heightMeters)) {
            return DEFAULT_ANTENNA_HEIGHT_METERS;
        }
        return Math.max(0.0, Math.min(MAX_ANTENNA_HEIGHT_METERS, heightMeters));
    }

    /**
     * The writer and the reader share this key, with the stable id appended as is.
     */
    static String antennaHeightPreferenceKey(String stableId) {
        return "device_antenna_height_" + stableId;
    }

    private double readStoredAntennaHeight(String stableId) {
        // A missing or unparsable entry gives 0. Parsed values are clamped again, so an edited
        // preference still stays within [0, 100].
        String stored = prefs.getString(antennaHeightPreferenceKey(stableId), null);
        if (stored == null) {
            return DEFAULT_ANTENNA_HEIGHT_METERS;
        }
        try {
            return normalizeAntennaHeight(Double.parseDouble(stored));
        } catch (NumberFormatException e) {
            return DEFAULT_ANTENNA_HEIGHT_METERS;
        }
    }

    private String resolveSelectedDeviceStableId() {
        return resolveSelectedDeviceStableId(prefs);
    }

    /**
     * Takes the preferences as an argument, so any instance can be passed. Returns null when the
     * BLE address, TCP profile or USB device selection is missing.
     */
    static String resolveSelectedDeviceStableId(SharedPreferences prefs) {
        // Link types: 1 = BLE, 2 = TCP, 3 = internal GNSS, anything else = USB.
        int linkType = prefs.getInt("link_type", Constants.LINK_TYPE_USB);
        if (linkType == Constants.LINK_TYPE_BLE) {
            String address = prefs.getString("selected_ble_address", null);
            return address != null ? "ble:" + address : null;
        }
        if (linkType == Constants.LINK_TYPE_TCP) {
            String profileId = prefs.getString("tcp_profile_selected_id", null);
            return profileId != null ? "tcp:" + profileId : null;
        }
        if (linkType == Constants.LINK_TYPE_INTERNAL) {
            return "internal_gnss";
        }
        // The USB id combines device and port; for example, device 3 on port 1 gives "usb:3:1".
        // The default device id of -1 means nothing is selected.
        int deviceId = prefs.getInt("selected_device_id", -1);
        int port = prefs.getInt("selected_port", 0);
        return deviceId >= 0 ? "usb:" + deviceId + ":" + port : null;
    }
}
