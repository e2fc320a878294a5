/*
 * Holds an immutable record of one captured vertex: its index, an optional capture time, the
 * source, the rover file, the original longitude and latitude, and an optional height. The boxed
 * Long and Double fields can be null when a value was never recorded, while the plain double
 * coordinates are always present. toCapture keeps only the time, source and rover file and leaves
 * out the index and coordinates.
 */
package com.dravenix.rtk.bridge.project;

public final class RtkCaptureVertexRecord {

    private final int vertexIndex;
    /**
     * Null means no capture time was recorded; it is passed unchanged to toCapture.
     */
    private final Long captureUtcMillis;
    private final String source;
    private final String roverFile;
    private final double originalLongitude;
    private final double originalLatitude;
    /**
     * Null means no height was captured, unlike the coordinates, which cannot be null.
     */
    private final Double originalHeight;

    public RtkCaptureVertexRecord(int vertexIndex,
                                  Long captureUtcMillis,
                                  String source,
                                  String roverFile,
                                  double originalLongitude,
                                  double originalLatitude,
                                  Double originalHeight) {
        this.vertexIndex = vertexIndex;
        this.captureUtcMillis = captureUtcMillis;
        this.source = source;
        this.roverFile = roverFile;
        this.originalLongitude = originalLongitude;
        this.originalLatitude = originalLatitude;
        this.originalHeight = originalHeight;
    }

    public int getVertexIndex() {
        return vertexIndex;
    }

    public Long getCaptureUtcMillis() {
        return captureUtcMillis;
    }

    public String getSource() {
        return source;
    }

    public String getRoverFile() {
        return roverFile;
    }

    public double getOriginalLongitude() {
        return originalLongitude;
    }

    public double getOriginalLatitude() {
        return originalLatitude;
    }

    public Double getOriginalHeight() {
        return originalHeight;
    }

    /**
     * Builds a new capture object on each call, from the same three fields every time.
     */
    public QgisVertexCapture toCapture() {
        return new QgisVertexCapture(captureUtcMillis, source, roverFile);
    }
}
