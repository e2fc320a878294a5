/*
 * Labels the solving mode behind a solution; SolutionDiagnostics.Builder defaults it to UNKNOWN.
 */
package com.dravenix.rtk.bridge.model.gnss;

public enum GnssEngineMode {
    UNKNOWN,
    NMEA,
    INTERNAL_GNSS,
    RTK,
    PPP,
    CLAS
}
