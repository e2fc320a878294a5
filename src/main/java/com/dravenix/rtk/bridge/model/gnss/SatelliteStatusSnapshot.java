/*
 * Summarises satellite tracking for one source at one moment: counts in view, in use and of
 * observations, an average SNR per band, and the per-satellite item list. Every value is supplied
 * by the caller through the Builder. No count or average is derived from the list, so the producer
 * must keep them consistent. The constructor copies the list and wraps it read-only, so the
 * snapshot does not change when the caller's list does.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SatelliteStatusSnapshot {

    /**
     * Zero counts, null averages, an empty list and source UNKNOWN; GnssStateSnapshot.Builder
     * starts from this shared instance.
     */
    public static final SatelliteStatusSnapshot EMPTY = new Builder().build();

    private final GnssDataSourceType sourceType;
    private final int satellitesInView;
    private final int satellitesInUse;
    /**
     * A count separate from the two satellite counts; stored as given, with a default of 0.
     */
    private final int observations;
    /**
     * Null when a band has no average, which differs from an average of 0.0.
     */
    private final Float averageSnrL1;
    private final Float averageSnrL2;
    private final Float averageSnrL5;
    private final Float averageSnrL6;
    private final List<SatelliteStatusItem> satellites;

    private SatelliteStatusSnapshot(Builder builder) {
        this.sourceType = builder.sourceType;
        this.satellitesInView = builder.satellitesInView;
        this.satellitesInUse = builder.satellitesInUse;
        this.observations = builder.observations;
        this.averageSnrL1 = builder.averageSnrL1;
        this.averageSnrL2 = builder.averageSnrL2;
        this.averageSnrL5 = builder.averageSnrL5;
        this.averageSnrL6 = builder.averageSnrL6;
        // Copy first, then wrap. The copy cuts the link to the caller's list, and the wrapper
        // makes add or remove on getSatellites throw UnsupportedOperationException. A null list
        // given to setSatellites makes this copy throw NullPointerException at build time.
        this.satellites = Collections.unmodifiableList(new ArrayList<>(builder.satellites));
    }

    @NonNull
    public GnssDataSourceType getSourceType() {
        return sourceType;
    }

    public int getSatellitesInView() {
        return satellitesInView;
    }

    public int getSatellitesInUse() {
        return satellitesInUse;
    }

    public int getObservations() {
        return observations;
    }

    @Nullable
    public Float getAverageSnrL1() {
        return averageSnrL1;
    }

    @Nullable
    public Float getAverageSnrL2() {
        return averageSnrL2;
    }

    @Nullable
    public Float getAverageSnrL5() {
        return averageSnrL5;
    }

    @Nullable
    public Float getAverageSnrL6() {
        return averageSnrL6;
    }

    @NonNull
    public List<SatelliteStatusItem> getSatellites() {
        return satellites;
    }

    public static final class Builder {
        private GnssDataSourceType sourceType = GnssDataSourceType.UNKNOWN;
        private int satellitesInView = 0;
        private int satellitesInUse = 0;
        private int observations = 0;
        private Float averageSnrL1;
        private Float averageSnrL2;
        private Float averageSnrL5;
        private Float averageSnrL6;
        /**
         * The shared empty list can serve as the default because the constructor copies it rather
         * than keeping it.
         */
        private List<SatelliteStatusItem> satellites = Collections.emptyList();

        public Builder setSourceType(@NonNull GnssDataSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setSatellitesInView(int satellitesInView) {
            this.satellitesInView = satellitesInView;
            return this;
        }

        public Builder setSatellitesInUse(int satellitesInUse) {
            this.satellitesInUse = satellitesInUse;
            return this;
        }

        public Builder setObservations(int observations) {
            this.observations = observations;
            return this;
        }

        public Builder setAverageSnrL1(@Nullable Float averageSnrL1) {
            this.averageSnrL1 = averageSnrL1;
            return this;
        }

        public Builder setAverageSnrL2(@Nullable Float averageSnrL2) {
            this.averageSnrL2 = averageSnrL2;
            return this;
        }

        public Builder setAverageSnrL5(@Nullable Float averageSnrL5) {
            this.averageSnrL5 = averageSnrL5;
            return this;
        }

        public Builder setAverageSnrL6(@Nullable Float averageSnrL6) {
            this.averageSnrL6 = averageSnrL6;
            return this;
        }

        /**
         * Keeps the reference until build, so edits to the list before build are captured and
         * edits after it are not.
         */
        public Builder setSatellites(@NonNull List<SatelliteStatusItem> satellites) {
            this.satellites = satellites;
            return this;
        }

        @NonNull
        public SatelliteStatusSnapshot build() {
            return new SatelliteStatusSnapshot(this);
        }
    }
}
