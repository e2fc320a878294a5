/*
 * Lists where a piece of GNSS state came from; each builder in this package starts at UNKNOWN.
 */
package com.dravenix.rtk.bridge.model.gnss;

public enum GnssDataSourceType {
    UNKNOWN,
    DEVICE_NMEA,
    INTERNAL_LOCATION,
    INTERNAL_GNSS_STATUS,
    INTERNAL_NMEA,
    RTKLIB
}
