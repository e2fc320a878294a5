/*
 * Holds an immutable, checked set of startup settings for a USB GNSS receiver: an on/off flag, an
 * output rate, the enabled NMEA sentences and RTCM message numbers, and how the base position is
 * set. The constructor checks every input against fixed tables. A rate outside the supported list
 * falls back to 1 Hz, and unknown message names or numbers are dropped without an error. The
 * nested enum and coordinate class carry the base-position choice, and the coordinate rejects
 * out-of-range values when it is built. Static accessors return copies of the tables so other code
 * can walk the same catalog.
 */
package com.dravenix.rtk.bridge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Initial configuration applied to a USB GNSS device.
 */
public final class UsbDeviceInitialConfig {

    /**
     * Used by defaults() and returned by normalizeOutputRate for any rate outside the supported
     * list.
     */
    public static final int DEFAULT_OUTPUT_RATE_HZ = 1;
    /**
     * Survey-in duration in seconds and accuracy limit in millimetres, sent only when RTCM 1005 is
     * enabled and no fixed coordinate is used.
     */
    public static final int DEFAULT_SURVEY_DURATION_SECONDS = 60;
    public static final int DEFAULT_SURVEY_ACCURACY_LIMIT_MM = 10000;
    /**
     * Inclusive altitude bounds that the FixedLla constructor enforces.
     */
    public static final double MIN_FIXED_LLA_ALTITUDE_METERS = -1000d;
    public static final double MAX_FIXED_LLA_ALTITUDE_METERS = 10_000d;
    /**
     * The only rates normalizeOutputRate keeps; any other input becomes 1.
     */
    private static final int[] SUPPORTED_OUTPUT_RATES_HZ = {1, 2, 5, 10};
    /**
     * Catalog of accepted NMEA sentence names, and also the order in which commands are built for
     * them.
     */
    private static final String[] NMEA_MESSAGES = {"GGA", "GSA", "GSV", "GST", "ZDA", "VTG", "RMC"};
    /**
     * Catalog of accepted RTCM numbers; enabled sets are intersected with it, and 1005 also
     * decides how the base position is handled.
     */
    private static final int[] RTCM_MESSAGES = {1077, 1087, 1097, 1117, 1127, 1019, 1020, 1042, 1044, 1046, 1005};

    private final boolean enabled;
    private final int outputRateHz;
    private final Set<String> enabledNmeaMessages;
    private final Set<Integer> enabledRtcmMessages;
    private final BasePositionMode basePositionMode;
    private final FixedLla fixedLla;

    /**
     * Shorthand that picks survey-in with no coordinate, so it can never fail the 1005 coordinate
     * check.
     */
    public UsbDeviceInitialConfig(
            boolean enabled,
            int outputRateHz,
            Set<String> enabledNmeaMessages,
            Set<Integer> enabledRtcmMessages
    ) {
        this(enabled, outputRateHz, enabledNmeaMessages, enabledRtcmMessages,
                BasePositionMode.SURVEY_IN, null);
    }

    public UsbDeviceInitialConfig(
            boolean enabled,
            int outputRateHz,
            Set<String> enabledNmeaMessages,
            Set<Integer> enabledRtcmMessages,
            BasePositionMode basePositionMode,
            FixedLla fixedLla
    ) {
        this.enabled = enabled;
        this.outputRateHz = normalizeOutputRate(outputRateHz);
        // Both sets must be non-null because they are iterated or queried. The normalized sets are
        // new objects, so later changes to the caller's sets do not show up here, and the
        // unmodifiable wrappers make the getters read-only.
        this.enabledNmeaMessages = Collections.unmodifiableSet(normalizeNmeaMessages(enabledNmeaMessages));
        this.enabledRtcmMessages = Collections.unmodifiableSet(
                normalizeRtcmMessages(enabledRtcmMessages));
        // The check uses the normalized set, so a coordinate is required only when 1005 survives
        // normalization; FIXED_LLA without a coordinate is accepted while 1005 is off.
        if (this.enabledRtcmMessages.contains(1005)
                && basePositionMode == BasePositionMode.FIXED_LLA
                && fixedLla == null) {
            throw new IllegalArgumentException(
                    "Fixed LLA mode requires a coordinate when RTCM 1005 is enabled");
        }
        this.basePositionMode = basePositionMode;
        this.fixedLla = fixedLla;
    }

