package com.dravenix.rtk.bridge;

import java.util.ArrayDeque;

/**
 * onSerialConnect      connect success
 * onSerialConnectError connect error
 * onSerialRead         read data
 * onSerialIoError      send or read error
 * onNtripConnect      connect success
 * onNtripDisconnect   disconnect
 * onNtripError        error
 */
public interface SerialListener {

    /**
     * Serial connected
     */
    void onSerialConnect(boolean  connected);

    /**
     * Serial connect error
     */
    void onSerialConnectError(Exception e);

    /**
     * Read data
     */
    void onSerialRead(byte[] data);

    /**
     * Read data
     */
    void onSerialRead(ArrayDeque<byte[]> datas);

    /**
     * Read data
     */
    void onSerialRead(String s);

    /**
     * Exception
     */
    void onSerialIoError(Exception e);

    /**
     * NTRIP connected
     */
    void onNtripConnect();

    /**
     * NTRIP error
     */
    void onNtripError(Exception e);

    /**
     * NTRIP disconnected
     */
    void onNtripDisconnect();

}
