/*
 * Wraps a USB serial port in a SerialSocket created fresh on each connect, which does the actual
 * I/O; this class tracks the connected state and forwards write, break, baud rate and input-buffer
 * clearing to the current socket, failing with an IOException when there is none. The display name
 * is computed once at construction from the port's driver and device IDs.
 */
package com.dravenix.rtk.bridge.transport;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.dravenix.rtk.bridge.SerialListener;
import com.dravenix.rtk.bridge.SerialSocket;
import com.dravenix.rtk.bridge.TransportType;
import com.dravenix.rtk.bridge.UsbDeviceInitialConfig;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * USB serial transport backed by {@link SerialSocket}.
 */
public final class UsbSerialTransport implements LinkTransport {

    private final Context appContext;
    private final UsbDeviceConnection connection;
    private final UsbSerialPort serialPort;
    private final boolean setDTR;
    private final boolean setRTS;
    private final String displayName;
    private final UsbDeviceInitialConfig initialConfig;

    private SerialSocket socket;
    private boolean connected;

    public UsbSerialTransport(Context context,
                              UsbDeviceConnection connection,
                              UsbSerialPort serialPort,
                              boolean setDTR,
                              boolean setRTS) {
        this(context, connection, serialPort, setDTR, setRTS, UsbDeviceInitialConfig.defaults());
    }

    public UsbSerialTransport(Context context,
                              UsbDeviceConnection connection,
                              UsbSerialPort serialPort,
                              boolean setDTR,
                              boolean setRTS,
                              UsbDeviceInitialConfig initialConfig) {
        // Keeps the application context rather than the caller's, so the transport does not hold
        // on to a shorter-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
        this.connection = connection;
        this.serialPort = serialPort;
        this.setDTR = setDTR;
        this.setRTS = setRTS;
        this.displayName = buildDisplayName(serialPort);
        this.initialConfig = initialConfig;
    }

    @Override
    public void connect(SerialListener listener) throws Exception {
        // Rejects a second connect; a failed connect leaves connected false so it can be retried.
        if (connected) {
            throw new IllegalStateException("transport already connected");
        }
        socket = new SerialSocket(appContext, connection, serialPort);
        try {
            socket.connect(listener, setDTR, setRTS);
            connected = true;
        } catch (Exception e) {
            // Drops the half-built socket so write and the other forwarders keep failing with an
            // IOException after a failed connect.
            socket = null;
            throw e;
        }
    }

    @Override
    public void disconnect() {
        // A second disconnect does nothing more, since socket is already null.
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Checks socket rather than connected; connect and disconnect set and clear both together.
        if (socket == null) {
            throw new IOException("transport not connected");
        }
        socket.write(data);
    }

    @Override
    public void sendBreak(int breakMs) throws IOException {
        if (socket == null) {
            throw new IOException("transport not connected");
        }
        socket.sendBreak(breakMs);
    }

    @Override
    public void setBaudRate(int baudRate) throws IOException {
        if (socket == null) {
            throw new IOException("transport not connected");
        }
        socket.setBaudRate(baudRate);
    }

    @Override
    public void clearInputBuffer() throws IOException {
        if (socket == null) {
            throw new IOException("transport not connected");
        }
        socket.clearInputBuffer();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.USB;
    }

    public UsbDeviceInitialConfig getInitialConfig() {
        return initialConfig;
    }

    /**
     * Specific vendor and product pairs are checked first and map to fixed labels, with the port
     * number choosing the label for one of them; any other device falls back to the driver name.
     */
    private static String buildDisplayName(UsbSerialPort serialPort) {
        // The driver class name without SerialDriver, e.g. FtdiSerialDriver becomes Ftdi; USB when
        // the port has no driver.
        String driverName = serialPort.getDriver() != null
                ? serialPort.getDriver().getClass().getSimpleName().replace("SerialDriver", "")
                : "USB";
        UsbDevice device = serialPort.getDriver() != null ? serialPort.getDriver().getDevice() : null;
        if (device == null) {
            return driverName;
        }
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        int portNumber = serialPort.getPortNumber();
        if (vendorId == 0x1a86 && productId == 0x55D5) {
            // Ports 0 and 1 have their own labels; any other port, e.g. 2, gives "MA-10P, Port 2".
            switch (portNumber) {
                case 0:
                    return "MA-10P, QZS6C";
                case 1:
                    return "MA-10P, D10P";
                default:
                    return "MA-10P, Port " + portNumber;
            }
        }
        if (vendorId == 0x1a86 && (productId == 0x55D2 || productId == 0x55D3)) {
            return "NANO RTK Receiver";
        }
        if (vendorId == 0x0403 && productId == 0x6001) {
            return "NANO GPS";
        }
        // Only drivers exposing more than one port get a suffix, e.g. port 1 of a two-port driver
        // yields "Ftdi, Port 1", so single-port names stay short.
        if (serialPort.getDriver() != null && serialPort.getDriver().getPorts().size() > 1) {
            return driverName + ", Port " + portNumber;
        }
        return driverName;
    }
}
