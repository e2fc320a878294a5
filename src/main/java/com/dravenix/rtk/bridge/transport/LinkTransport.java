/*
 * Defines what each device link implements: connect hands over the listener that receives incoming
 * data and events, write sends bytes, and the default methods give links without baud rate, break
 * or buffer control a fallback, with rover as the operating mode.
 */
package com.dravenix.rtk.bridge.transport;

import com.dravenix.rtk.bridge.DeviceOperatingMode;
import com.dravenix.rtk.bridge.SerialListener;
import com.dravenix.rtk.bridge.TransportType;

import java.io.IOException;

/**
 * Byte-level transport to a GNSS device.
 */
public interface LinkTransport {

    void connect(SerialListener listener) throws Exception;

    void disconnect();

    boolean isConnected();

    void write(byte[] data) throws IOException;

    /**
     * Links that cannot change speed inherit this unchecked exception rather than an IOException,
     * so callers of the default must expect both kinds.
     */
    default void setBaudRate(int baudRate) throws IOException {
        throw new UnsupportedOperationException("setBaudRate not supported");
    }

    default void sendBreak(int breakMs) throws IOException {
        throw new UnsupportedOperationException("sendBreak not supported");
    }

    /**
     * Operating mode of the device on this transport; rover unless overridden.
     */
    default DeviceOperatingMode getOperatingMode() {
        return DeviceOperatingMode.ROVER;
    }

    default void clearInputBuffer() throws IOException {
    }

    String getDisplayName();

    TransportType getTransportType();
}
