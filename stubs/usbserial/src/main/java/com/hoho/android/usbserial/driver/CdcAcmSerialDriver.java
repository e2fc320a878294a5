/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * USB CDC ACM devices: one port per CDC data interface, line settings by the CDC class requests
 * sent to the communication interface just before it.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int OUT_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        List<UsbInterface> data = dataInterfaces(device);
        for (int i = 0; i < data.size(); i++) {
            ports.add(new CdcAcmPort(i, data.get(i)));
        }
    }

    static List<UsbInterface> dataInterfaces(UsbDevice device) {
        List<UsbInterface> data = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                data.add(device.getInterface(i));
            }
        }
        return data;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private final class CdcAcmPort extends BulkSerialPort {
        private final UsbInterface dataInterface;
        private final int controlIndex;
        private boolean dtr;
        private boolean rts;

        CdcAcmPort(int portNumber, UsbInterface dataInterface) {
            super(CdcAcmSerialDriver.this, portNumber);
            this.dataInterface = dataInterface;
            int control = 0;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf == dataInterface) break;
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = intf.getId();
            }
            controlIndex = control;
        }

        @Override
        UsbInterface findDataInterface() {
            return dataInterface;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate " + baudRate);
            // Any stop-bits value other than 2 is sent as one stop bit, including the library's
            // setting for 1.5, and parity and data bits are passed on unchecked. The library
            // instead gives 1.5 a code of its own and rejects values it does not know.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
            control(OUT_CLASS_INTERFACE, SET_LINE_CODING, 0, controlIndex, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            sendLines();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            sendLines();
        }

        private void sendLines() throws IOException {
            control(OUT_CLASS_INTERFACE, SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), controlIndex, null);
        }

        @Override
        public void setBreak(boolean value) throws IOException {
            control(OUT_CLASS_INTERFACE, SEND_BREAK, value ? 0xFFFF : 0, controlIndex, null);
        }

        /** CDC ACM has no request to purge the device's buffers; there is nothing to do. */
        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
        }
    }
}
