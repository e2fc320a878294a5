/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for a device from a probe table. The default prober knows FTDI chips by id and
 * takes any other device that has a CDC data interface as CDC ACM.
 */
public class UsbSerialProber {
    private final ProbeTable table;
    private final boolean cdcAcmFallback;

    public UsbSerialProber(ProbeTable table) {
        this(table, false);
    }

    private UsbSerialProber(ProbeTable table, boolean cdcAcmFallback) {
        this.table = table;
        this.cdcAcmFallback = cdcAcmFallback;
    }

    public static UsbSerialProber getDefaultProber() {
        ProbeTable table = new ProbeTable();
        for (int productId : new int[] {0x6001, 0x6010, 0x6011, 0x6014, 0x6015}) {
            table.addProduct(0x0403, productId, FtdiSerialDriver.class);
        }
        return new UsbSerialProber(table, true);
    }

    /** Null when no driver serves the device. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table.findDriver(device);
        if (driverClass == null && cdcAcmFallback && CdcAcmSerialDriver.dataInterfaces(device).size() > 0) {
            driverClass = CdcAcmSerialDriver.class;
        }
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + driverClass.getName(), e);
        }
    }
}
