/*
 * Maps GNSS solution quality, given in several encodings, to the red, amber and green of Single,
 * Float and Fixed. The colors come as ARGB ints for drawing and as hex strings for text. There is
 * one method per encoding: normalized codes, PPK/POS codes, free-text labels and GGA fix quality.
 */
package com.dravenix.rtk.bridge.project;

import java.util.Locale;

/** Shared GNSS quality colors used by layers and text fields. */
public final class GnssQualityColors {
    public static final int SINGLE_ARGB = 0xFFFF0000;
    public static final int FLOAT_ARGB = 0xFFFFAA00;
    public static final int FIXED_ARGB = 0xFF008000;
    public static final String SINGLE_HEX = "#FF0000";
    public static final String FLOAT_HEX = "#FFAA00";
    public static final String FIXED_HEX = "#008000";

    private GnssQualityColors() {}

    public static int forNormalizedQuality(int quality) {
        return forNormalizedQuality(quality, SINGLE_ARGB, FLOAT_ARGB, FIXED_ARGB);
    }

    /**
     * On the normalized scale 2 is Fixed and 1 is Float; every other value, negatives included,
     * gives the Single color.
     */
    public static int forNormalizedQuality(int quality, int singleArgb, int floatArgb, int fixedArgb) {
        if (quality == 2) return fixedArgb;
        if (quality == 1) return floatArgb;
        return singleArgb;
    }

    /** Maps PPK/POS quality codes: 1 is Fixed, 2 and 6 are Float; all other codes are Single. */
    public static String forPppOrPosQualityHex(int quality) {
        if (quality == 1) return FIXED_HEX;
        if (quality == 2 || quality == 6) return FLOAT_HEX;
        return SINGLE_HEX;
    }

    public static int forQualityLabelOrDefault(CharSequence label, int fallback) {
        if (label == null) return fallback;
        String normalized = label.toString().trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) return fallback;
        // The checks run in order, so a label containing both "fixed" and "float" maps to Fixed,
        // and "dgps" is already caught by the "gps" test.
        if (normalized.contains("fixed") || normalized.equals("fix")) return FIXED_ARGB;
        if (normalized.contains("float")) return FLOAT_ARGB;
        if (normalized.contains("gps") || normalized.contains("single") || normalized.contains("dgps")) return SINGLE_ARGB;
        return fallback;
    }

    /**
     * GGA fix quality 4 is Fixed and 5 is Float. Other positive codes such as 1 or 2 give Single,
     * while 0 and negatives return fallback.
     */
    public static int forGgaQualityOrDefault(int qualityCode, int fallback) {
        if (qualityCode == 4) return FIXED_ARGB;
        if (qualityCode == 5) return FLOAT_ARGB;
        if (qualityCode >= 1) return SINGLE_ARGB;
        return fallback;
    }

    /**
     * Same mapping as forPppOrPosQualityHex, except that codes below 1 return fallback instead of
     * Single.
     */
    public static int forPppOrPosQualityOrDefault(int quality, int fallback) {
        if (quality == 1) return FIXED_ARGB;
        if (quality == 2 || quality == 6) return FLOAT_ARGB;
        if (quality >= 1) return SINGLE_ARGB;
        return fallback;
    }
}
