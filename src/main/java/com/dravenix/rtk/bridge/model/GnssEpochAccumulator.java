/*
 * Groups parsed NMEA sentences into per-epoch snapshots of position, accuracy, satellites,
 * PALYSBLS baseline data and raw lines. Each feed method merges its sentence into one mutable
 * pending state. A GGA sentence closes the current epoch: the pending state is turned into an
 * immutable GnssEpochState, stored as the latest snapshot and in a bounded history, and replaced
 * by a fresh pending state. Only satellite elevation, azimuth, health and per-band SNR carry over
 * into that fresh state. All public methods are synchronized, so feeds, flushes and reads from
 * different threads see a consistent pending state.
 */
package com.dravenix.rtk.bridge.model;

import android.os.Build;

import com.dravenix.rtk.bridge.GNSSData;
import com.dravenix.rtk.bridge.utils.AlsSignalTable;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * Accumulates NMEA sentences within a time window and produces a complete {@link GnssEpochState}.
 * <p>
 * Incoming data is merged into an internal pending state until
 * {@link #onGga(GNSSData.GgaData, String)} signals a new epoch or {@link #flush()} is invoked.
 */
public final class GnssEpochAccumulator {

    /**
     * Number of finalized snapshots kept when the no-argument constructor is used.
     */
    private static final int DEFAULT_HISTORY = 16;

    /**
     * Finalized snapshots, oldest first; finalizeCurrent trims it from the front so it never
     * exceeds historyCapacity.
     */
    private final Deque<GnssEpochState> history;
    private final int historyCapacity;
    private GnssEpochState latestSnapshot;
    /**
     * Epoch being filled by the feed methods; it is replaced, never cleared in place, when an
     * epoch closes.
     */
    private PendingState current;
    /**
     * SimpleDateFormat is not thread-safe; it is only reached through buildSnapshot, which runs
     * inside synchronized methods.
     */
    private final SimpleDateFormat iso8601;

    public GnssEpochAccumulator(int historyCapacity) {
        this.history = new ArrayDeque<>();
        // Clamped so that a capacity of 0 or a negative value still keeps one snapshot.
        this.historyCapacity = Math.max(1, historyCapacity);
        this.current = new PendingState();
        this.iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        this.iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public GnssEpochAccumulator() {
        this(DEFAULT_HISTORY);
    }

    /**
     * Resets the internal state, dropping all pending information.
     */
    public synchronized void reset() {
        // Unlike flush, this starts from an empty state, so satellites seen earlier are also
        // forgotten.
        current = new PendingState();
        history.clear();
        latestSnapshot = null;
    }

    /**
     * Feeds a GGA sentence. Any previously pending data are flushed into a
     * {@link GnssEpochState} instance which is returned here.
     *
     * @param gga        parsed GGA payload
     * @param rawSentence original sentence for debugging (nullable)
     * @return non-null {@link GnssEpochState} when a previous epoch is finalized
     */
    public synchronized GnssEpochState onGga(GNSSData.GgaData gga, String rawSentence) {
        Objects.requireNonNull(gga, "GGA data");
        // finalizeCurrent does not replace current, so this reference is the state just finalized;
        // its satellites seed the next epoch.
        PendingState previous = current;
        // Returns null when nothing counts as data (no GGA, RMC, GST or satellites), in which case
        // the pending state is dropped without a snapshot.
        GnssEpochState previousSnapshot = finalizeCurrentIfReady();

        // The GGA is applied to the new state, not the finalized one, so it opens the epoch that
        // the following RMC, GSA, GST and GSV sentences join until the next GGA.
        current = new PendingState(previous);
        current.applyGga(gga);
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
        return previousSnapshot;
    }

    /**
     * Feeds an RMC sentence. RMC data is merged into the pending epoch without
     * starting a new one.
     */
    public synchronized GnssEpochState onRmc(GNSSData.RmcData rmc, String rawSentence) {
        // Always returns null; only onGga and flush ever produce a snapshot.
        Objects.requireNonNull(rmc, "RMC data");
        // RMC 通常随 GGA 同步，不额外区分新历元。
        current.applyRmc(rmc);
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
        return null;
    }

    /**
     * Feeds a GSA sentence into the pending state.
     */
    public synchronized GnssEpochState onGsa(GNSSData.GsaData gsa, String rawSentence) {
        Objects.requireNonNull(gsa, "GSA data");
        // GSA marks satellites as used in the fix and supplies DOP values for the position status.
        current.applyGsa(gsa);
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
        return null;
    }

    /**
     * Feeds a GST sentence into the pending state.
     */
    public synchronized GnssEpochState onGst(GNSSData.GstData gst, String rawSentence) {
        Objects.requireNonNull(gst, "GST data");
        current.applyGst(gst);
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
        return null;
    }

    /**
     * Feeds a $PALYSBLS sentence into the pending state.
     */
    public synchronized GnssEpochState onPalySbls(GNSSData.PalySblsData data, String rawSentence) {
        Objects.requireNonNull(data, "PALYSBLS data");
        current.applyPalySbls(data);
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
        return null;
    }

    /**
     * Feeds a GSV sentence.
     *
     * @param gsv parsed GSV data
     * @param lastSentenceOfGroup indicates the GSV sentence is the final in its series
     */
    public synchronized GnssEpochState onGsv(GNSSData.GsvData gsv, boolean lastSentenceOfGroup,
                                             String rawSentence) {
        Objects.requireNonNull(gsv, "GSV data");
        // Passing true for the last sentence prunes satellites of that system that the group did
        // not list.
        current.applyGsv(gsv, lastSentenceOfGroup);
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
        return null;
    }

    /**
     * Adds a raw NMEA sentence to the pending epoch without parsing structured data.
     */
    public synchronized void addRawMessage(String rawSentence) {
        if (rawSentence != null) {
            current.addRaw(rawSentence);
        }
    }

    /**
     * Forces finalization of the pending epoch. Returns {@code null} when no data is pending.
     */
    public synchronized GnssEpochState flush() {
        // Same carry-over as onGga: the next pending state keeps satellite geometry and SNR, so
        // after any satellite has been seen, later flushes keep producing snapshots even without
        // new sentences.
        PendingState previous = current;
        GnssEpochState snapshot = finalizeCurrent();
        current = new PendingState(previous);
        return snapshot;
    }

    public synchronized GnssEpochState getLatestSnapshot() {
        return latestSnapshot;
    }

    public synchronized List<GnssEpochState> getHistory() {
        // A copy, oldest snapshot first, so callers cannot alter the stored history.
        return new ArrayList<>(history);
    }

    private GnssEpochState finalizeCurrentIfReady() {
        if (!current.hasData()) {
            return null;
        }
        return finalizeCurrent();
    }

    private GnssEpochState finalizeCurrent() {
        // Only GGA, RMC, GST or satellite entries count; pending PALYSBLS values, GSA fields
        // without parsed PRNs, or raw lines alone do not finalize an epoch.
        if (!current.hasData()) {
            return null;
        }
        GnssEpochState state = buildSnapshot(current);
        latestSnapshot = state;
        history.addLast(state);
        // With capacity 16, adding the 17th snapshot evicts the first one.
        while (history.size() > historyCapacity) {
            history.removeFirst();
        }
        return state;
    }

    /**
     * Maps a receiver satellite number to a per-system index: non-positive numbers pass through,
     * QZSS uses its own mapping, and systems whose minimum id is 1 or less are unchanged.
     * Otherwise the number is shifted so the minimum becomes 1; if getMinSvid returned 65, raw 70
     * would become 70 - 65 + 1 = 6.
     */
    private static int normalizeSvid(GNSSData.GNSSSystem system, int rawSvid) {
        if (rawSvid <= 0) {
            return rawSvid;
        }
        if (system == GNSSData.GNSSSystem.QZSS || system == GNSSData.GNSSSystem.QZSS1) {
            return GNSSData.normalizeQzssId(rawSvid);
        }
        int min = system.getMinSvid();
        if (min <= 1) {
            return rawSvid;
        }
        return rawSvid - min + 1;
    }

    /**
     * Turns a system-specific signal id into a frequency band via the frequency index from
     * AlsSignalTable. Several indices can share a band (Galileo 1, 2 and 4 all give E5; BeiDou 1,
     * 2 and 4 all give B2), so their SNR values overwrite each other in the per-band map. Indices
     * outside each listed case give UNKNOWN.
     */
    private static GnssEpochState.SignalBand mapSignalBand(GNSSData.GNSSSystem system, int signalId) {
        int freqIndex = AlsSignalTable.freqIndex(system, signalId);
        if (system == null) {
            return GnssEpochState.SignalBand.UNKNOWN;
        }
        switch (system) {
            case GPS:
            case SBAS:
                switch (freqIndex) {
                    case 0: return GnssEpochState.SignalBand.L1;
                    case 1: return GnssEpochState.SignalBand.L2;
                    case 2: return GnssEpochState.SignalBand.L5;
                    default: return GnssEpochState.SignalBand.UNKNOWN;
                }
            case GALILEO:
                switch (freqIndex) {
                    case 0: return GnssEpochState.SignalBand.E1;
                    case 1:
                    case 2: return GnssEpochState.SignalBand.E5;
                    case 3: return GnssEpochState.SignalBand.E6;
                    case 4: return GnssEpochState.SignalBand.E5;
                    default: return GnssEpochState.SignalBand.UNKNOWN;
                }
            case BEIDOU:
            case BDS:
                switch (freqIndex) {
                    case 0: return GnssEpochState.SignalBand.B1;
                    case 1:
                    case 2: return GnssEpochState.SignalBand.B2;
                    case 3: return GnssEpochState.SignalBand.B3;
                    case 4: return GnssEpochState.SignalBand.B2;
                    default: return GnssEpochState.SignalBand.UNKNOWN;
                }
            case GLONASS:
                switch (freqIndex) {
                    case 0: return GnssEpochState.SignalBand.G1;
                    case 1: return GnssEpochState.SignalBand.G2;
                    default: return GnssEpochState.SignalBand.UNKNOWN;
                }
            case QZSS:
            case QZSS1:
                switch (freqIndex) {
                    case 0: return GnssEpochState.SignalBand.L1;
                    case 1: return GnssEpochState.SignalBand.L2;
                    case 2: return GnssEpochState.SignalBand.L5;
                    case 3: return GnssEpochState.SignalBand.L6;
                    default: return GnssEpochState.SignalBand.UNKNOWN;
                }
            case IRNSS:
                // IRNSS has a band only for frequency index 0.
                return freqIndex == 0 ? GnssEpochState.SignalBand.L5 : GnssEpochState.SignalBand.UNKNOWN;
            default:
                return GnssEpochState.SignalBand.UNKNOWN;
        }
    }

    /**
     * Reads the two-letter talker after the dollar sign, e.g. "$GNGSV,..." gives "GN"; a null,
     * too-short or non-NMEA string falls back to "GP".
     */
    private static String talkerFromSentence(String raw) {
        if (raw == null || raw.length() < 3 || raw.charAt(0) != '$') {
            return "GP";
        }
        return raw.substring(1, 3);
    }

    /**
     * Returns a snapshot of the pending epoch without finalizing it, or the latest
     * finalized snapshot when nothing is pending.
     */
    public synchronized GnssEpochState getCurrentSnapshot() {
        // Building a preview calls resolveEpochMillis, which pins the pending epoch time (to the
        // wall clock if no timestamp has arrived yet) until a GGA or RMC time replaces it.
        if (current.hasData()) {
            return buildSnapshot(current);
        }
        return latestSnapshot;
    }

    private GnssEpochState buildSnapshot(PendingState state) {
        // Resolved once and reused for the ISO string and every satellite's lastSeenMillis, so all
        // parts of a snapshot share one timestamp.
        long epochMillis = state.resolveEpochMillis();
        String utcIso = iso8601.format(new Date(epochMillis));
        return new GnssEpochState.Builder()
                .epochMillis(epochMillis)
                .epochUtcIso(utcIso)
                .position(state.buildPositionStatus())
                .accuracy(state.buildAccuracyStatus())
                .satellites(state.buildSatelliteStates(epochMillis))
                .palySblsStatus(state.buildPalyStatus())
                .rawMessages(state.buildRawMessages())
                .build();
    }

    /**
     * Mutable collector for one epoch; latest GGA, RMC, GSA and GST replace earlier ones, while
     * satellites and raw lines accumulate.
     */
    private static final class PendingState {
        private long epochMillis;
        /**
         * Set when epochMillis came from RMC, so that a later GGA cannot replace it.
         */
        private boolean epochFromRmc;
        private GNSSData.GgaData gga;
        private GNSSData.RmcData rmc;
        private GNSSData.GsaData gsa;
        private GNSSData.GstData gst;
        private final Map<GnssEpochState.SatelliteKey, MutableSatellite> satellites =
                new HashMap<>();
        /**
         * Per system, the satellite keys listed so far in the current GSV group, used to prune
         * satellites the group no longer reports.
         */
        private final EnumMap<GNSSData.GNSSSystem, Set<GnssEpochState.SatelliteKey>> systemObservations =
                new EnumMap<>(GNSSData.GNSSSystem.class);
        private final List<String> rawMessages = new ArrayList<>();
        /**
         * Created lazily on the first valid PALYSBLS; null means no baseline data for this epoch.
         */
        private GnssEpochState.PalySblsStatus.Builder palyBuilder;

        private PendingState() {
        }

        private PendingState(PendingState carryOver) {
            if (carryOver == null) {
                return;
            }
            // Copies each satellite into a new MutableSatellite rather than sharing it, so updates
            // in the new epoch do not change the snapshot source of the old one.
            for (Map.Entry<GnssEpochState.SatelliteKey, MutableSatellite> entry : carryOver.satellites.entrySet()) {
                MutableSatellite source = entry.getValue();
                if (source == null) {
                    continue;
                }
                MutableSatellite copy = new MutableSatellite(entry.getKey());
                copy.elevationDeg = source.elevationDeg;
                copy.azimuthDeg = source.azimuthDeg;
                // usedInFix is cleared; the next GSA marks used satellites again
                copy.usedInFix = false;
                copy.health = source.health;
                copy.snrPerBand.putAll(source.snrPerBand);
                satellites.put(entry.getKey(), copy);
            }
        }

        void applyGga(GNSSData.GgaData g) {
            this.gga = g;
            updateEpochMillis(g.getLastUpdateTime(), false);
        }

        void applyRmc(GNSSData.RmcData r) {
            this.rmc = r;
            updateEpochMillis(r.getLastUpdateTime(), true);
        }

        void applyGsa(GNSSData.GsaData g) {
            if (!g.isValid()) {
                return;
            }
            this.gsa = g;
            GNSSData.GNSSSystem system = g.getSystem();
            // Falls back to the talker of the original sentence when the parsed system is missing
            // or UNKNOWN.
            if (system == null || system == GNSSData.GNSSSystem.UNKNOWN) {
                system = GNSSData.GNSSSystem.fromTalker(talkerFromSentence(g.originNmea()));
            }
            for (String prn : g.getSatellites()) {
                try {
                    int svid = Integer.parseInt(prn.trim());
                    int normalizedSvid = normalizeSvid(system, svid);
                    GnssEpochState.SatelliteKey key = new GnssEpochState.SatelliteKey(system, normalizedSvid);
                    // A PRN not yet seen in GSV still gets an entry, with zero elevation and
                    // azimuth and no SNR.
                    MutableSatellite satellite = satellites.computeIfAbsent(key, MutableSatellite::new);
                    satellite.usedInFix = true;
                } catch (NumberFormatException ignored) {
                    // Skip invalid PRN identifiers in GSA list.
                }
            }
        }

        void applyGst(GNSSData.GstData g) {
            this.gst = g;
        }

        void applyPalySbls(GNSSData.PalySblsData data) {
            if (!data.isValid()) {
                return;
            }
            // Each valid sentence overwrites heading, pitch and baseline length on the same
            // builder; a NUL mode indicator keeps the previously stored one.
            if (palyBuilder == null) {
                palyBuilder = new GnssEpochState.PalySblsStatus.Builder();
            }
            palyBuilder.headingDeg((float) data.getBaseline_Yaw());
            palyBuilder.pitchDeg((float) data.getBaseline_Pitch());
            palyBuilder.baselineLengthM((float) data.getBaseline_Length());
            char indicator = data.getModeIndicator();
            if (indicator != '\0') {
                palyBuilder.modeIndicator(String.valueOf(indicator));
            }
            palyBuilder.rawFields(java.util.Collections.emptyMap());
        }

        void applyGsv(GNSSData.GsvData g, boolean lastSentenceOfGroup) {
            List<GNSSData.GsvData.SatelliteInfo> sats = g.getSatellites();
            // An empty GSV that ends a group means the system currently has no satellites in view,
            // so all of its entries are removed.
            if (sats == null || sats.isEmpty()) {
                GNSSData.GNSSSystem emptySystem = g.getSystem();
                if (lastSentenceOfGroup && emptySystem != null) {
                    removeStaleSatellites(emptySystem, Collections.emptySet());
                }
                return;
            }
            String talker = talkerFromSentence(g.originNmea());
            // May pin the epoch time to the wall clock if no GGA or RMC timestamp is known yet; a
            // later positive timestamp still replaces it.
            long observationTime = resolveEpochMillis();

            // The group's system is taken from the first satellite, then the sentence, then the
            // talker, in that order of preference.
            GNSSData.GNSSSystem system = sats.get(0).getSystem();
            if (system == null || system == GNSSData.GNSSSystem.UNKNOWN) {
                system = g.getSystem();
            }
            if (system == null || system == GNSSData.GNSSSystem.UNKNOWN) {
                system = GNSSData.GNSSSystem.fromTalker(talker);
            }

            Set<GnssEpochState.SatelliteKey> observedKeys = null;
            if (system != null && system != GNSSData.GNSSSystem.UNKNOWN) {
                observedKeys = systemObservations.computeIfAbsent(system, key -> new HashSet<>());
                // A group's first sentence restarts the observed set, so keys from an earlier
                // group of the same system do not protect stale satellites.
                if (g.isFirstGSV()) {
                    observedKeys.clear();
                }
            }

            for (GNSSData.GsvData.SatelliteInfo info : sats) {
                GNSSData.GNSSSystem infoSystem = info.getSystem();
                if (infoSystem == null) {
                    continue;
                }
                int normalizedSvid = normalizeSvid(infoSystem, info.getSatelliteId());
                GnssEpochState.SatelliteKey key = new GnssEpochState.SatelliteKey(infoSystem, normalizedSvid);
                MutableSatellite satellite = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    satellite = satellites.computeIfAbsent(key, MutableSatellite::new);
                }
                satellite.updateFrom(info, observationTime, talker);
                if (observedKeys != null) {
                    // Keys are collected across all sentences of the group; pruning waits for the
                    // last one so satellites listed in earlier sentences survive.
                    observedKeys.add(key);
                }
            }

            // Example: the previous epoch held 12 GPS satellites and a three-sentence GPS group
            // lists 10; after the last sentence the 2 unlisted ones are removed.
            if (lastSentenceOfGroup) {
                if (system != null && system != GNSSData.GNSSSystem.UNKNOWN) {
                    Set<GnssEpochState.SatelliteKey> keep = observedKeys == null
                            ? Collections.emptySet()
                            : observedKeys;
                    removeStaleSatellites(system, keep);
                }
            }
        }

        private void removeStaleSatellites(GNSSData.GNSSSystem system,
                                           Set<GnssEpochState.SatelliteKey> keep) {
            Iterator<Map.Entry<GnssEpochState.SatelliteKey, MutableSatellite>> it =
                    satellites.entrySet().iterator();
            // Removal goes through the iterator so the map can shrink while it is being walked.
            while (it.hasNext()) {
                Map.Entry<GnssEpochState.SatelliteKey, MutableSatellite> entry = it.next();
                GnssEpochState.SatelliteKey key = entry.getKey();
                // Only entries of the group's system are touched; other constellations keep their
                // satellites.
                if (key.getSystem() != system) {
                    continue;
                }
                if (!keep.contains(key)) {
                    it.remove();
                }
            }
        }

        void addRaw(String sentence) {
            rawMessages.add(sentence);
        }

        boolean hasData() {
            return gga != null || rmc != null || gst != null || !satellites.isEmpty();
        }

        long resolveEpochMillis() {
            // A positive time from GGA or RMC wins; otherwise the GGA time, then the current
            // wall-clock time, is used and cached so repeated calls agree.
            if (epochMillis > 0) {
                return epochMillis;
            }
            long fallback = 0L;
            if (gga != null) {
                fallback = gga.getLastUpdateTime();
            }
            if (fallback <= 0) {
                fallback = System.currentTimeMillis();
            }
            epochMillis = fallback;
            return epochMillis;
        }

        GnssEpochState.PositionStatus buildPositionStatus() {
            // NaN and -1 mark values no source supplied; such fields are left off the builder
            // below.
            double lat = Double.NaN;
            double lon = Double.NaN;
            double altitude = Double.NaN;
            float speedKnots = Float.NaN;
            float courseDeg = Float.NaN;
            float headingDeg = Float.NaN;
            float baselineLengthM = Float.NaN;
            float hdop = Float.NaN;
            float pdop = Float.NaN;
            float vdop = Float.NaN;
            float ageSeconds = Float.NaN;
            int satellitesUsed = 0;
            int qualityCode = -1;
            boolean hasValue = false;

            if (gga != null && gga.isValid()) {
                lat = gga.getLatitude();
                lon = gga.getLongitude();
                altitude = gga.getAltitude();
                hdop = (float) gga.getHdop();
                ageSeconds = gga.getAge();
                qualityCode = gga.getQuality();
                // Negative satellite counts from GGA are treated as 0.
                satellitesUsed = Math.max(0, gga.getNumSatellites());
                hasValue = true;
            }

            if (rmc != null && rmc.isValid()) {
                speedKnots = (float) rmc.getSpeed();
                courseDeg = (float) rmc.getCourse();
                hasValue = true;
            }

            if (gsa != null && gsa.isValid()) {
                double gsaPdop = gsa.getPdop();
                double gsaHdop = gsa.getHdop();
                double gsaVdop = gsa.getVdop();
                // GSA DOPs replace GGA values only when positive; with GGA HDOP 1.2 and GSA HDOP
                // 0.9 the status reports 0.9, while a GSA HDOP of 0 keeps 1.2.
                if (gsaPdop > 0) {
                    pdop = (float) gsaPdop;
                }
                if (gsaHdop > 0) {
                    hdop = (float) gsaHdop;
                }
                if (gsaVdop > 0) {
                    vdop = (float) gsaVdop;
                }
                // The length of the GSA PRN list is used only when GGA gave no positive satellite
                // count.
                if (satellitesUsed <= 0) {
                    satellitesUsed = gsa.getSatellites().size();
                }
                hasValue = true;
            }

            if (palyBuilder != null) {
                GnssEpochState.PalySblsStatus palyStatus = palyBuilder.build();
                headingDeg = palyStatus.getHeadingDeg();
                baselineLengthM = palyStatus.getBaselineLengthM();
                hasValue = true;
            }

            // Null unless at least one of valid GGA, valid RMC, valid GSA or PALYSBLS data
            // contributed.
            if (!hasValue) {
                return null;
            }

            GnssEpochState.PositionStatus.Builder builder = new GnssEpochState.PositionStatus.Builder();
            if (!Double.isNaN(lat)) {
                builder.latitudeDeg(lat);
            }
            if (!Double.isNaN(lon)) {
                builder.longitudeDeg(lon);
            }
            if (!Double.isNaN(altitude)) {
                builder.altitudeM(altitude);
            }
            if (!Float.isNaN(speedKnots)) {
                builder.speedKnots(speedKnots);
            }
            if (!Float.isNaN(courseDeg)) {
                builder.courseDeg(courseDeg);
            }
            if (!Float.isNaN(headingDeg)) {
                builder.headingDeg(headingDeg);
            }
            if (!Float.isNaN(baselineLengthM)) {
                builder.baselineLengthM(baselineLengthM);
            }
            if (!Float.isNaN(hdop)) {
                builder.hdop(hdop);
            }
            if (!Float.isNaN(pdop)) {
                builder.pdop(pdop);
            }
            if (!Float.isNaN(vdop)) {
                builder.vdop(vdop);
            }
            if (!Float.isNaN(ageSeconds)) {
                builder.ageSeconds(ageSeconds);
            }
            builder.satellitesUsed(Math.max(0, satellitesUsed));
            if (qualityCode >= 0) {
                builder.qualityCode(qualityCode);
            }
            return builder.build();
        }

        GnssEpochState.AccuracyStatus buildAccuracyStatus() {
            // Accuracy comes only from a valid GST in this epoch; GST is not carried over.
            if (gst == null || !gst.isValid()) {
                return null;
            }
            return new GnssEpochState.AccuracyStatus.Builder()
                    .latErrorM((float) gst.getLatitudeError())
                    .lonErrorM((float) gst.getLongitudeError())
                    .altErrorM((float) gst.getAltitudeError())
                    .rmsMajor((float) gst.getMajorError())
                    .rmsMinor((float) gst.getMinorError())
                    .orientationDeg((float) gst.getOrientation())
                    .build();
        }

        Map<GnssEpochState.SatelliteKey, GnssEpochState.SatelliteState> buildSatelliteStates(
                long explicitEpochMillis) {
            Map<GnssEpochState.SatelliteKey, GnssEpochState.SatelliteState> map = new HashMap<>();
            for (Map.Entry<GnssEpochState.SatelliteKey, MutableSatellite> entry : satellites.entrySet()) {
                MutableSatellite ms = entry.getValue();
                GnssEpochState.SatelliteState.Builder satBuilder =
                        new GnssEpochState.SatelliteState.Builder()
                                .key(entry.getKey())
                                .elevationDeg(ms.elevationDeg)
                                .azimuthDeg(ms.azimuthDeg)
                                .usedInFix(ms.usedInFix)
                                .lastSeenMillis(explicitEpochMillis)
                                .health(ms.health);
                for (Map.Entry<GnssEpochState.SignalBand, GnssEpochState.SnrInfo> snr : ms.snrPerBand.entrySet()) {
                    satBuilder.putSnr(snr.getKey(), snr.getValue());
                }
                map.put(entry.getKey(), satBuilder.build());
            }
            return map;
        }

        GnssEpochState.PalySblsStatus buildPalyStatus() {
            return palyBuilder == null ? null : palyBuilder.build();
        }

        List<String> buildRawMessages() {
            // A copy, so later addRaw calls on this pending state do not change a built snapshot.
            return new ArrayList<>(rawMessages);
        }

        // An RMC timestamp is only replaced by another RMC timestamp.
        private void updateEpochMillis(long candidate, boolean fromRmc) {
            if (candidate <= 0) {
                return;
            }
            if (!epochFromRmc || fromRmc) {
                epochMillis = candidate;
                epochFromRmc = fromRmc;
            }
        }
    }

    /**
     * Per-satellite working values, rebuilt by GSV and copied into each new epoch by the
     * PendingState carry-over constructor.
     */
    private static final class MutableSatellite {
        final GnssEpochState.SatelliteKey key;
        /**
         * Latest positive SNR for each band, tagged with the observation time and the talker that
         * reported it.
         */
        final EnumMap<GnssEpochState.SignalBand, GnssEpochState.SnrInfo> snrPerBand = new EnumMap<>(GnssEpochState.SignalBand.class);
        int elevationDeg;
        int azimuthDeg;
        GnssEpochState.SatelliteHealth health = GnssEpochState.SatelliteHealth.UNKNOWN;
        boolean usedInFix;

        MutableSatellite(GnssEpochState.SatelliteKey key) {
            this.key = key;
        }

        /**
         * Elevation and azimuth are always overwritten, but a band whose new SNR is zero or
         * negative keeps its previous value, which may date from an earlier epoch.
         */
        void updateFrom(GNSSData.GsvData.SatelliteInfo info, long epochMillis, String talker) {
            this.elevationDeg = info.getElevation();
            this.azimuthDeg = info.getAzimuth();
            List<GNSSData.GsvData.SatelliteInfo.SnrEntry> entries = info.getSnrEntries();
            for (GNSSData.GsvData.SatelliteInfo.SnrEntry entry : entries) {
                GnssEpochState.SignalBand band = mapSignalBand(info.getSystem(), entry.getSignalId());
                float snr = entry.getSnr();
                if (snr <= 0) {
                    continue;
                }
                snrPerBand.put(band, new GnssEpochState.SnrInfo(snr, epochMillis, talker));
            }
        }
    }
}
