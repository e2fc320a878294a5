/*
 * Describes the built-in GNSS as a fixed DeviceEndpoint: every accessor returns a constant, so all
 * instances report the same stable id, INTERNAL transport, name, details and GENERIC type.
 */
package com.dravenix.rtk.bridge;

public final class InternalGnssEndpoint implements DeviceEndpoint {

    public static final String STABLE_ID = "internal_gnss";

    @Override
    public String getStableId() {
        return STABLE_ID;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.INTERNAL;
    }

    @Override
    public String getDisplayName() {
        return "Internal GNSS";
    }

    @Override
    public String getDetails() {
        return "GPS";
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GENERIC;
    }
}
