/*
 * Holds the decoded GNSS state of one epoch, put together through nested builders. A caller fills
 * PositionStatus, AccuracyStatus, PalySblsStatus and per-satellite SatelliteState builders,
 * gathers the satellites in a map keyed by SatelliteKey, and passes everything with the raw
 * sentence strings to GnssEpochState.Builder. Each built object exposes only getters, and
 * collection fields are handed out through read-only wrappers. Two values must be set before
 * build: a satellite key for each SatelliteState, and a positive epoch time for GnssEpochState.
 * Optional sections stay null when never set, so readers must null-check position, accuracy and
 * the PALY/SBLS status.
 */
package com.dravenix.rtk.bridge.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravenix.rtk.bridge.GNSSData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable snapshot of the GNSS data decoded for one epoch
 * (position, accuracy, satellites, PALY/SBLS status and raw messages).
 */
public final class GnssEpochState {
    /**
     * build rejects values of zero or below, so any constructed state carries a time greater than
     * zero here.
     */
    private final long epochMillis;
    /**
     * Never null: a null or never-set ISO string from the builder becomes the empty string in the
     * constructor.
     */
    private final String epochUtcIso;

    /**
     * Null when the builder never received a position, which is the builder default; accuracy and
     * palySblsStatus follow the same rule.
     */
    @Nullable
    private final PositionStatus position;

    @Nullable
    private final AccuracyStatus accuracy;

    /**
     * Read-only view over the map given to the builder, empty when satellites was never called.
     * Keys compare by system and svid, so the map holds at most one entry per satellite.
     */
    @NonNull
    private final Map<SatelliteKey, SatelliteState> satellites;

    @Nullable
    private final PalySblsStatus palySblsStatus;

    /**
     * Read-only view of the raw sentences passed to the builder, empty by default; toString leaves
     * this list out.
     */
    @NonNull
    private final List<String> rawMessages;

    private GnssEpochState(@NonNull Builder builder) {
        this.epochMillis = builder.epochMillis;
        // Maps null to "" so getEpochUtcIso can keep its non-null contract without callers
        // checking.
        this.epochUtcIso = builder.epochUtcIso != null ? builder.epochUtcIso : "";
        this.position = builder.position;
        this.accuracy = builder.accuracy;
        // Wraps the builder's already read-only view a second time; any write through
        // getSatellites throws UnsupportedOperationException.
        this.satellites = Collections.unmodifiableMap(builder.satellites);
        this.palySblsStatus = builder.palySblsStatus;
        // Same wrapping as the satellite map: writes through getRawMessages throw
        // UnsupportedOperationException.
        this.rawMessages = Collections.unmodifiableList(builder.rawMessages);
    }

    public long getEpochMillis() {
        return epochMillis;
    }

    @NonNull
    public String getEpochUtcIso() {
        return epochUtcIso;
    }

    @Nullable
    public PositionStatus getPosition() {
        return position;
    }

    @Nullable
    public AccuracyStatus getAccuracy() {
        return accuracy;
    }

    @NonNull
    public Map<SatelliteKey, SatelliteState> getSatellites() {
        return satellites;
    }

    @Nullable
    public PalySblsStatus getPalySblsStatus() {
        return palySblsStatus;
    }

    @NonNull
    public List<String> getRawMessages() {
        return rawMessages;
    }

    @Override
    public String toString() {
        // Prints only the satellite count and leaves out raw messages. PalySblsStatus has no
        // toString of its own, so it shows in Object's default class-and-hash form, and a null
        // section prints as "null".
        return "GnssEpochState{" +
                "epochMillis=" + epochMillis +
                ", epochUtcIso='" + epochUtcIso + '\'' +
                ", position=" + position +
                ", accuracy=" + accuracy +
                ", satellites=" + satellites.size() +
                ", palySblsStatus=" + palySblsStatus +
                '}';
    }

    /** Unique key for a satellite (system + svid). */
    public static final class SatelliteKey {
        /**
         * Compared by reference in equals and combined with svid in hashCode, so two keys match
         * only when both system and svid match.
         */
        private final GNSSData.GNSSSystem system;
        private final int svid;

