/*
 * Stand-in for the usb-serial-for-android library (com.hoho.android.usbserial), which no package
 * registry serves: only what this app calls, written for it over Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * A port whose data flows over one interface's bulk endpoints: reads are one queued UsbRequest of a
 * packet (kept queued across timeouts), writes are bulk transfers. Subclasses add the chip's
 * control requests.
 */
abstract class BulkSerialPort implements UsbSerialPort {
    private final UsbSerialDriver driver;
    final int portNumber;
    UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;
    private ByteBuffer readBuffer;
    private boolean readQueued;

    BulkSerialPort(UsbSerialDriver driver, int portNumber) {
        this.driver = driver;
        this.portNumber = portNumber;
    }

    /** The interface holding this port's bulk endpoints, or null. */
    abstract UsbInterface findDataInterface();

    /** Chip setup once the interface is claimed. */
    void init() throws IOException {
    }

    /** Leading status bytes in each received packet, which are not data. */
    int packetHeaderLength() {
        return 0;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return driver;
    }

    @Override
    public int getPortNumber() {
        return portNumber;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Port already open");
        UsbInterface intf = findDataInterface();
        if (intf == null || !connection.claimInterface(intf, true)) {
            throw new IOException("Cannot claim the data interface of port " + portNumber);
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        if (in == null || out == null) {
            connection.releaseInterface(intf);
            throw new IOException("No bulk endpoints on port " + portNumber);
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, in)) {
            connection.releaseInterface(intf);
            throw new IOException("Cannot set up reading on port " + portNumber);
        }
        this.connection = connection;
        dataInterface = intf;
        writeEndpoint = out;
        readRequest = request;
        readBuffer = ByteBuffer.allocate(Math.max(1, in.getMaxPacketSize()));
        readQueued = false;
        try {
            init();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        // Closing a port that is not open returns quietly in this stub, whereas the library's
        // close throws an IOException.
        if (c == null) return;
        connection = null;
        readRequest.cancel();
        readRequest.close();
        c.releaseInterface(dataInterface);
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connection;
        UsbRequest request = readRequest;
        if (c == null) throw new IOException("Port not open");
        if (!readQueued) {
            readBuffer.clear();
            if (!request.queue(readBuffer, readBuffer.capacity())) {
                throw new IOException("Read failed on port " + portNumber);
            }
            readQueued = true;
        }
        UsbRequest done;
        try {
            done = timeoutMillis > 0 && Build.VERSION.SDK_INT >= 26
                    ? c.requestWait(timeoutMillis) : c.requestWait();
        } catch (TimeoutException e) {
            return 0;
        } catch (RuntimeException e) {
            throw new IOException("Port closed", e);
        }
        readQueued = false;
        if (done != request || connection == null) throw new IOException("Port closed");
        int header = Math.min(packetHeaderLength(), readBuffer.position());
        // Each call returns at most one packet, sized by the endpoint's max packet size, and bytes
        // that do not fit in dest are dropped. The library's read with a nonzero timeout instead
        // does one bulk transfer sized to dest.
        int length = Math.min(readBuffer.position() - header, dest.length);
        System.arraycopy(readBuffer.array(), header, dest, 0, length);
        return length;
    }

    @Override
    public void write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Port not open");
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, 16384);
            int sent = c.bulkTransfer(writeEndpoint, src, offset, length, timeoutMillis);
            if (sent <= 0) {
                if (timeoutMillis > 0) throw new SerialTimeoutException("Write timed out", offset);
                throw new IOException("Write failed on port " + portNumber);
            }
            offset += sent;
        }
    }

    /** A control request to the device; throws when it is refused. */
    void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Port not open");
        int length = data == null ? 0 : data.length;
        if (c.controlTransfer(requestType, request, value, index, data, length, 5000) < 0) {
            throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }
    }
}
