/*
 * Describes one tracked satellite as seen by one source. It holds the satellite's system and id,
 * an optional sky position, whether it is used in the fix, per-band signal readings and optional
 * ephemeris and almanac flags. It is built through a fluent Builder, and its fields are final once
 * built. SatelliteStatusSnapshot holds a list of these items, but its counts and band averages are
 * set separately and are not computed from the items.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravenix.rtk.bridge.GNSSData;

public final class SatelliteStatusItem {

    private final GnssDataSourceType sourceType;
    private final GNSSData.GNSSSystem system;
    /**
     * Id within its system; the Builder default is 0, so an unset id reads as 0 rather than null.
     */
    private final int satelliteId;
    /**
     * Boxed so that null can mean a position was not reported; neither angle is range-checked.
     */
    private final Integer azimuthDeg;
    private final Integer elevationDeg;
    private final boolean usedInFix;
    // 按L1/L2/L5/L6拆分的卫星信号质量。
    private final SatelliteSignal signal;
    // 未知时为 null。
    private final Boolean hasEphemeris;
    /**
     * Same three-state use as hasEphemeris: true, false, or null when unknown.
     */
    private final Boolean hasAlmanac;

    private SatelliteStatusItem(Builder builder) {
        this.sourceType = builder.sourceType;
        this.system = builder.system;
        this.satelliteId = builder.satelliteId;
        this.azimuthDeg = builder.azimuthDeg;
        this.elevationDeg = builder.elevationDeg;
        this.usedInFix = builder.usedInFix;
        this.signal = builder.signal;
        this.hasEphemeris = builder.hasEphemeris;
        this.hasAlmanac = builder.hasAlmanac;
    }

    @NonNull
    public GnssDataSourceType getSourceType() {
        return sourceType;
    }

    @NonNull
    public GNSSData.GNSSSystem getSystem() {
        return system;
    }

    public int getSatelliteId() {
        return satelliteId;
    }

    @Nullable
    public Integer getAzimuthDeg() {
        return azimuthDeg;
    }

    @Nullable
    public Integer getElevationDeg() {
        return elevationDeg;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }

    @NonNull
    public SatelliteSignal getSignal() {
        return signal;
    }

    @Nullable
    public Boolean getHasEphemeris() {
        return hasEphemeris;
    }

    @Nullable
    public Boolean getHasAlmanac() {
        return hasAlmanac;
    }

    public static final class Builder {
        private GnssDataSourceType sourceType = GnssDataSourceType.UNKNOWN;
        private GNSSData.GNSSSystem system = GNSSData.GNSSSystem.UNKNOWN;
        private int satelliteId = 0;
        private Integer azimuthDeg;
        private Integer elevationDeg;
        private boolean usedInFix = false;
        /**
         * Each Builder makes its own all-null signal, so getSignal is non-null even when setSignal
         * is never called.
         */
        private SatelliteSignal signal = SatelliteSignal.of(null, null, null, null);
        private Boolean hasEphemeris;
        private Boolean hasAlmanac;

        public Builder setSourceType(@NonNull GnssDataSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setSystem(@NonNull GNSSData.GNSSSystem system) {
            this.system = system;
            return this;
        }

        public Builder setSatelliteId(int satelliteId) {
            this.satelliteId = satelliteId;
            return this;
        }

        public Builder setAzimuthDeg(@Nullable Integer azimuthDeg) {
            this.azimuthDeg = azimuthDeg;
            return this;
        }

        public Builder setElevationDeg(@Nullable Integer elevationDeg) {
            this.elevationDeg = elevationDeg;
            return this;
        }

        public Builder setUsedInFix(boolean usedInFix) {
            this.usedInFix = usedInFix;
            return this;
        }

        public Builder setSignal(@NonNull SatelliteSignal signal) {
            this.signal = signal;
            return this;
        }

        public Builder setHasEphemeris(@Nullable Boolean hasEphemeris) {
            this.hasEphemeris = hasEphemeris;
            return this;
        }

        public Builder setHasAlmanac(@Nullable Boolean hasAlmanac) {
            this.hasAlmanac = hasAlmanac;
            return this;
        }

        @NonNull
        public SatelliteStatusItem build() {
            // Copies the current fields; later Builder changes do not reach this item.
            return new SatelliteStatusItem(this);
        }
    }
}
