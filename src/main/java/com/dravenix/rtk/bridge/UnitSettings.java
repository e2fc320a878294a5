/*
 * Turns stored SI values into display strings and converts edit-field values between meters and
 * the chosen unit. Every getter reads default preferences on each call, so a changed unit takes
 * effect on the next format without a new instance. Unknown stored strings fall back to meters,
 * square meters or meters per second. Formatters return "-" for NaN or infinite input and use
 * Locale.US, so the decimal separator is a dot.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/** Reads saved measurement-unit preferences and formats values for display. */
public final class UnitSettings {
    public static final String LENGTH_METRIC = "METRIC";
    public static final String LENGTH_IMPERIAL = "IMPERIAL";
    public static final String AREA_SQUARE_METERS = "SQUARE_METERS";
    public static final String AREA_SQUARE_KILOMETERS = "SQUARE_KILOMETERS";
    public static final String AREA_HECTARES = "HECTARES";
    public static final String AREA_SQUARE_FEET = "SQUARE_FEET";
    public static final String AREA_ACRES = "ACRES";
    public static final String ELEVATION_METERS = "METERS";
    public static final String ELEVATION_FEET = "FEET";
    public static final String COORDINATES_DECIMAL_DEGREES = "DECIMAL_DEGREES";
    public static final String COORDINATES_DMS = "DMS";
    public static final String SPEED_METERS_PER_SECOND = "MPS";
    public static final String SPEED_KILOMETERS_PER_HOUR = "KPH";
    public static final String SPEED_KNOTS = "KNOTS";
    public static final String SPEED_MILES_PER_HOUR = "MPH";

    /**
     * Exact international foot; metersToFeet divides by it, so 1 m gives about 3.2808 ft.
     */
    private static final double METERS_PER_FOOT = 0.3048;
    /**
     * 5280 × 0.3048, the point where formatLength switches from feet to miles.
     */
    private static final double METERS_PER_MILE = 1609.344;

    private final SharedPreferences prefs;

