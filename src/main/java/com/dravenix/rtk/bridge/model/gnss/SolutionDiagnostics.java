/*
 * Collects the quality figures that go with a solution. These are the engine mode,
 * dilution-of-precision values, correction age, ratio, per-axis sigmas, a GstQualityMetrics block,
 * an optional epoch state and named message counters. It is built through a fluent Builder whose
 * defaults are UNKNOWN mode, null numbers, GstQualityMetrics.EMPTY, no epoch state and an empty
 * map. The per-axis sigmas here are fields separate from the sigmas inside gstMetrics, and nothing
 * copies one into the other.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravenix.rtk.bridge.model.GnssEpochState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SolutionDiagnostics {

    /**
     * Holds every default; GnssStateSnapshot.Builder uses this shared instance until
     * setDiagnostics is called.
     */
    public static final SolutionDiagnostics EMPTY = new Builder().build();

    private final GnssEngineMode engineMode;
    private final Float pdop;
    private final Float hdop;
    private final Float vdop;
    private final Float gdop;
    /**
     * Boxed Floats so that null can mean not reported rather than a real zero.
     */
    private final Float ageSeconds;
    private final Float ratio;
    /**
     * Independent of the sigmaLat, sigmaLon and sigmaAlt inside gstMetrics; a producer may fill
     * either, both or neither.
     */
    private final Float latitudeSigma;
    private final Float longitudeSigma;
    private final Float altitudeSigma;
    private final GstQualityMetrics gstMetrics;
    /**
     * Unlike the other object fields, no default instance exists for this one, so callers must
     * null-check getEpochState.
     */
    private final GnssEpochState epochState;
    private final Map<String, Integer> messageCounters;

    private SolutionDiagnostics(Builder builder) {
        this.engineMode = builder.engineMode;
        this.pdop = builder.pdop;
        this.hdop = builder.hdop;
        this.vdop = builder.vdop;
        this.gdop = builder.gdop;
        this.ageSeconds = builder.ageSeconds;
        this.ratio = builder.ratio;
        this.latitudeSigma = builder.latitudeSigma;
        this.longitudeSigma = builder.longitudeSigma;
        this.altitudeSigma = builder.altitudeSigma;
        this.gstMetrics = builder.gstMetrics;
        this.epochState = builder.epochState;
        // Copy, then wrap. Later changes to the caller's map do not show up, and put on the
        // returned map throws UnsupportedOperationException. A null map given to
        // setMessageCounters throws NullPointerException here at build. HashMap accepts a null key
        // or value, so those pass through the copy.
        this.messageCounters = Collections.unmodifiableMap(new HashMap<>(builder.messageCounters));
    }

    @NonNull
    public GnssEngineMode getEngineMode() { return engineMode; }

    @Nullable
    public Float getPdop() { return pdop; }

    @Nullable
    public Float getHdop() { return hdop; }

    @Nullable
    public Float getVdop() { return vdop; }

    @Nullable
    public Float getGdop() { return gdop; }

    @Nullable
    public Float getAgeSeconds() { return ageSeconds; }

    @Nullable
    public Float getRatio() { return ratio; }

    @Nullable
    public Float getLatitudeSigma() { return latitudeSigma; }

    @Nullable
    public Float getLongitudeSigma() { return longitudeSigma; }

    @Nullable
    public Float getAltitudeSigma() { return altitudeSigma; }

    @NonNull
    public GstQualityMetrics getGstMetrics() { return gstMetrics; }

    @Nullable
    public GnssEpochState getEpochState() { return epochState; }

    @NonNull
    public Map<String, Integer> getMessageCounters() { return messageCounters; }

    public static final class Builder {
        private GnssEngineMode engineMode = GnssEngineMode.UNKNOWN;
        private Float pdop;
        private Float hdop;
        private Float vdop;
        private Float gdop;
        private Float ageSeconds;
        private Float ratio;
        private Float latitudeSigma;
        private Float longitudeSigma;
        private Float altitudeSigma;
        private GstQualityMetrics gstMetrics = GstQualityMetrics.EMPTY;
        private GnssEpochState epochState;
        /**
         * The shared empty map can serve as the default because the constructor copies it.
         */
        private Map<String, Integer> messageCounters = Collections.emptyMap();

        public Builder setEngineMode(@NonNull GnssEngineMode engineMode) {
            this.engineMode = engineMode;
            return this;
        }

        public Builder setPdop(@Nullable Float pdop) {
            this.pdop = pdop;
            return this;
        }

        public Builder setHdop(@Nullable Float hdop) {
            this.hdop = hdop;
            return this;
        }

        public Builder setVdop(@Nullable Float vdop) {
            this.vdop = vdop;
            return this;
        }

        public Builder setGdop(@Nullable Float gdop) {
            this.gdop = gdop;
            return this;
        }

        public Builder setAgeSeconds(@Nullable Float ageSeconds) {
            this.ageSeconds = ageSeconds;
            return this;
        }

        public Builder setRatio(@Nullable Float ratio) {
            this.ratio = ratio;
            return this;
        }

        public Builder setLatitudeSigma(@Nullable Float latitudeSigma) {
            this.latitudeSigma = latitudeSigma;
            return this;
        }

        public Builder setLongitudeSigma(@Nullable Float longitudeSigma) {
            this.longitudeSigma = longitudeSigma;
            return this;
        }

        public Builder setAltitudeSigma(@Nullable Float altitudeSigma) {
            this.altitudeSigma = altitudeSigma;
            return this;
        }

        public Builder setGstMetrics(@NonNull GstQualityMetrics gstMetrics) {
            this.gstMetrics = gstMetrics;
            return this;
        }

        public Builder setEpochState(@Nullable GnssEpochState epochState) {
            this.epochState = epochState;
            return this;
        }

        /**
         * Keeps the reference until build, so edits to the map before build are captured and edits
         * after it are not.
         */
        public Builder setMessageCounters(@NonNull Map<String, Integer> messageCounters) {
            this.messageCounters = messageCounters;
            return this;
        }

        @NonNull
        public SolutionDiagnostics build() {
            return new SolutionDiagnostics(this);
        }
    }
}
