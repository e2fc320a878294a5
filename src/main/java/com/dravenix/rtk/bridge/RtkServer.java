/*
 * Defines ObservationStatus, which carries one satellite observation snapshot handed to its
 * constructor: a timestamp, a satellite count and per-satellite arrays.
 */
package com.dravenix.rtk.bridge;

public class RtkServer {

    public static final class ObservationStatus {

        public final long timeMillis;

        public final int satelliteCount;

        public final int[] satIds;

        public final double[] azimuthRad;

        public final double[] elevationRad;

        public final int[][] snrDbHz;

        public final int[] validFlags;

        public final int[] systemCodes;

        /**
         * The arrays are stored as given, not copied, so later changes by the caller show through
         * this object.
         */
        public ObservationStatus(long timeMillis, int satelliteCount, int[] satIds,
                                 double[] azimuthRad, double[] elevationRad,
                                 int[][] snrDbHz, int[] validFlags, int[] systemCodes) {
            this.timeMillis = timeMillis;
            // Stored separately from the array lengths; nothing here checks that they agree.
            this.satelliteCount = satelliteCount;
            this.satIds = satIds;
            this.azimuthRad = azimuthRad;
            this.elevationRad = elevationRad;
            this.snrDbHz = snrDbHz;
            this.validFlags = validFlags;
            this.systemCodes = systemCodes;
        }

    }

}