    public UnitSettings(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public String lengthSystem() {
        return prefs.getString("unit_length", LENGTH_METRIC);
    }

    public String areaUnit() {
        return prefs.getString("unit_area", AREA_SQUARE_METERS);
    }

    public String elevationUnit() {
        return prefs.getString("unit_elevation", ELEVATION_METERS);
    }

    public String coordinateFormat() {
        return prefs.getString("unit_coordinates", COORDINATES_DECIMAL_DEGREES);
    }

    public String speedUnit() {
        return prefs.getString("unit_speed", SPEED_METERS_PER_SECOND);
    }

    /**
     * Picks the unit by magnitude: imperial shows miles from 1609.344 m up and feet below, while
     * metric shows kilometers from 1000 m up. Example with 2 decimals: 1500 m gives "4921.26 ft"
     * or "1.50 km".
     */
    public String formatLength(double meters, int decimals) {
        if (!Double.isFinite(meters)) return "-";
        if (LENGTH_IMPERIAL.equals(lengthSystem())) {
            if (Math.abs(meters) >= METERS_PER_MILE) {
                return format(meters / METERS_PER_MILE, decimals, "mi");
            }
            return format(metersToFeet(meters), decimals, "ft");
        }
        if (Math.abs(meters) >= 1000d) {
            return format(meters / 1000d, decimals, "km");
        }
        return format(meters, decimals, "m");
    }

    public String formatElevation(double meters, int decimals) {
        if (!Double.isFinite(meters)) return "-";
        return ELEVATION_FEET.equals(elevationUnit())
                ? format(metersToFeet(meters), decimals, "ft")
                : format(meters, decimals, "m");
    }

    /**
     * Divisors are square meters per unit: 4046.8564224 per acre and 0.09290304 (0.3048²) per
     * square foot. For example, 20000 m² with 1 decimal in hectares gives "2.0 ha".
     */
    public String formatArea(double squareMeters, int decimals) {
        if (!Double.isFinite(squareMeters)) return "-";
        switch (areaUnit()) {
            case AREA_SQUARE_KILOMETERS:
                return format(squareMeters / 1_000_000d, decimals, "km\u00b2");
            case AREA_HECTARES:
                return format(squareMeters / 10_000d, decimals, "ha");
            case AREA_ACRES:
                return format(squareMeters / 4_046.8564224d, decimals, "ac");
            case AREA_SQUARE_FEET:
                return format(squareMeters / 0.09290304d, decimals, "ft\u00b2");
            case AREA_SQUARE_METERS:
            default:
                return format(squareMeters, decimals, "m\u00b2");
        }
    }

    public String formatLatitude(double degrees) {
        return formatCoordinate(degrees, false);
    }

    public String formatLongitude(double degrees) {
        return formatCoordinate(degrees, true);
    }

    /**
     * Input is knots, and the factors convert one knot into 1.852 km/h, about 1.1508 mph or about
     * 0.5144 m/s. Example: 10 kn with 1 decimal in the default unit gives "5.1 m/s".
     */
    public String formatSpeedFromKnots(double knots, int decimals) {
        if (!Double.isFinite(knots)) return "-";
        switch (speedUnit()) {
            case SPEED_KILOMETERS_PER_HOUR:
                return format(knots * 1.852d, decimals, "km/h");
            case SPEED_KNOTS:
                return format(knots, decimals, "kn");
            case SPEED_MILES_PER_HOUR:
                return format(knots * 1.150779448d, decimals, "mph");
            case SPEED_METERS_PER_SECOND:
            default:
                return format(knots * 0.514444444d, decimals, "m/s");
        }
    }

    /**
     * Edit fields work in feet for the imperial length system and in meters otherwise; converting
     * a value in and back out returns it unchanged apart from rounding.
     */
    public double lengthInputToMeters(double value) {
        return LENGTH_IMPERIAL.equals(lengthSystem()) ? feetToMeters(value) : value;
    }

    public double metersToLengthInput(double meters) {
        return LENGTH_IMPERIAL.equals(lengthSystem()) ? metersToFeet(meters) : meters;
    }

    public double elevationInputToMeters(double value) {
        return ELEVATION_FEET.equals(elevationUnit()) ? feetToMeters(value) : value;
    }

    public double metersToElevationInput(double meters) {
        return ELEVATION_FEET.equals(elevationUnit()) ? metersToFeet(meters) : meters;
    }

    public String elevationInputSymbol() {
        return ELEVATION_FEET.equals(elevationUnit()) ? "ft" : "m";
    }

    public String lengthInputSymbol() {
        return LENGTH_IMPERIAL.equals(lengthSystem()) ? "ft" : "m";
    }

    private String formatCoordinate(double degrees, boolean longitude) {
        if (!Double.isFinite(degrees)) return "-";
        if (!COORDINATES_DMS.equals(coordinateFormat())) {
            // Decimal-degree output keeps 8 fractional digits and a degree sign but no hemisphere
            // letter, so the sign carries the direction.
            return String.format(Locale.US, "%.8f\u00b0", degrees);
        }
        return formatDmsCoordinate(degrees, longitude);
    }

    /**
     * Builds degrees, minutes and seconds from the absolute value, rounding seconds to
     * thousandths. The sign only picks the hemisphere letter, and -0.0 counts as N or E. Example:
     * latitude -12.5 gives 12°30′00.000″S.
     */
    static String formatDmsCoordinate(double degrees, boolean longitude) {
        double absolute = Math.abs(degrees);
        int whole = (int) Math.floor(absolute);
        double minutesWithFraction = (absolute - whole) * 60d;
        int minutes = (int) Math.floor(minutesWithFraction);
        double seconds = Math.round((minutesWithFraction - minutes) * 60000d) / 1000d;
        // Rounding can push seconds to 60.000, e.g. 59.9996 s. That carries into minutes, and a
        // minute count of 60 then carries into degrees, so the output never shows 60 seconds or 60
        // minutes.
        if (seconds >= 60d) {
            seconds = 0d;
            minutes++;
        }
        if (minutes >= 60) {
            minutes = 0;
            whole++;
        }
        String hemisphere = longitude ? (degrees < 0d ? "W" : "E") : (degrees < 0d ? "S" : "N");
        return String.format(Locale.US, "%d\u00b0%02d\u2032%06.3f\u2033%s", whole, minutes, seconds, hemisphere);
    }

    /**
     * Negative decimals are clamped to 0, giving the pattern "%.0f %s"; the unit follows after one
     * space.
     */
    private static String format(double value, int decimals, String unit) {
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f %s", value, unit);
    }

    static double feetToMeters(double feet) {
        return feet * METERS_PER_FOOT;
    }

    static double metersToFeet(double meters) {
        return meters / METERS_PER_FOOT;
    }
}
