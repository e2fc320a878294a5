/*
 * Describes a device the app can list and connect to. Endpoints are connectable unless an
 * implementation overrides isConnectable.
 */
package com.dravenix.rtk.bridge;

public interface DeviceEndpoint {
    String getStableId();
    String getDisplayName();
    String getDetails();
    TransportType getTransportType();
    default boolean isConnectable() {
        return true;
    }
    DeviceType getDeviceType();
}
