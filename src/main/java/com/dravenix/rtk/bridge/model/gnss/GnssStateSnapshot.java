/*
 * Bundles one moment's GNSS view (position, satellite status and solution diagnostics) into one
 * value, along with an optional capture time, built through a fluent Builder. The Builder starts
 * each part at that part's own EMPTY instance, so a caller sets only what it has. The three part
 * getters return non-null as long as the setters were given non-null. build reads the Builder's
 * current fields, so one Builder can be reused for several snapshots.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class GnssStateSnapshot {

    /**
     * Null time and each part at its own EMPTY, built once at class load and shared by every
     * caller.
     */
    public static final GnssStateSnapshot EMPTY = new Builder().build();

    /**
     * Null when the producer gave no time; no clock is read here.
     */
    private final Long snapshotTimeMillis;
    private final PositionSolution positionSolution;
    private final SatelliteStatusSnapshot satelliteStatus;
    private final SolutionDiagnostics diagnostics;

    private GnssStateSnapshot(Builder builder) {
        this.snapshotTimeMillis = builder.snapshotTimeMillis;
        this.positionSolution = builder.positionSolution;
        this.satelliteStatus = builder.satelliteStatus;
        this.diagnostics = builder.diagnostics;
    }

    @Nullable
    public Long getSnapshotTimeMillis() { return snapshotTimeMillis; }

    @NonNull
    public PositionSolution getPositionSolution() { return positionSolution; }

    @NonNull
    public SatelliteStatusSnapshot getSatelliteStatus() { return satelliteStatus; }

    @NonNull
    public SolutionDiagnostics getDiagnostics() { return diagnostics; }

    public static final class Builder {
        private Long snapshotTimeMillis;
        private PositionSolution positionSolution = PositionSolution.EMPTY;
        private SatelliteStatusSnapshot satelliteStatus = SatelliteStatusSnapshot.EMPTY;
        private SolutionDiagnostics diagnostics = SolutionDiagnostics.EMPTY;

        public Builder setSnapshotTimeMillis(@Nullable Long snapshotTimeMillis) {
            this.snapshotTimeMillis = snapshotTimeMillis;
            return this;
        }

        public Builder setPositionSolution(@NonNull PositionSolution positionSolution) {
            this.positionSolution = positionSolution;
            return this;
        }

        public Builder setSatelliteStatus(@NonNull SatelliteStatusSnapshot satelliteStatus) {
            this.satelliteStatus = satelliteStatus;
            return this;
        }

        public Builder setDiagnostics(@NonNull SolutionDiagnostics diagnostics) {
            this.diagnostics = diagnostics;
            return this;
        }

        @NonNull
        public GnssStateSnapshot build() {
            return new GnssStateSnapshot(this);
        }
    }
}
