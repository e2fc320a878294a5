package com.dravenix.rtk.bridge.utils;

/**
 * WGS84 geodesy helpers.
 *
 * <p>WGS84: a = 6378137, f = 1/298.257223563.
 */
public final class GeodesyUtils {
    private static final double RE_WGS84 = 6378137.0;
    /**
     * Squared eccentricity is e² = f(2 − f), about 0.00669438 for f = 1/298.257223563.
     */
    private static final double FE_WGS84 = 0.0033528106647474805;
    private static final double E2_WGS84 = 0.0066943799901413165;

    private GeodesyUtils() {
    }

    /** {@code {lat,lon,h}} deg/deg/m -> {@code {x,y,z}} ECEF meters. */
    public static double[] posToEcef(double lat, double lon, double height) {
        double sinLat = Math.sin(Math.toRadians(lat));
        double cosLat = Math.cos(Math.toRadians(lat));
        double sinLon = Math.sin(Math.toRadians(lon));
        double cosLon = Math.cos(Math.toRadians(lon));

        // Prime-vertical radius N. It equals a (6378137 m) at the equator and about 6399593.6 m at
        // the poles.
        double n = RE_WGS84 / Math.sqrt(1.0 - E2_WGS84 * sinLat * sinLat);
        double xy = (n + height) * cosLat;

        // z uses N(1 − e²). Example: lat 0, lon 0, h 0 gives {6378137, 0, 0}.
        return new double[]{xy * cosLon, xy * sinLon,
                (n * (1.0 - E2_WGS84) + height) * sinLat};
    }

    /** {@code {x,y,z}} ECEF meters -> {@code {lat,lon,h}} deg/deg/m (iterated). */
    public static double[] ecefToPos(double x, double y, double z) {
        // This is the squared horizontal distance; the square root is taken only where it is
        // needed.
        double p = x * x + y * y;
        double ze = z;
        double n = RE_WGS84;

        // Fixed-point iteration on ze. It stops when the change is under 1e-10 m or after 15
        // passes, and the last n is reused for the height.
        for (int i = 0; i < 15; i++) {
            double rho = Math.sqrt((ze * ze) + p);
            double sinBeta = ze / rho;
            n = RE_WGS84 / Math.sqrt(1.0 - E2_WGS84 * sinBeta * sinBeta);
            double newZe = z + n * E2_WGS84 * sinBeta;
            if (Math.abs(newZe - ze) < 1e-10) {
                ze = newZe;
                break;
            }
            ze = newZe;
        }

        final double lat;
        final double lon;
        // Below 1e-12 m² (horizontal distance 1e-6 m) the point is treated as lying on the polar
        // axis.
        if (p > 1e-12) {
            lat = Math.atan2(ze, Math.sqrt(p));
            lon = Math.atan2(y, x);
        } else {
            // On the rotation axis: lon undefined (0).
            lat = (ze > 0) ? (Math.PI / 2.0) : (-Math.PI / 2.0);
            lon = 0.0;
        }
        // Height is the distance along the normal minus N.
        double h = Math.sqrt(p + ze * ze) - n;
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon), h};
    }

    /**
     * ECEF point -> ENU offset relative to a reference point:
     * {@code [e, n, u]} = [-sinL, cosL, 0; -sinB*cosL, -sinB*sinL, cosB; cosB*cosL, cosB*sinL, sinB] * [dx,dy,dz]
     * with B=ref lat, L=ref lon in rad.
     *
     * @param refPos  ref {@code {lat,lon,h}} in degrees/meters; orients the frame.
     * @param refEcef ref ECEF {@code {x,y,z}}.
     * @param ecef    point ECEF.
     * @return index 0 = East, 1 = North, 2 = Up.
     */
    public static double[] ecefToEnu(double[] refPos, double[] refEcef, double[] ecef) {
        // refPos and refEcef must describe the same point. refPos only sets the rotation, and
        // refEcef is the origin of the offset.
        double dX = ecef[0] - refEcef[0];
        double dY = ecef[1] - refEcef[1];
        double dZ = ecef[2] - refEcef[2];

        double sinLat = Math.sin(Math.toRadians(refPos[0]));
        double cosLat = Math.cos(Math.toRadians(refPos[0]));
        double sinLon = Math.sin(Math.toRadians(refPos[1]));
        double cosLon = Math.cos(Math.toRadians(refPos[1]));

        double e = -sinLon * dX + cosLon * dY;
        double n = -sinLat * cosLon * dX - sinLat * sinLon * dY + cosLat * dZ;
        double u = cosLon * cosLat * dX + cosLat * sinLon * dY + sinLat * dZ;
        return new double[]{e, n, u};
    }

    /**
     * ENU offset from a reference point -> ECEF point (inverse rotation of
     * {@link #ecefToEnu}, then translation by the reference ECEF).
     */
    public static double[] enuToEcef(double[] refPos, double[] refEcef,
                                     double e, double n, double u) {
        double sinLat = Math.sin(Math.toRadians(refPos[0]));
        double cosLat = Math.cos(Math.toRadians(refPos[0]));
        double sinLon = Math.sin(Math.toRadians(refPos[1]));
        double cosLon = Math.cos(Math.toRadians(refPos[1]));

        // The rotation is orthonormal, so this inverse is the transpose of the matrix in
        // ecefToEnu.
        double dX = -sinLon * e - sinLat * cosLon * n + cosLon * cosLat * u;
        double dY = cosLon * e - sinLat * sinLon * n + sinLon * cosLat * u;
        double dZ = cosLat * n + sinLat * u;
        // ECEF = ref_ecef + [dX,dY,dZ] (translation)
        return new double[]{refEcef[0] + dX, refEcef[1] + dY, refEcef[2] + dZ};
    }
}
