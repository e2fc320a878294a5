/*
 * Builds a USB serial prober whose probe table maps one vendor and product id pair to the FTDI
 * driver, for devices the default prober would not match.
 */
package com.dravenix.rtk.bridge;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

class CustomProber {

    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x1234, 0xabcd, FtdiSerialDriver.class);

        return new UsbSerialProber(customTable);
    }
}
