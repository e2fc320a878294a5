/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * FTDI USB-UART chips: one port per interface, line settings by FTDI vendor requests, and two
 * modem-status bytes at the start of every received packet.
 */
public class FtdiSerialDriver implements UsbSerialDriver {
    private static final int OUT_VENDOR = 0x40;
    private static final int RESET = 0;
    private static final int MODEM_CTRL = 1;
    private static final int SET_FLOW_CTRL = 2;
    private static final int SET_BAUD_RATE = 3;
    private static final int SET_DATA = 4;
    /** FTDI sub-integer divisor codes for 0/8 .. 7/8. */
    private static final int[] FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public FtdiSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < Math.max(1, device.getInterfaceCount()); i++) {
            ports.add(new FtdiPort(i));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private final class FtdiPort extends BulkSerialPort {
        private int dataSetting = 8;

        FtdiPort(int portNumber) {
            super(FtdiSerialDriver.this, portNumber);
        }

        @Override
        UsbInterface findDataInterface() {
            return portNumber < device.getInterfaceCount() ? device.getInterface(portNumber) : null;
        }

        @Override
        int packetHeaderLength() {
            return 2;
        }

        @Override
        void init() throws IOException {
            vendor(RESET, 0, 0);
            vendor(SET_FLOW_CTRL, 0, 0);
        }

        /** The channel (port + 1) goes in the index; multi-port chips take extra bits above it. */
        private void vendor(int request, int value, int extraIndexBits) throws IOException {
            int index = ports.size() > 1 ? extraIndexBits << 8 | (portNumber + 1) : extraIndexBits;
            control(OUT_VENDOR, request, value, index, null);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate " + baudRate);
            // Divisor of the 3 MHz clock in eighths; 1 and 1.5 have codes of their own.
            int eighths = Math.max(8, Math.round(24000000f / baudRate));
            int divisor = eighths == 8 ? 0 : eighths == 12 ? 1
                    : (eighths >> 3) | FRACTION_CODE[eighths & 7] << 14;
            vendor(SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
            dataSetting = dataBits | parity << 8 | (stopBits == 2 ? 2 : 0) << 11;
            vendor(SET_DATA, dataSetting, 0);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            vendor(MODEM_CTRL, value ? 0x0101 : 0x0100, 0);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            vendor(MODEM_CTRL, value ? 0x0202 : 0x0200, 0);
        }

        @Override
        public void setBreak(boolean value) throws IOException {
            vendor(SET_DATA, dataSetting | (value ? 1 << 14 : 0), 0);
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            if (purgeReadBuffers) vendor(RESET, 1, 0);
            if (purgeWriteBuffers) vendor(RESET, 2, 0);
        }
    }
}
