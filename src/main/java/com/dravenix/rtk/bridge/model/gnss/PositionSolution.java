/*
 * Carries one position fix from a named source, built through a fluent Builder. The fix holds
 * coordinates, altitude, a quality code and a satellite count, plus optional accuracy, speed,
 * bearing and time. Coordinates and altitude are primitive doubles that start as NaN, so an unset
 * value is NaN rather than null. The optional extras are boxed and are null when absent.
 * hasValidCoordinate is the check that tells a real fix apart from an unset or out-of-range one.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PositionSolution {

    /**
     * Latitude, longitude and altitude are NaN, quality and satellite count are 0 and the source
     * is UNKNOWN; hasValidCoordinate returns false for it.
     */
    public static final PositionSolution EMPTY = new Builder().build();

    private final GnssDataSourceType sourceType;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    /**
     * Integer code stored as given; this class attaches no meaning to its values, and the Builder
     * default is 0.
     */
    private final int quality;
    private final int satellitesUsed;
    private final Float horizontalAccuracy;
    private final Float verticalAccuracy;
    private final Float speedMetersPerSecond;
    private final Float bearingDegrees;
    /**
     * Null when no time was supplied; separate from GnssStateSnapshot's own snapshot time.
     */
    private final Long timeMillis;

    private PositionSolution(Builder builder) {
        this.sourceType = builder.sourceType;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.altitude = builder.altitude;
        this.quality = builder.quality;
        this.satellitesUsed = builder.satellitesUsed;
        this.horizontalAccuracy = builder.horizontalAccuracy;
        this.verticalAccuracy = builder.verticalAccuracy;
        this.speedMetersPerSecond = builder.speedMetersPerSecond;
        this.bearingDegrees = builder.bearingDegrees;
        this.timeMillis = builder.timeMillis;
    }

    @NonNull
    public GnssDataSourceType getSourceType() {
        return sourceType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getQuality() {
        return quality;
    }

    public int getSatellitesUsed() {
        return satellitesUsed;
    }

    @Nullable
    public Float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    @Nullable
    public Float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    @Nullable
    public Float getSpeedMetersPerSecond() {
        return speedMetersPerSecond;
    }

    @Nullable
    public Float getBearingDegrees() {
        return bearingDegrees;
    }

    @Nullable
    public Long getTimeMillis() {
        return timeMillis;
    }

    /**
     * Rejects NaN on either axis and any magnitude past the usual ranges, with inclusive bounds.
     * Examples: the defaults (NaN, NaN) give false; (31.2, 121.5) gives true; (-90.0, 180.0) gives
     * true; (90.5, 0.0) gives false; an infinite value fails the abs test. Altitude is not
     * examined, so a valid coordinate can still carry a NaN altitude.
     */
    public boolean hasValidCoordinate() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && Math.abs(latitude) <= 90.0
                && Math.abs(longitude) <= 180.0;
    }

    public static final class Builder {
        private GnssDataSourceType sourceType = GnssDataSourceType.UNKNOWN;
        /**
         * NaN rather than 0.0 makes an unset axis fail hasValidCoordinate; a 0.0 default would
         * pass as the point (0, 0).
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        private double altitude = Double.NaN;
        private int quality = 0;
        private int satellitesUsed = 0;
        private Float horizontalAccuracy;
        private Float verticalAccuracy;
        private Float speedMetersPerSecond;
        private Float bearingDegrees;
        private Long timeMillis;

        public Builder setSourceType(@NonNull GnssDataSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setAltitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setSatellitesUsed(int satellitesUsed) {
            this.satellitesUsed = satellitesUsed;
            return this;
        }

        public Builder setHorizontalAccuracy(@Nullable Float accuracy) {
            this.horizontalAccuracy = accuracy;
            return this;
        }

        public Builder setVerticalAccuracy(@Nullable Float accuracy) {
            this.verticalAccuracy = accuracy;
            return this;
        }

        public Builder setSpeedMetersPerSecond(@Nullable Float speed) {
            this.speedMetersPerSecond = speed;
            return this;
        }

        public Builder setBearingDegrees(@Nullable Float bearing) {
            this.bearingDegrees = bearing;
            return this;
        }

        public Builder setTimeMillis(@Nullable Long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        @NonNull
        public PositionSolution build() {
            // Copies the current fields; the Builder can be reused, and changes made after this
            // call do not reach the built object.
            return new PositionSolution(this);
        }
    }
}
