/*
 * Supplies the track origin as geodetic position and ECEF coordinates.
 */
package com.dravenix.rtk.bridge.map;

public interface GridCoordinateContext {
    boolean hasTrackOrigin();
    double[] getTrackOriginPos();
    double[] getTrackOriginEcef();
}
