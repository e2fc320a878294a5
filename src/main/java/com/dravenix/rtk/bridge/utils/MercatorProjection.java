/*
 * Converts between latitude/longitude in degrees and spherical Web Mercator metres, and gives the
 * ground resolution of 256-pixel tiles at a zoom level.
 */
package com.dravenix.rtk.bridge.utils;

/** Spherical Web Mercator helpers. */
public final class MercatorProjection {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private MercatorProjection() {}

    public static double[] toMercator(double latitude, double longitude) {
        double x = EARTH_RADIUS * Math.toRadians(longitude);
        // Latitude is clamped because the log term grows without bound toward ±90°; toLatLon
        // applies no matching clamp on the way back.
        double clampedLatitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double angle = Math.toRadians(clampedLatitude);
        double y = 0.5 * EARTH_RADIUS * Math.log((1.0 + Math.sin(angle)) / (1.0 - Math.sin(angle)));
        return new double[] {x, y};
    }

    public static double[] toLatLon(double mercatorX, double mercatorY) {
        double longitude = Math.toDegrees(mercatorX / EARTH_RADIUS);
        double latitude = Math.toDegrees(2.0 * Math.atan(Math.exp(mercatorY / EARTH_RADIUS)) - Math.PI / 2.0);
        return new double[] {latitude, longitude};
    }

    /**
     * At latitude 0 and zoom 0 this gives 2π·6378137/256 ≈ 156543 m per pixel, and the value
     * halves with each zoom step.
     */
    public static double metersPerPixel(double latitude, int zoom) {
        return 2.0 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude)) /
                (Math.pow(2.0, zoom) * 256.0);
    }
}
