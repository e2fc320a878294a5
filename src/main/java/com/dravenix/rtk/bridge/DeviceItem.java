/*
 * Pairs an endpoint with its selected state for the device list; only TCP endpoints count as
 * editable.
 */
package com.dravenix.rtk.bridge;

public final class DeviceItem {
    private final DeviceEndpoint endpoint;
    private final boolean selected;

    public DeviceItem(DeviceEndpoint endpoint, boolean selected) {
        this.endpoint = endpoint;
        this.selected = selected;
    }

    public DeviceEndpoint getEndpoint() {
        return endpoint;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEditable() {
        return endpoint.getTransportType() == TransportType.TCP;
    }
}