    /**
     * Enables every catalog message but leaves the profile itself disabled, at 1 Hz with
     * survey-in.
     */
    public static UsbDeviceInitialConfig defaults() {
        Set<String> nmea = new HashSet<>();
        Collections.addAll(nmea, NMEA_MESSAGES);

        Set<Integer> rtcm = new HashSet<>();
        for (int message : RTCM_MESSAGES) {
            rtcm.add(message);
        }

        return new UsbDeviceInitialConfig(false, DEFAULT_OUTPUT_RATE_HZ, nmea, rtcm,
                BasePositionMode.SURVEY_IN, null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOutputRateHz() {
        return outputRateHz;
    }

    public boolean isNmeaEnabled(String messageName) {
        // The query is trimmed and upper-cased like the stored names, so " gsv" matches GSV; a
        // null name throws.
        return enabledNmeaMessages.contains(messageName.trim().toUpperCase(Locale.US));
    }

    public boolean isRtcmEnabled(int messageNumber) {
        return enabledRtcmMessages.contains(messageNumber);
    }

    public Set<String> getEnabledNmeaMessages() {
        return enabledNmeaMessages;
    }

    public Set<Integer> getEnabledRtcmMessages() {
        return enabledRtcmMessages;
    }

    public BasePositionMode getBasePositionMode() {
        return basePositionMode;
    }

    public FixedLla getFixedLla() {
        return fixedLla;
    }

    /**
     * Returns the input only on an exact match with a supported rate; for example, 5 stays 5,
     * while 3 or 0 becomes 1.
     */
    public static int normalizeOutputRate(int value) {
        for (int rate : SUPPORTED_OUTPUT_RATES_HZ) {
            if (rate == value) {
                return rate;
            }
        }
        return DEFAULT_OUTPUT_RATE_HZ;
    }

    /**
     * Each call returns a fresh copy, so callers cannot change the shared tables.
     */
    public static int[] supportedOutputRatesHz() {
        return SUPPORTED_OUTPUT_RATES_HZ.clone();
    }

    public static String[] nmeaMessages() {
        return NMEA_MESSAGES.clone();
    }

    public static int[] rtcmMessages() {
        return RTCM_MESSAGES.clone();
    }

    /**
     * Skips nulls and drops unknown names after trimming and upper-casing with Locale.US.
     * Duplicates collapse, so {"gga", "GGA ", "XYZ"} yields {GGA}.
     */
    private static Set<String> normalizeNmeaMessages(Set<String> source) {
        Set<String> allowed = new HashSet<>();
        Collections.addAll(allowed, NMEA_MESSAGES);
        Set<String> result = new HashSet<>();
        for (String value : source) {
            if (value != null) {
                String normalized = value.trim().toUpperCase(Locale.US);
                if (allowed.contains(normalized)) {
                    result.add(normalized);
                }
            }
        }
        return result;
    }

    /**
     * Keeps only catalog numbers that are present in source; for example, {1077, 9999} yields
     * {1077}.
     */
    private static Set<Integer> normalizeRtcmMessages(Set<Integer> source) {
        Set<Integer> result = new HashSet<>();
        for (int message : RTCM_MESSAGES) {
            if (source.contains(message)) {
                result.add(message);
            }
        }
        return result;
    }

    public enum BasePositionMode {
        SURVEY_IN,
        FIXED_LLA;

        /**
         * Null or unrecognized text falls back to SURVEY_IN instead of throwing. The input is
         * trimmed and upper-cased first, so " fixed_lla" maps to FIXED_LLA.
         */
        static BasePositionMode fromStoredValue(String value) {
            if (value == null) {
                return SURVEY_IN;
            }
            try {
                return BasePositionMode.valueOf(value.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignored) {
                return SURVEY_IN;
            }
        }
    }

    /**
     * Base coordinate with optional descriptive fields; only latitude, longitude and altitude are
     * validated.
     */
    public static final class FixedLla {
        private final double latitude;
        private final double longitude;
        private final double altitude;
        private final String pointName;
        private final String projectPath;
        private final String layerName;
        private final long featureId;

        public FixedLla(
                double latitude,
                double longitude,
                double altitude,
                String pointName,
                String projectPath,
                String layerName,
                long featureId
        ) {
            // Rejects NaN, infinities and anything outside latitude -90..90, longitude -180..180
            // or altitude -1000..10000 m, all bounds inclusive. The text fields and feature id are
            // stored as given.
            if (!Double.isFinite(latitude) || latitude < -90d || latitude > 90d
                    || !Double.isFinite(longitude) || longitude < -180d || longitude > 180d
                    || !Double.isFinite(altitude)
                    || altitude < MIN_FIXED_LLA_ALTITUDE_METERS
                    || altitude > MAX_FIXED_LLA_ALTITUDE_METERS) {
                throw new IllegalArgumentException("Invalid Fixed LLA coordinate");
            }
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.pointName = pointName;
            this.projectPath = projectPath;
            this.layerName = layerName;
            this.featureId = featureId;
        }

        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public double getAltitude() { return altitude; }
        public String getPointName() { return pointName; }
        public String getProjectPath() { return projectPath; }
        public String getLayerName() { return layerName; }
        public long getFeatureId() { return featureId; }
    }
}
