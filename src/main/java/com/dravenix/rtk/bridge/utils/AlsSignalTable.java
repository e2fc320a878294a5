package com.dravenix.rtk.bridge.utils;

import com.dravenix.rtk.bridge.GNSSData.GNSSSystem;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-system lookup from signal id to signal name, frequency index and
 * within-frequency sort priority.
 *
 * <p>{@link #freqIndex} groups signals by band: 0 = L1/E1/B1, 1 = L2/E5b/B2b, 2 = L5/E5a/B2a,
 * 3 = L6/E6/B3, 4 = E5a+b / B2a+b.
 *
 * <p>{@link #priority} orders signals sharing the same frequency index (lower sorts first);
 * signals not in the table get {@link #PRIORITY_UNRANKED}.
 */
public final class AlsSignalTable {

    /** Frequency index of the L1/E1 band. */
    public static final int FREQ_INDEX_PRIMARY = 0;

    /**
     * Returned by all three lookups when the system is null, has no table, or does not list the
     * signal id. It is never stored in the table.
     */
    public static final int FREQ_INDEX_UNKNOWN = -1;

    /** Highest frequency index used by the table. */
    public static final int MAX_FREQ_INDEX = 4;

    /** Priority for signals without an explicit rank, and for unknown signals. */
    private static final int PRIORITY_UNRANKED = 9;

    /**
     * Outer map is per system, inner map is per signal id. It is filled only in the static
     * initializer and only read afterwards, so lookups take no lock.
     */
    private static final Map<GNSSSystem, Map<Integer, Entry>> TABLE = new EnumMap<>(GNSSSystem.class);

    private AlsSignalTable() {}

    /**
     * Immutable, so an entry can be shared across threads without copying.
     */
    private static final class Entry {
        final String name;
        final int freqIndex;
        final int priority;   // within-freqIndex sort rank (lower sorts first)

        Entry(String name, int freqIndex, int priority) {
            this.name = name;
            this.freqIndex = freqIndex;
            this.priority = priority;
        }
    }

    static {
        // Signal id 0 = "All signals", placed on freqIndex 0.
        for (GNSSSystem s : new GNSSSystem[]{GNSSSystem.GPS, GNSSSystem.SBAS}) {
            // The 4-argument put assigns priority 1, so "All signals" and "L1 C/A" tie within
            // freqIndex 0.
            put(s, 0, "All signals", 0);
            put(s, 1, "L1 C/A", 0);
        }

        // GPS: L2 pair on freqIndex 1, L5 pair on freqIndex 2.
        put(GNSSSystem.GPS, 5, "L2CM", 1, 1);
        // L2CM (1) sorts before L2CL (2). For L5, L5-Q (1) sorts before L5-I (2).
        put(GNSSSystem.GPS, 6, "L2CL", 1, 2);
        put(GNSSSystem.GPS, 7,  "L5-I", 2, 2);
        put(GNSSSystem.GPS, 8,  "L5-Q", 2, 1);

        // GLONASS
        put(GNSSSystem.GLONASS, 0, "All signals", 0);
        put(GNSSSystem.GLONASS, 1, "L1 C/A", 0);
        put(GNSSSystem.GLONASS, 3, "L2 C/A", 1);

        // Galileo
        put(GNSSSystem.GALILEO, 0, "All signals", 0);
        put(GNSSSystem.GALILEO, 7, "L1-BC", 0);
        put(GNSSSystem.GALILEO, 2, "E5b", 1);
        // Galileo ids do not follow band order: id 1 is E5a on freqIndex 2, and id 2 is E5b on
        // freqIndex 1.
        put(GNSSSystem.GALILEO, 1, "E5a", 2);
        // Explicitly unranked, so E6-A sorts after E6-BC and ties with any signal id missing from
        // the table.
        put(GNSSSystem.GALILEO, 4, "E6-A", 3, PRIORITY_UNRANKED);
        put(GNSSSystem.GALILEO, 5, "E6-BC", 3, 1);
        put(GNSSSystem.GALILEO, 3, "E5a+b", 4);

        // QZSS (both system constants share the same table)
        for (GNSSSystem sys : new GNSSSystem[]{GNSSSystem.QZSS, GNSSSystem.QZSS1}) {
            put(sys, 0, "All signals", 0);
            // freqIndex 0: L1
            put(sys, 1, "L1 C/A", 0, 1);
            put(sys, 2, "L1C (D)", 0, 2);
            put(sys, 3, "L1C (P)", 0, 3);
            put(sys, 4, "L1S", 0, PRIORITY_UNRANKED);
            // freqIndex 1: L2
            put(sys, 5, "L2C-M", 1, 2);
            put(sys, 6, "L2C-L", 1, 1);
            // freqIndex 2: L5
            put(sys, 7, "L5-I", 2, 2);
            put(sys, 8, "L5-Q", 2, 1);
            // freqIndex 3: L6
            put(sys, 9, "L6D", 3, 1);
            put(sys, 10, "L6E", 3, 2);
        }

        // BeiDou (both system constants share the same table)
        for (GNSSSystem sys : new GNSSSystem[]{GNSSSystem.BEIDOU, GNSSSystem.BDS}) {
            put(sys, 0, "All signals", 0);
            // freqIndex 0: B1
            put(sys, 1, "B1I", 0, 1);
            put(sys, 2, "B1Q", 0, 2);
            put(sys, 3, "B1C", 0, 3);
            put(sys, 4, "B1A", 0, PRIORITY_UNRANKED);
            // freqIndex 1: B2b / B2I / B2Q
            put(sys, 6, "B2-b", 1, 4);
            put(sys, 11, "B2I", 1, 1);
            put(sys, 12, "B2Q", 1, 2);
            // freqIndex 2: B2a
            put(sys, 5, "B2-a", 2);
            // freqIndex 3: B3
            put(sys, 8, "B3I", 3, 1);
            put(sys, 9, "B3Q", 3, 2);
            put(sys, 10, "B3A", 3, PRIORITY_UNRANKED);
            // freqIndex 4: B2a+b
            put(sys, 7, "B2a+b", 4);
        }

        // IRNSS
        put(GNSSSystem.IRNSS, 0, "All signals", 0);
        put(GNSSSystem.IRNSS, 1, "L5-SPS", 0);
    }

    /**
     * A band with a single signal ranks it 1.
     */
    private static void put(GNSSSystem sys, int signalId, String name, int freqIndex) {
        put(sys, signalId, name, freqIndex, 1);
    }

    private static void put(GNSSSystem sys, int signalId, String name, int freqIndex, int priority) {
        // A second put for the same system and id replaces the earlier entry.
        TABLE.computeIfAbsent(sys, s -> new HashMap<>()).put(signalId, new Entry(name, freqIndex, priority));
    }

    /** Returns the freqIndex for the given system signal, or {@link #FREQ_INDEX_UNKNOWN}. */
    public static int freqIndex(GNSSSystem sys, int signalId) {
        if (sys == null) return FREQ_INDEX_UNKNOWN;
        Map<Integer, Entry> byId = TABLE.get(sys);
        if (byId == null) return FREQ_INDEX_UNKNOWN;
        Entry e = byId.get(signalId);
        return e != null ? e.freqIndex : FREQ_INDEX_UNKNOWN;
    }

    /** Returns the within-freqIndex sort priority (lower = earlier), or {@link #PRIORITY_UNRANKED} when unknown. */
    public static int priority(GNSSSystem sys, int signalId) {
        // Unknown ids and explicitly unranked ones both return 9, so callers cannot tell them
        // apart.
        if (sys == null) return PRIORITY_UNRANKED;
        Map<Integer, Entry> byId = TABLE.get(sys);
        if (byId == null) return PRIORITY_UNRANKED;
        Entry e = byId.get(signalId);
        return e != null ? e.priority : PRIORITY_UNRANKED;
    }

    /** Returns the human-readable signal name for the given system + signal id, or null if it's not in the table. */
    public static String signalName(GNSSSystem sys, int signalId) {
        // Callers must handle null for a null system, an unlisted system, or an unlisted id.
        if (sys == null) return null;
        Map<Integer, Entry> byId = TABLE.get(sys);
        if (byId == null) return null;
        Entry e = byId.get(signalId);
        return e != null ? e.name : null;
    }
}
