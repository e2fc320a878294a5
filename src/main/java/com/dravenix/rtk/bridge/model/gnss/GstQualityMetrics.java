/*
 * Holds one set of position error statistics as nullable values, tagged with the source that
 * produced them and built through a fluent Builder. Nothing is parsed, converted or range-checked
 * here; each field is stored exactly as the caller set it. Null stands for a value that was
 * absent. SolutionDiagnostics carries one of these and defaults to EMPTY.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * NMEA $GNGST/$GPGST 统计链路常用字段。
 */
public final class GstQualityMetrics {

    /**
     * Source UNKNOWN and every other field null; SolutionDiagnostics.Builder uses this shared
     * instance as its default.
     */
    public static final GstQualityMetrics EMPTY = new Builder().build();

    private final GnssDataSourceType sourceType;
    private final Long timeMillis;
    /**
     * Kept apart from timeMillis: the text is stored verbatim and nothing here derives one from
     * the other, so the two can disagree or be null independently.
     */
    private final String utcTimeText;
    /**
     * The statistics below are boxed Floats so that null can mean the source left the field empty,
     * unlike 0.0, which would read as a real zero error.
     */
    private final Float rmsRangeError;
    private final Float sigmaSemiMajor;
    private final Float sigmaSemiMinor;
    /**
     * Stored in degrees exactly as given; no wrap into a fixed range is applied.
     */
    private final Float sigmaOrientationDeg;
    private final Float sigmaLat;
    private final Float sigmaLon;
    private final Float sigmaAlt;

    private GstQualityMetrics(Builder builder) {
        this.sourceType = builder.sourceType;
        this.timeMillis = builder.timeMillis;
        this.utcTimeText = builder.utcTimeText;
        this.rmsRangeError = builder.rmsRangeError;
        this.sigmaSemiMajor = builder.sigmaSemiMajor;
        this.sigmaSemiMinor = builder.sigmaSemiMinor;
        this.sigmaOrientationDeg = builder.sigmaOrientationDeg;
        this.sigmaLat = builder.sigmaLat;
        this.sigmaLon = builder.sigmaLon;
        this.sigmaAlt = builder.sigmaAlt;
    }

    @NonNull
    public GnssDataSourceType getSourceType() { return sourceType; }

    @Nullable
    public Long getTimeMillis() { return timeMillis; }

    @Nullable
    public String getUtcTimeText() { return utcTimeText; }

    @Nullable
    public Float getRmsRangeError() { return rmsRangeError; }

    @Nullable
    public Float getSigmaSemiMajor() { return sigmaSemiMajor; }

    @Nullable
    public Float getSigmaSemiMinor() { return sigmaSemiMinor; }

    @Nullable
    public Float getSigmaOrientationDeg() { return sigmaOrientationDeg; }

    @Nullable
    public Float getSigmaLat() { return sigmaLat; }

    @Nullable
    public Float getSigmaLon() { return sigmaLon; }

    @Nullable
    public Float getSigmaAlt() { return sigmaAlt; }

    /**
     * Starts with source UNKNOWN and all other fields null; each setter overwrites its field and
     * returns this so calls chain, and the last call for a field wins.
     */
    public static final class Builder {
        private GnssDataSourceType sourceType = GnssDataSourceType.UNKNOWN;
        private Long timeMillis;
        private String utcTimeText;
        private Float rmsRangeError;
        private Float sigmaSemiMajor;
        private Float sigmaSemiMinor;
        private Float sigmaOrientationDeg;
        private Float sigmaLat;
        private Float sigmaLon;
        private Float sigmaAlt;

        public Builder setSourceType(@NonNull GnssDataSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder setTimeMillis(@Nullable Long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        public Builder setUtcTimeText(@Nullable String utcTimeText) {
            this.utcTimeText = utcTimeText;
            return this;
        }

        public Builder setRmsRangeError(@Nullable Float rmsRangeError) {
            this.rmsRangeError = rmsRangeError;
            return this;
        }

        public Builder setSigmaSemiMajor(@Nullable Float sigmaSemiMajor) {
            this.sigmaSemiMajor = sigmaSemiMajor;
            return this;
        }

        public Builder setSigmaSemiMinor(@Nullable Float sigmaSemiMinor) {
            this.sigmaSemiMinor = sigmaSemiMinor;
            return this;
        }

        public Builder setSigmaOrientationDeg(@Nullable Float sigmaOrientationDeg) {
            this.sigmaOrientationDeg = sigmaOrientationDeg;
            return this;
        }

        public Builder setSigmaLat(@Nullable Float sigmaLat) {
            this.sigmaLat = sigmaLat;
            return this;
        }

        public Builder setSigmaLon(@Nullable Float sigmaLon) {
            this.sigmaLon = sigmaLon;
            return this;
        }

        public Builder setSigmaAlt(@Nullable Float sigmaAlt) {
            this.sigmaAlt = sigmaAlt;
            return this;
        }

        @NonNull
        public GstQualityMetrics build() {
            // Copies the Builder's current fields into a new instance; later setter calls do not
            // change objects already built.
            return new GstQualityMetrics(this);
        }
    }
}
