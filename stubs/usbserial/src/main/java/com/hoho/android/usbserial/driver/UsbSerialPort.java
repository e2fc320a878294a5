/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    /** Zero-based index of this port on its device. */
    int getPortNumber();

    /** Claims the port's interface on a connection opened by UsbManager.openDevice. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interface; the connection itself stays with the caller. Closed ports are skipped. */
    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads one USB packet's worth of data; 0 when nothing came within the timeout (0 waits). */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Writes all of src, or throws SerialTimeoutException telling how much went out. */
    void write(byte[] src, int timeoutMillis) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void setBreak(boolean value) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
