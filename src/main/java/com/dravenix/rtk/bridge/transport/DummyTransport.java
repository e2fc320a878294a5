/*
 * Tracks only a connected flag: connect and disconnect toggle it without I/O or listener calls,
 * and write discards data, failing only when not connected.
 */
package com.dravenix.rtk.bridge.transport;

import androidx.annotation.NonNull;

import com.dravenix.rtk.bridge.SerialListener;
import com.dravenix.rtk.bridge.TransportType;

import java.io.IOException;

/**
 * Transport that reports connected without performing I/O.
 */
public final class DummyTransport implements LinkTransport {

    private boolean connected;

    @Override
    public void connect(@NonNull SerialListener listener) {
        // The listener is neither stored nor called.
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

    @NonNull
    @Override
    public String getDisplayName() {
        return "Debug PPP";
    }

    @NonNull
    @Override
    public TransportType getTransportType() {
        // Reports itself as a USB transport.
        return TransportType.USB;
    }
}
