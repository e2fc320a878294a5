package com.dravenix.rtk.bridge;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Locale;

/** USB-serial device endpoint backed by the serial driver library. */
public final class UsbDeviceEndpoint implements DeviceEndpoint {
    private final UsbDevice device;
    private final int port;
    private final UsbSerialDriver driver;
    private final String displayName;

    /**
     * The driver may be null, in which case isConnectable reports false.
     */
    public UsbDeviceEndpoint(
            UsbDevice device,
            int port,
            UsbSerialDriver driver,
            String displayName) {
        this.device = device;
        this.port = port;
        this.driver = driver;
        this.displayName = displayName;
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    public int getPort() {
        return port;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    @Override
    public String getStableId() {
        // Built from the system device id and the port index, for example "usb:1003:0".
        return "usb:" + device.getDeviceId() + ":" + port;
    }

    /** Port id built from vendor id, product id, the serial number when readable, and the port index. */
    public String getPersistentPortId() {
        String serialNumber = null;
        try {
            serialNumber = device.getSerialNumber();
        } catch (SecurityException | UnsupportedOperationException ignored) {
            // The serial number may not be readable; fall back to vendor and product ids only.
        }
        // Ids are lowercase hex here, while getDetails shows uppercase.
        String identity = String.format(Locale.US, "%04x:%04x",
                device.getVendorId(), device.getProductId());
        // A blank serial counts as missing. Without a serial the result looks like
        // "usb-port:1234:abcd:0", and with one it looks like "usb-port:1234:abcd:SN1:0".
        if (serialNumber != null && !serialNumber.trim().isEmpty()) {
            identity += ":" + serialNumber.trim();
        }
        return "usb-port:" + identity + ":" + port;
    }

    /** Port id built from vendor id, product id and the port index only. */
    public String getGenericPersistentPortId() {
        // This has the same shape as getPersistentPortId without a serial, so the two ids are
        // equal whenever no serial is readable.
        return String.format(Locale.US, "usb-port:%04x:%04x:%d",
                device.getVendorId(), device.getProductId(), port);
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.USB;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDetails() {
        return String.format(
                Locale.US,
                "Vendor %04X, Product %04X",
                device.getVendorId(),
                device.getProductId());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GENERIC;
    }

    @Override
    public boolean isConnectable() {
        // An endpoint is connectable only when a serial driver was matched to the device.
        return driver != null;
    }
}
