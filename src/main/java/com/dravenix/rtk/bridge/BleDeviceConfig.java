/*
 * Immutable device settings: reconnect and initial-command switches, a role, the nmea and rtcm3
 * flags, and how a BASE role gets its position, either by survey-in with a duration and accuracy
 * limit or at a fixed coordinate. The two boolean-mode constructors delegate to the mode-taking
 * one. That constructor rejects a BASE in FIXED_LLA mode with no coordinate and clamps both survey
 * values into their bounds. The nested enums turn stored strings back into values with fallbacks,
 * and FixedLla checks a coordinate's ranges while storing its descriptive fields as given.
 */
package com.dravenix.rtk.bridge;

import java.util.Locale;

public final class BleDeviceConfig {
    public enum Role {
        BASE,
        ROVER,
        PPK_ROVER;

        /**
         * Ignores case and surrounding spaces; null or any unknown name falls back to ROVER. For
         * example, " base " gives BASE and "foo" gives ROVER.
         */
        static Role fromStoredValue(String value) {
            if (value == null) {
                return ROVER;
            }
            // A stored "PPK_BASE" value is read as PPK_ROVER.
            if ("PPK_BASE".equalsIgnoreCase(value.trim())) {
                return PPK_ROVER;
            }
            try {
                return Role.valueOf(value.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignored) {
                return ROVER;
            }
        }
    }

    /**
     * The main constructor clamps into these bounds; both defaults lie inside them.
     */
    public static final int DEFAULT_SURVEY_DURATION_SECONDS = 60;
    public static final int DEFAULT_SURVEY_ACCURACY_LIMIT_MM = 10000;
    public static final int MIN_SURVEY_DURATION_SECONDS = 10;
    public static final int MAX_SURVEY_DURATION_SECONDS = 3600;
    public static final int MIN_SURVEY_ACCURACY_LIMIT_MM = 1000;
    public static final int MAX_SURVEY_ACCURACY_LIMIT_MM = 65535;

    private final boolean autoReconnect;
    private final boolean initialCommandEnabled;
    private final Role role;
    private final boolean nmeaEnabled;
    private final boolean rtcm3Enabled;
    private final boolean basePositionEnabled;
    private final BasePositionMode basePositionMode;
    private final int surveyDurationSeconds;
    private final int surveyAccuracyLimitMm;
    private final FixedLla fixedLla;

    public BleDeviceConfig(
            boolean autoReconnect,
            boolean initialCommandEnabled,
            Role role,
            boolean nmeaEnabled,
            boolean rtcm3Enabled,
            boolean basePositionEnabled,
            boolean surveyInEnabled,
            int surveyDurationSeconds,
            int surveyAccuracyLimitMm
    ) {
        // In this form the survey-in flag picks the mode and no coordinate is passed, so
        // surveyInEnabled false with role BASE throws.
        this(autoReconnect, initialCommandEnabled, role, nmeaEnabled, rtcm3Enabled, basePositionEnabled,
                surveyInEnabled ? BasePositionMode.SURVEY_IN : BasePositionMode.FIXED_LLA,
                surveyDurationSeconds, surveyAccuracyLimitMm, null);
    }

    public BleDeviceConfig(
            boolean autoReconnect,
            boolean initialCommandEnabled,
            Role role,
            boolean nmeaEnabled,
            boolean rtcm3Enabled,
            boolean basePositionEnabled,
            boolean surveyInEnabled,
            int surveyDurationSeconds,
            int surveyAccuracyLimitMm,
            FixedLla fixedLla
    ) {
        // Same flag-to-mode mapping as above, but a coordinate can be supplied, which a BASE in
        // FIXED_LLA mode needs.
        this(autoReconnect, initialCommandEnabled, role, nmeaEnabled, rtcm3Enabled, basePositionEnabled,
                surveyInEnabled ? BasePositionMode.SURVEY_IN : BasePositionMode.FIXED_LLA,
                surveyDurationSeconds, surveyAccuracyLimitMm, fixedLla);
    }