        /**
         * Rejects a null system with NullPointerException; svid is not range-checked, so zero,
         * negative or large ids are all accepted.
         */
        public SatelliteKey(@NonNull GNSSData.GNSSSystem system, int svid) {
            this.system = Objects.requireNonNull(system);
            this.svid = svid;
        }

        @NonNull
        public GNSSData.GNSSSystem getSystem() {
            return system;
        }

        public int getSvid() {
            return svid;
        }

        @NonNull
        public String getFormattedId() {
            // Formats the system's id with %c and pads svid to at least two digits: svid 7 gives
            // the id followed by 07, while svid 132 keeps all three digits. Locale.US keeps the
            // digits ASCII whatever the device locale.
            return String.format(Locale.US, "%c%02d", system.getSysId(), svid);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SatelliteKey)) return false;
            SatelliteKey that = (SatelliteKey) o;
            // Uses the same two fields as hashCode, which keeps keys consistent for HashMap
            // lookups.
            return svid == that.svid && system == that.system;
        }

        @Override
        public int hashCode() {
            return Objects.hash(system, svid);
        }

        @Override
        public String toString() {
            // Same text as getFormattedId, so keys print compactly inside map dumps such as the
            // snrByBand or satellite maps.
            return getFormattedId();
        }
    }

    /** Signal frequency band. */
    public enum SignalBand {
        L1,
        L2,
        L5,
        L6,
        E1,
        E5,
        E6,
        B1,
        B2,
        B3,
        G1,
        G2,
        /**
         * Fallback for null or unrecognized identifiers, so fromIdentifier never returns null.
         */
        UNKNOWN;

        @NonNull
        public static SignalBand fromIdentifier(@Nullable String identifier) {
            if (identifier == null) {
                return UNKNOWN;
            }
            // Upper-cases with Locale.US so matching ignores case on every locale: "e5" maps to
            // E5. No trimming is done, so " L1" or a longer code such as "L1C" falls to UNKNOWN.
            switch (identifier.toUpperCase(Locale.US)) {
                case "L1":
                    return L1;
                case "L2":
                    return L2;
                case "L5":
                    return L5;
                case "L6":
                    return L6;
                case "E1":
                    return E1;
                case "E5":
                    return E5;
                case "E6":
                    return E6;
                case "B1":
                    return B1;
                case "B2":
                    return B2;
                case "B3":
                    return B3;
                case "G1":
                    return G1;
                case "G2":
                    return G2;
                default:
                    return UNKNOWN;
            }
        }
    }

    /** SNR observation for a given band. */
    public static final class SnrInfo {
        /**
         * Stored exactly as given, with no range or NaN check.
         */
        private final float snrDbHz;
        private final long timestampMillis;
        /**
         * Nullable; toString prints it inside quotes, so a missing talker shows as 'null'.
         */
        private final String sourceTalker;

        public SnrInfo(float snrDbHz, long timestampMillis, @Nullable String sourceTalker) {
            this.snrDbHz = snrDbHz;
            this.timestampMillis = timestampMillis;
            this.sourceTalker = sourceTalker;
        }

        public float getSnrDbHz() {
            return snrDbHz;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        @Nullable
        public String getSourceTalker() {
            return sourceTalker;
        }

        @Override
        public String toString() {
            return "SnrInfo{" +
                    "snrDbHz=" + snrDbHz +
                    ", timestampMillis=" + timestampMillis +
                    ", sourceTalker='" + sourceTalker + '\'' +
                    '}';
        }
    }

    /** Individual satellite status data. */
    public static final class SatelliteState {
        /**
         * Never null in a built instance, because build throws when no key was set.
         */
        @NonNull
        private final SatelliteKey key;
        private final int elevationDeg;
        private final int azimuthDeg;
        private final boolean usedInFix;
        private final long lastSeenMillis;
        /**
         * Never null: the builder starts at UNKNOWN and its health setter rejects null.
         */
        private final SatelliteHealth health;
        /**
         * Holds at most one reading per band; a later putSnr for the same band replaces the
         * earlier one.
         */
        @NonNull
        private final Map<SignalBand, SnrInfo> snrByBand;
        /**
         * Read-only view of the map passed to extras, or an empty map when extras was never
         * called.
         */
        @NonNull
        private final Map<String, Object> extras;

        private SatelliteState(@NonNull Builder builder) {
            this.key = builder.key;
            this.elevationDeg = builder.elevationDeg;
            this.azimuthDeg = builder.azimuthDeg;
            this.usedInFix = builder.usedInFix;
            this.lastSeenMillis = builder.lastSeenMillis;
            this.health = builder.health;
            // Copies the builder's EnumMap before wrapping it, so later putSnr calls on the same
            // builder do not change a SatelliteState that was already built. Iteration follows
            // SignalBand declaration order.
            this.snrByBand = Collections.unmodifiableMap(new EnumMap<>(builder.snrByBand));
            this.extras = Collections.unmodifiableMap(builder.extras);
        }

        @NonNull
        public SatelliteKey getKey() {
            return key;
        }

        public int getElevationDeg() {
            return elevationDeg;
        }

        public int getAzimuthDeg() {
            return azimuthDeg;
        }

        public boolean isUsedInFix() {
            return usedInFix;
        }

        public long getLastSeenMillis() {
            return lastSeenMillis;
        }

        @NonNull
        public SatelliteHealth getHealth() {
            return health;
        }

        @NonNull
        public Map<SignalBand, SnrInfo> getSnrByBand() {
            return snrByBand;
        }

        @NonNull
        public Map<String, Object> getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            // Leaves out health, last-seen time and extras.
            return "SatelliteState{" +
                    "key=" + key +
                    ", elevationDeg=" + elevationDeg +
                    ", azimuthDeg=" + azimuthDeg +
                    ", usedInFix=" + usedInFix +
                    ", snrByBand=" + snrByBand +
                    '}';
        }

        /**
         * build reads the current fields each time it is called, so one builder can produce
         * several states. Only key is required; elevation, azimuth and lastSeenMillis default to
         * zero, which looks the same as a real zero reading.
         */
        public static final class Builder {
            private SatelliteKey key;
            private int elevationDeg;
            private int azimuthDeg;
            private boolean usedInFix;
            private long lastSeenMillis;
            /**
             * Starting at UNKNOWN keeps health non-null even when the caller never sets it.
             */
            private SatelliteHealth health = SatelliteHealth.UNKNOWN;
            private final EnumMap<SignalBand, SnrInfo> snrByBand = new EnumMap<>(SignalBand.class);
            @NonNull
            private Map<String, Object> extras = Collections.emptyMap();

            public Builder key(@NonNull SatelliteKey key) {
                this.key = Objects.requireNonNull(key);
                return this;
            }

            public Builder elevationDeg(int elevationDeg) {
                this.elevationDeg = elevationDeg;
                return this;
            }

            public Builder azimuthDeg(int azimuthDeg) {
                this.azimuthDeg = azimuthDeg;
                return this;
            }

            public Builder usedInFix(boolean usedInFix) {
                this.usedInFix = usedInFix;
                return this;
            }

            public Builder lastSeenMillis(long lastSeenMillis) {
                this.lastSeenMillis = lastSeenMillis;
                return this;
            }

            public Builder health(@NonNull SatelliteHealth health) {
                this.health = Objects.requireNonNull(health);
                return this;
            }

            public Builder putSnr(@NonNull SignalBand band, @NonNull SnrInfo info) {
                // Both arguments are null-checked up front. Without the check a null info would be
                // stored silently, and a null band would fail only inside EnumMap.
                snrByBand.put(Objects.requireNonNull(band), Objects.requireNonNull(info));
                return this;
            }

            public Builder extras(@NonNull Map<String, Object> extras) {
                // Keeps a read-only view of the caller's map, not a copy; a null map throws
                // NullPointerException at this call.
                this.extras = Collections.unmodifiableMap(extras);
                return this;
            }

            public SatelliteState build() {
                // Checked here rather than in the constructor, so the failure names the missing
                // key instead of surfacing later as a null in a map key.
                if (key == null) {
                    throw new IllegalStateException("Satellite key must be set");
                }
                return new SatelliteState(this);
            }
        }
    }

    /** Satellite health summary. */
    public enum SatelliteHealth {
        UNKNOWN,
        NORMAL,
        WARNING,
        OUT_OF_SERVICE
    }

    /** Receiver position status data. */
    public static final class PositionStatus {
        private final double latitudeDeg;
        private final double longitudeDeg;
        private final double altitudeM;
        private final float speedKnots;
        private final float courseDeg;
        private final float headingDeg;
        private final float baselineLengthM;
        private final float hdop;
        private final float pdop;
        private final float vdop;
        private final float ageSeconds;
        private final int satellitesUsed;
        /**
         * Taken as given; -1 comes from the builder default and means no quality code was
         * supplied.
         */
        private final int qualityCode;

        private PositionStatus(@NonNull Builder builder) {
            this.latitudeDeg = builder.latitudeDeg;
            this.longitudeDeg = builder.longitudeDeg;
            this.altitudeM = builder.altitudeM;
            this.speedKnots = builder.speedKnots;
            this.courseDeg = builder.courseDeg;
            this.headingDeg = builder.headingDeg;
            this.baselineLengthM = builder.baselineLengthM;
            this.hdop = builder.hdop;
            this.pdop = builder.pdop;
            this.vdop = builder.vdop;
            this.ageSeconds = builder.ageSeconds;
            this.satellitesUsed = builder.satellitesUsed;
            this.qualityCode = builder.qualityCode;
        }

        public double getLatitudeDeg() {
            return latitudeDeg;
        }

        public double getLongitudeDeg() {
            return longitudeDeg;
        }

        public double getAltitudeM() {
            return altitudeM;
        }

        public float getSpeedKnots() {
            return speedKnots;
        }

        public float getCourseDeg() {
            return courseDeg;
        }

        public float getHeadingDeg() {
            return headingDeg;
        }

        public float getBaselineLengthM() {
            return baselineLengthM;
        }

        public float getHdop() {
            return hdop;
        }

        public float getPdop() {
            return pdop;
        }

        public float getVdop() {
            return vdop;
        }

        public float getAgeSeconds() {
            return ageSeconds;
        }

        public int getSatellitesUsed() {
            return satellitesUsed;
        }

        public int getQualityCode() {
            return qualityCode;
        }

        @Override
        public String toString() {
            // Leaves out heading, baseline length, PDOP, VDOP and age.
            return "PositionStatus{" +
                    "lat=" + latitudeDeg +
                    ", lon=" + longitudeDeg +
                    ", alt=" + altitudeM +
                    ", speed=" + speedKnots +
                    ", course=" + courseDeg +
                    ", hdop=" + hdop +
                    ", satellitesUsed=" + satellitesUsed +
                    ", qualityCode=" + qualityCode +
                    '}';
        }

        public static final class Builder {
            /**
             * Unset values stay NaN, so readers should test with Double.isNaN or Float.isNaN
             * rather than compare with zero. The two int fields have no NaN, so 0 satellites and
             * quality -1 serve as their unset markers.
             */
            private double latitudeDeg = Double.NaN;
            private double longitudeDeg = Double.NaN;
            private double altitudeM = Double.NaN;
            private float speedKnots = Float.NaN;
            private float courseDeg = Float.NaN;
            private float headingDeg = Float.NaN;
            private float baselineLengthM = Float.NaN;
            private float hdop = Float.NaN;
            private float pdop = Float.NaN;
            private float vdop = Float.NaN;
            private float ageSeconds = Float.NaN;
            private int satellitesUsed = 0;
            /**
             * -1 marks that no quality code was set, which sets it apart from a code of 0 passed
             * in by a caller.
             */
            private int qualityCode = -1;

            public Builder latitudeDeg(double value) {
                this.latitudeDeg = value;
                return this;
            }

            public Builder longitudeDeg(double value) {
                this.longitudeDeg = value;
                return this;
            }

            public Builder altitudeM(double value) {
                this.altitudeM = value;
                return this;
            }

            public Builder speedKnots(float value) {
                this.speedKnots = value;
                return this;
            }

            public Builder courseDeg(float value) {
                this.courseDeg = value;
                return this;
            }

            public Builder headingDeg(float value) {
                this.headingDeg = value;
                return this;
            }

            public Builder baselineLengthM(float value) {
                this.baselineLengthM = value;
                return this;
            }

            public Builder hdop(float value) {
                this.hdop = value;
                return this;
            }

            public Builder pdop(float value) {
                this.pdop = value;
                return this;
            }

            public Builder vdop(float value) {
                this.vdop = value;
                return this;
            }

            public Builder ageSeconds(float value) {
                this.ageSeconds = value;
                return this;
            }

            public Builder satellitesUsed(int value) {
                this.satellitesUsed = value;
                return this;
            }

            public Builder qualityCode(int value) {
                this.qualityCode = value;
                return this;
            }

            public PositionStatus build() {
                // No validation: any mix of set fields and NaN fields builds successfully.
                return new PositionStatus(this);
            }
        }
    }

    /** PALY/SBLS sentence data. */
    public static final class PalySblsStatus {
        /**
         * These floats default to 0 in the builder, unlike the NaN defaults in PositionStatus, so
         * an unset heading and a true 0 degrees look the same.
         */
        private final float headingDeg;
        private final float rollDeg;
        private final float pitchDeg;
        private final float baselineLengthM;
        /**
         * The three status strings are kept as received text, with no parsing, and may be null.
         */
        private final String modeIndicator;
        private final String antennaStatus;
        private final String lnaStatus;
        /**
         * Read-only view of the map given to rawFields, empty by default.
         */
        @NonNull
        private final Map<String, String> rawFields;

        private PalySblsStatus(@NonNull Builder builder) {
            this.headingDeg = builder.headingDeg;
            this.rollDeg = builder.rollDeg;
            this.pitchDeg = builder.pitchDeg;
            this.baselineLengthM = builder.baselineLengthM;
            this.modeIndicator = builder.modeIndicator;
            this.antennaStatus = builder.antennaStatus;
            this.lnaStatus = builder.lnaStatus;
            this.rawFields = Collections.unmodifiableMap(builder.rawFields);
        }

        public float getHeadingDeg() {
            return headingDeg;
        }

        public float getRollDeg() {
            return rollDeg;
        }

        public float getPitchDeg() {
            return pitchDeg;
        }

        public float getBaselineLengthM() {
            return baselineLengthM;
        }

        @Nullable
        public String getModeIndicator() {
            return modeIndicator;
        }

        @Nullable
        public String getAntennaStatus() {
            return antennaStatus;
        }

        @Nullable
        public String getLnaStatus() {
            return lnaStatus;
        }

        @NonNull
        public Map<String, String> getRawFields() {
            return rawFields;
        }

        public static final class Builder {
            private float headingDeg;
            private float rollDeg;
            private float pitchDeg;
            private float baselineLengthM;
            private String modeIndicator;
            private String antennaStatus;
            private String lnaStatus;
            /**
             * Starts as an empty immutable map so getRawFields never returns null, even when
             * rawFields is never called.
             */
            @NonNull
            private Map<String, String> rawFields = Collections.emptyMap();

            public Builder headingDeg(float value) {
                this.headingDeg = value;
                return this;
            }

            public Builder rollDeg(float value) {
                this.rollDeg = value;
                return this;
            }

            public Builder pitchDeg(float value) {
                this.pitchDeg = value;
                return this;
            }

            public Builder baselineLengthM(float value) {
                this.baselineLengthM = value;
                return this;
            }

            public Builder modeIndicator(@Nullable String value) {
                this.modeIndicator = value;
                return this;
            }

            public Builder antennaStatus(@Nullable String value) {
                this.antennaStatus = value;
                return this;
            }

            public Builder lnaStatus(@Nullable String value) {
                this.lnaStatus = value;
                return this;
            }

            public Builder rawFields(@NonNull Map<String, String> value) {
                // Wraps without copying; passing null throws NullPointerException here rather than
                // at build.
                this.rawFields = Collections.unmodifiableMap(value);
                return this;
            }

            public PalySblsStatus build() {
                // No field is required, so an empty builder yields zero angles and baseline, null
                // strings and an empty raw map.
                return new PalySblsStatus(this);
            }
        }
    }

    /** Accuracy related metrics. */
    public static final class AccuracyStatus {
        /**
         * Every metric defaults to 0 when not set, so zero can mean either a perfect value or one
         * that was never reported.
         */
        private final float latErrorM;
        private final float lonErrorM;
        private final float altErrorM;
        private final float rmsMajor;
        private final float rmsMinor;
        private final float orientationDeg;

        private AccuracyStatus(@NonNull Builder builder) {
            this.latErrorM = builder.latErrorM;
            this.lonErrorM = builder.lonErrorM;
            this.altErrorM = builder.altErrorM;
            this.rmsMajor = builder.rmsMajor;
            this.rmsMinor = builder.rmsMinor;
            this.orientationDeg = builder.orientationDeg;
        }

        public float getLatErrorM() {
            return latErrorM;
        }

        public float getLonErrorM() {
            return lonErrorM;
        }

        public float getAltErrorM() {
            return altErrorM;
        }

        public float getRmsMajor() {
            return rmsMajor;
        }

        public float getRmsMinor() {
            return rmsMinor;
        }

        public float getOrientationDeg() {
            return orientationDeg;
        }

        @Override
        public String toString() {
            return "AccuracyStatus{" +
                    "latErrorM=" + latErrorM +
                    ", lonErrorM=" + lonErrorM +
                    ", altErrorM=" + altErrorM +
                    ", rmsMajor=" + rmsMajor +
                    ", rmsMinor=" + rmsMinor +
                    ", orientationDeg=" + orientationDeg +
                    '}';
        }

        public static final class Builder {
            private float latErrorM;
            private float lonErrorM;
            private float altErrorM;
            private float rmsMajor;
            private float rmsMinor;
            private float orientationDeg;

            public Builder latErrorM(float value) {
                this.latErrorM = value;
                return this;
            }

            public Builder lonErrorM(float value) {
                this.lonErrorM = value;
                return this;
            }

            public Builder altErrorM(float value) {
                this.altErrorM = value;
                return this;
            }

            public Builder rmsMajor(float value) {
                this.rmsMajor = value;
                return this;
            }

            public Builder rmsMinor(float value) {
                this.rmsMinor = value;
                return this;
            }

            public Builder orientationDeg(float value) {
                this.orientationDeg = value;
                return this;
            }

            public AccuracyStatus build() {
                // No validation or cross-checks between the error, RMS and orientation fields.
                return new AccuracyStatus(this);
            }
        }
    }

    /** Builder for GnssEpochState. */
    public static final class Builder {
        /**
         * Defaults to 0, which build rejects, so epochMillis must be called with a positive value
         * before build.
         */
        private long epochMillis;
        /**
         * May stay null; the built state turns null into an empty string.
         */
        private String epochUtcIso;
        private PositionStatus position;
        private AccuracyStatus accuracy;
        @NonNull
        private Map<SatelliteKey, SatelliteState> satellites = Collections.emptyMap();
        private PalySblsStatus palySblsStatus;
        @NonNull
        private List<String> rawMessages = Collections.emptyList();

        public Builder epochMillis(long value) {
            this.epochMillis = value;
            return this;
        }

        public Builder epochUtcIso(@Nullable String value) {
            this.epochUtcIso = value;
            return this;
        }

        public Builder position(@Nullable PositionStatus value) {
            this.position = value;
            return this;
        }

        public Builder accuracy(@Nullable AccuracyStatus value) {
            this.accuracy = value;
            return this;
        }

        public Builder satellites(@NonNull Map<SatelliteKey, SatelliteState> value) {
            // A null map throws NullPointerException here, because Collections.unmodifiableMap
            // does not accept null.
            this.satellites = Collections.unmodifiableMap(value);
            return this;
        }

        public Builder palySblsStatus(@Nullable PalySblsStatus value) {
            this.palySblsStatus = value;
            return this;
        }

        public Builder rawMessages(@NonNull List<String> value) {
            // As with satellites, a null list fails here with NullPointerException instead of at
            // build.
            this.rawMessages = Collections.unmodifiableList(value);
            return this;
        }

        public GnssEpochState build() {
            // Rejects the unset default of 0 as well as negative times: epochMillis(-1) throws
            // IllegalStateException. Every other field may be left unset.
            if (epochMillis <= 0) {
                throw new IllegalStateException("epochMillis must be > 0");
            }
            return new GnssEpochState(this);
        }
    }
}
