/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Maps vendor and product ids to the driver class that serves them. */
public class ProbeTable {
    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(Arrays.asList(vendorId, productId), driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return products.get(Arrays.asList(device.getVendorId(), device.getProductId()));
    }
}
