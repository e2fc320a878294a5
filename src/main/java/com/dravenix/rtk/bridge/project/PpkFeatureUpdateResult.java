/*
 * Immutable tally produced after PPK corrections are applied to project layers. It holds
 * corrected-feature counts by geometry, plus corrected vertices, base-updated features, unmatched
 * points and vertices, and generated tracks.
 */
package com.dravenix.rtk.bridge.project;

/** Counts from applying PPK corrections to project feature layers. */
public final class PpkFeatureUpdateResult {
    public final int correctedPointFeatures;
    public final int correctedLineFeatures;
    public final int correctedPolygonFeatures;
    public final int correctedVertices;
    public final int baseUpdatedFeatures;
    public final int unmatchedPointFeatures;
    public final int unmatchedVertices;
    public final int generatedPpkTracks;

    public PpkFeatureUpdateResult(int correctedPointFeatures, int correctedLineFeatures,
                                  int correctedPolygonFeatures, int correctedVertices,
                                  int baseUpdatedFeatures, int unmatchedPointFeatures,
                                  int unmatchedVertices, int generatedPpkTracks) {
        this.correctedPointFeatures = correctedPointFeatures;
        this.correctedLineFeatures = correctedLineFeatures;
        this.correctedPolygonFeatures = correctedPolygonFeatures;
        this.correctedVertices = correctedVertices;
        this.baseUpdatedFeatures = baseUpdatedFeatures;
        this.unmatchedPointFeatures = unmatchedPointFeatures;
        this.unmatchedVertices = unmatchedVertices;
        this.generatedPpkTracks = generatedPpkTracks;
    }

    /**
     * Adds corrected points, lines and polygons to generated tracks and leaves out the vertex,
     * base-update and unmatched counts; for example, 3 + 1 + 0 + 2 gives 6.
     */
    public int getCorrectedFeatureCount() {
        return correctedPointFeatures + correctedLineFeatures + correctedPolygonFeatures + generatedPpkTracks;
    }
}
