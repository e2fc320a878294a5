/*
 * Presents a scanned BluetoothDevice as a BLE DeviceEndpoint, carrying a display label, detail
 * text and a per-device configuration. Its identity comes from the hardware address, and its
 * device type comes from the display name's prefix.
 */
package com.dravenix.rtk.bridge;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public final class BleDeviceEndpoint implements DeviceEndpoint {

    private final BluetoothDevice device;
    private final String displayName;
    private final String details;
    private final BleDeviceConfig config;

    /**
     * Without an explicit configuration, the endpoint carries BleDeviceConfig.defaults().
     */
    public BleDeviceEndpoint(BluetoothDevice device, String displayName, String details) {
        this(device, displayName, details, BleDeviceConfig.defaults());
    }

    public BleDeviceEndpoint(BluetoothDevice device, String displayName, String details, BleDeviceConfig config) {
        this.device = device;
        this.displayName = displayName;
        this.details = details;
        this.config = config;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public BleDeviceConfig getConfig() {
        return config;
    }

    @Override
    public String getStableId() {
        // The id is derived from the hardware address, so the same device gets the same id on each
        // scan, for example "ble:AA:BB:CC:DD:EE:FF".
        return "ble:" + device.getAddress();
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.BLE;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDetails() {
        return details;
    }

    @Override
    public DeviceType getDeviceType() {
        // The match ignores case and surrounding spaces, so " nano_rtk-01" gives NANO_RTK. Any
        // other name gives GENERIC.
        return displayName.trim().toUpperCase(Locale.US).startsWith("NANO_RTK")
                ? DeviceType.NANO_RTK
                : DeviceType.GENERIC;
    }
}
