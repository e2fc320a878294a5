/*
 * Models a receiver reached without a byte link: connect and disconnect only flip a flag that
 * isConnected reports, and write checks that flag but sends nothing. The listener passed to
 * connect is not kept, so no reads are ever delivered through it.
 */
package com.dravenix.rtk.bridge.transport;

import com.dravenix.rtk.bridge.SerialListener;
import com.dravenix.rtk.bridge.TransportType;

import java.io.IOException;

/**
 * Transport for the built-in GNSS receiver; it only tracks the connected state.
 */
public final class InternalGnssTransport implements LinkTransport {

    private boolean connected;

    @Override
    public void connect(SerialListener listener) {
        connected = true;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
    }

    @Override
    public String getDisplayName() {
        return "Internal GNSS";
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.INTERNAL;
    }
}
