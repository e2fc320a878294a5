package com.dravenix.rtk.bridge.map;

import com.dravenix.rtk.bridge.utils.GeodesyUtils;

/**
 * Reference point of the grid map while there is no track origin. Positions are
 * {lat, lon, height} in degrees and metres; the getters return copies, or null when unset.
 */
public class GridProjectionState {
    private double[] referencePos;
    private double[] referenceEcef;

    public void setReference(double latitude, double longitude, double altitude) {
        referencePos = new double[]{latitude, longitude, altitude};
        referenceEcef = GeodesyUtils.posToEcef(latitude, longitude, altitude);
    }

    public boolean hasReference() {
        return referencePos != null;
    }

    public double[] getReferencePos() {
        return referencePos != null ? referencePos.clone() : null;
    }

    public double[] getReferenceEcef() {
        return referenceEcef != null ? referenceEcef.clone() : null;
    }

    public void clearReference() {
        referencePos = null;
        referenceEcef = null;
    }
}
