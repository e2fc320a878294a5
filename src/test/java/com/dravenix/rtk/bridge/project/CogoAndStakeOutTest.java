package com.dravenix.rtk.bridge.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravenix.rtk.bridge.project.cogo.CogoEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/**
 * COGO (J22) and stake-out (J30) rules. Inputs are laid out on the UTM 33N grid (the plane the
 * engine picks for points near 15°E) so that every expected value is plain plane geometry.
 */
@RunWith(RobolectricTestRunner.class)
public class CogoAndStakeOutTest {
    private static final String ZONE = "EPSG:32633";
    private static final double E0 = 500000.0;
    private static final double N0 = 5800000.0;

    @Test
    public void cogoOperationsFollowPlaneGeometry() {
        GeoPoint origin = grid(0, 0, 10.0);
        GeoPoint east = grid(10, 0, 20.0);

        // Bearing is clockwise from north; -90 is west.
        assertGrid(50, 86.6025404, only(CogoEngine.bearingDistance(origin, 30, 100)));
        assertGrid(-100, 0, only(CogoEngine.bearingDistance(origin, -90, 100)));

        // Radii 6 and 8 over 10 m: the chord foot is 3.6 m along, 4.8 m to each side; index 0 is
        // the left (north) point, both stay in the preview.
        CogoEngine.Result circles = CogoEngine.circleIntersection(origin, 6, east, 8, 0);
        assertGrid(3.6, 4.8, only(circles));
        assertEquals(2, circles.getPreviewPoints().size());
        assertGrid(3.6, -4.8, only(CogoEngine.circleIntersection(origin, 6, east, 8, 1)));
        assertEquals(15.0, only(circles).getAltitude(), 1e-9);
        assertFalse(CogoEngine.circleIntersection(origin, 2, east, 3, 0).isValid());

        // A positive offset lies to the left of start -> end.
        List<GeoPoint> offset = CogoEngine.parallelOffset(origin, east, 2).getOutputPoints();
        assertGrid(0, 2, offset.get(0));
        assertGrid(10, 2, offset.get(1));

        GeoPoint foot = only(CogoEngine.perpendicularFoot(grid(3, 5, 7.0), origin, east));
        assertGrid(3, 0, foot);
        assertEquals(7.0, foot.getAltitude(), 1e-9);

        GeoPoint extended = only(CogoEngine.lineExtension(origin, grid(3, 4, 12.0), 5));
        assertGrid(6, 8, extended);
        assertEquals(12.0, extended.getAltitude(), 1e-9);

        // Interior points only, heights interpolated; one missing height gives none.
        List<GeoPoint> parts = CogoEngine.equalDivision(origin, grid(12, 0, 22.0), 4)
                .getOutputPoints();
        assertEquals(3, parts.size());
        for (int i = 0; i < 3; i++) {
            assertGrid(3 * (i + 1), 0, parts.get(i));
            assertEquals(13.0 + 3 * i, parts.get(i).getAltitude(), 1e-9);
        }
        assertTrue(Double.isNaN(CogoEngine.equalDivision(origin, grid(12, 0, Double.NaN), 4)
                .getOutputPoints().get(0).getAltitude()));

        assertFalse(CogoEngine.equalDivision(origin, east, 1).isValid());
        assertFalse(CogoEngine.equalDivision(origin, origin, 3).isValid());
        assertFalse(CogoEngine.bearingDistance(origin, 45, 0).isValid());
        assertFalse(CogoEngine.parallelOffset(origin, east, 0).isValid());
    }

    @Test
    public void stakeOutDeltasPointFromCurrentToTarget() {
        // On the equator at 15°E (central meridian of zone 33): 500000 E, 0 N in 33N and the false
        // northing 10000000 in 33S.
        StakeOutCalculator.Result north = StakeOutCalculator.fromWgs84(
                "33n", 500010, 5, 2.0, 15.0, 0.0, 1.5);
        assertEquals(10.0, north.getDeltaEasting(), 1e-6);
        assertEquals(5.0, north.getDeltaNorthing(), 1e-6);
        assertEquals(0.5, north.getDeltaHeight(), 1e-9);
        assertEquals(Math.sqrt(125), north.getHorizontalDistance(), 1e-6);
        assertEquals(Math.toDegrees(Math.atan(2.0)), north.getBearingDegrees(), 1e-6);

        StakeOutCalculator.Result south = StakeOutCalculator.fromWgs84(
                " 33 S ", 499990, 9999995, Double.NaN, 15.0, 0.0, 1.5);
        assertEquals(-10.0, south.getDeltaEasting(), 1e-6);
        assertEquals(-5.0, south.getDeltaNorthing(), 1e-6);
        assertEquals(180 + Math.toDegrees(Math.atan(2.0)), south.getBearingDegrees(), 1e-6);
        assertTrue(Double.isNaN(south.getDeltaHeight()));

        assertNull(StakeOutCalculator.fromWgs84("61N", 500000, 0, 0, 15.0, 0.0, 0));
        assertNull(StakeOutCalculator.targetCrsFromZoneLabel("33X"));
        assertTrue(Double.isNaN(StakeOutCalculator.fromProjected(1, 1, 0, 1, 1, 0)
                .getBearingDegrees()));

        // Turn from heading to bearing, in (-180, 180].
        assertEquals(20f, StakeOutCalculator.relativeDirectionDegrees(10, 350f), 1e-4f);
        assertEquals(-20f, StakeOutCalculator.relativeDirectionDegrees(350, 10f), 1e-4f);
        assertEquals(180f, StakeOutCalculator.relativeDirectionDegrees(10, 190f), 1e-4f);
    }

    private static GeoPoint grid(double de, double dn, double altitude) {
        double[] xy = {E0 + de, N0 + dn};
        assertTrue(EpsgTransform.tryCrsToWgs84(ZONE, xy, 1));
        return new GeoPoint(xy[1], xy[0], altitude);
    }

    private static void assertGrid(double de, double dn, GeoPoint point) {
        double[] xy = {point.getLongitude(), point.getLatitude()};
        assertTrue(EpsgTransform.tryWgs84ToCrs(ZONE, xy, 1));
        assertEquals(E0 + de, xy[0], 1e-4);
        assertEquals(N0 + dn, xy[1], 1e-4);
    }

    private static GeoPoint only(CogoEngine.Result result) {
        assertTrue(result.getError(), result.isValid());
        assertEquals(1, result.getOutputPoints().size());
        return result.getOutputPoints().get(0);
    }
}