    public BleDeviceConfig(
            boolean autoReconnect,
            boolean initialCommandEnabled,
            Role role,
            boolean nmeaEnabled,
            boolean rtcm3Enabled,
            boolean basePositionEnabled,
            BasePositionMode basePositionMode,
            int surveyDurationSeconds,
            int surveyAccuracyLimitMm,
            FixedLla fixedLla
    ) {
        this.autoReconnect = autoReconnect;
        this.initialCommandEnabled = initialCommandEnabled;
        this.role = role;
        this.nmeaEnabled = nmeaEnabled;
        this.rtcm3Enabled = rtcm3Enabled;
        this.basePositionEnabled = basePositionEnabled;
        // Only BASE is checked, so a ROVER or PPK_ROVER may hold FIXED_LLA mode with a null
        // coordinate. Throwing here means no half-built object escapes.
        if (role == Role.BASE && basePositionMode == BasePositionMode.FIXED_LLA && fixedLla == null) {
            throw new IllegalArgumentException("Fixed LLA mode requires a coordinate");
        }
        this.basePositionMode = basePositionMode;
        // Out-of-range values are clamped, not rejected. For example, 5 becomes 10 and 7200
        // becomes 3600.
        this.surveyDurationSeconds = Math.max(
                MIN_SURVEY_DURATION_SECONDS,
                Math.min(MAX_SURVEY_DURATION_SECONDS, surveyDurationSeconds)
        );
        // For example, 500 becomes 1000 and 70000 becomes 65535.
        this.surveyAccuracyLimitMm = Math.max(
                MIN_SURVEY_ACCURACY_LIMIT_MM,
                Math.min(MAX_SURVEY_ACCURACY_LIMIT_MM, surveyAccuracyLimitMm)
        );
        this.fixedLla = fixedLla;
    }

    public static BleDeviceConfig defaults() {
        // A ROVER with only the nmea flag on, in survey-in mode with the default 60 s and 10000
        // mm, and no coordinate; the BASE-only check allows this.
        return new BleDeviceConfig(false, false, Role.ROVER, true, false, false,
                BasePositionMode.SURVEY_IN, DEFAULT_SURVEY_DURATION_SECONDS, DEFAULT_SURVEY_ACCURACY_LIMIT_MM, null);
    }

    public enum BasePositionMode {
        SURVEY_IN,
        FIXED_LLA;

        /**
         * Ignores case and surrounding spaces; null or an unknown name falls back to SURVEY_IN.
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

    public static final class FixedLla {
        private final double latitude;
        private final double longitude;
        private final double altitude;
        private final String pointName;
        private final String projectPath;
        private final String layerName;
        private final long featureId;

        public FixedLla(double latitude, double longitude, double altitude, String pointName, String projectPath,
                        String layerName, long featureId) {
            // Latitude must be finite and within [-90, 90], longitude within [-180, 180], and
            // altitude only finite; NaN fails isFinite and is rejected too. Name, path and layer
            // may be null, and featureId is taken as given.
            if (!Double.isFinite(latitude) || latitude < -90.0 || latitude > 90.0
                    || !Double.isFinite(longitude) || longitude < -180.0 || longitude > 180.0
                    || !Double.isFinite(altitude)) {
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

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isInitialCommandEnabled() {
        return initialCommandEnabled;
    }

    public Role getRole() {
        return role;
    }

    public boolean isNmeaEnabled() {
        return nmeaEnabled;
    }

    public boolean isRtcm3Enabled() {
        return rtcm3Enabled;
    }

    public boolean isBasePositionEnabled() {
        return basePositionEnabled;
    }

    public boolean isSurveyInEnabled() {
        // Derived from the mode, so it is false for FIXED_LLA whatever the role.
        return basePositionMode == BasePositionMode.SURVEY_IN;
    }

    public BasePositionMode getBasePositionMode() { return basePositionMode; }
    public int getSurveyDurationSeconds() { return surveyDurationSeconds; }
    public int getSurveyAccuracyLimitMm() { return surveyAccuracyLimitMm; }
    public FixedLla getFixedLla() { return fixedLla; }
}
