/*
 * Immutable record of where a captured vertex came from: capture time, a source tag and a rover
 * file, plus, for post-processed results, the corrected position, quality, result file and
 * correction time. The public three-argument constructor and the unknown and manual factories
 * leave every PPK field null; only ppkResult fills them, and always with source GNSS. Boxed types
 * let absent values be null rather than zero.
 */
package com.dravenix.rtk.bridge.project;

public final class QgisVertexCapture {
    /**
     * Source tags; the factories here use UNKNOWN, MANUAL and GNSS, while callers can pass MAP,
     * COGO or any other string through the public constructor.
     */
    public static final String SOURCE_UNKNOWN = "UNKNOWN";
    public static final String SOURCE_MANUAL = "MANUAL";
    public static final String SOURCE_GNSS = "GNSS";
    public static final String SOURCE_MAP = "MAP";
    public static final String SOURCE_COGO = "COGO";

    /**
     * Null when the capture time is unknown, as unknown() sets it.
     */
    private final Long captureUtcMillis;
    private final String source;
    private final String roverFile;
    private final Double ppkLongitude;
    private final Double ppkLatitude;
    private final Double ppkHeight;
    private final Integer ppkQuality;
    private final String ppkResultFile;
    /**
     * Time the PPK correction was applied, distinct from the capture time.
     */
    private final Long correctedAtMillis;

    public QgisVertexCapture(Long captureUtcMillis, String source, String roverFile) {
        this(captureUtcMillis, source, roverFile, null, null, null, null, null, null);
    }

    /**
     * Private so that PPK fields can only be set together through ppkResult.
     */
    private QgisVertexCapture(Long captureUtcMillis,
                              String source,
                              String roverFile,
                              Double ppkLongitude,
                              Double ppkLatitude,
                              Double ppkHeight,
                              Integer ppkQuality,
                              String ppkResultFile,
                              Long correctedAtMillis) {
        this.captureUtcMillis = captureUtcMillis;
        this.source = source;
        this.roverFile = roverFile;
        this.ppkLongitude = ppkLongitude;
        this.ppkLatitude = ppkLatitude;
        this.ppkHeight = ppkHeight;
        this.ppkQuality = ppkQuality;
        this.ppkResultFile = ppkResultFile;
        this.correctedAtMillis = correctedAtMillis;
    }

    public static QgisVertexCapture unknown() {
        return new QgisVertexCapture(null, SOURCE_UNKNOWN, null);
    }

    public static QgisVertexCapture manual(long captureUtcMillis) {
        return new QgisVertexCapture(captureUtcMillis, SOURCE_MANUAL, null);
    }

    /**
     * The primitive arguments are boxed, so after this factory every PPK getter returns non-null,
     * while captureUtcMillis may still be null.
     */
    public static QgisVertexCapture ppkResult(Long captureUtcMillis,
                                              String roverFile,
                                              double ppkLongitude,
                                              double ppkLatitude,
                                              double ppkHeight,
                                              int ppkQuality,
                                              String ppkResultFile,
                                              long correctedAtMillis) {
        return new QgisVertexCapture(captureUtcMillis, SOURCE_GNSS, roverFile,
                ppkLongitude, ppkLatitude, ppkHeight, ppkQuality, ppkResultFile, correctedAtMillis);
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

    /**
     * Returns null unless the instance came from ppkResult.
     */
    public Double getPpkLongitude() {
        return ppkLongitude;
    }

    public Double getPpkLatitude() {
        return ppkLatitude;
    }

    public Double getPpkHeight() {
        return ppkHeight;
    }

    public Integer getPpkQuality() {
        return ppkQuality;
    }

    public String getPpkResultFile() {
        return ppkResultFile;
    }

    public Long getCorrectedAtMillis() {
        return correctedAtMillis;
    }
}
