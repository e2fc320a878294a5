/*
 * Runs a serial link on a USB port the caller has already opened. connect sets the control lines
 * and starts a daemon thread that polls the port and passes each non-empty read to the listener as
 * a new array. write, sendBreak, setBaudRate and clearInputBuffer act on the port from the
 * caller's thread. The volatile running flag and listener are shared by both threads, and
 * disconnect clears them before closing the port so the loop ends without a callback. write needs
 * a prior connect and fails once an I/O error or disconnect has cleared running.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import com.dravenix.rtk.bridge.utils.AppLogger;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * USB serial link on a port the caller has already opened: a read thread hands every chunk to the
 * listener, and writes go out with a timeout.
 */
public class SerialSocket {

    private static final String TAG = "SerialSocket";
    /**
     * Each read returns within about this timeout, so the loop re-checks running at least this
     * often after disconnect.
     */
    private static final int READ_WAIT_MILLIS = 200;
    private static final int WRITE_WAIT_MILLIS = 2000;

    private final UsbDeviceConnection connection;
    private final UsbSerialPort serialPort;
    /**
     * Both fields are volatile because the read thread reads them while the caller's thread
     * changes them.
     */
    private volatile SerialListener listener;
    private volatile boolean running;
    private Thread readThread;

    public SerialSocket(Context context, UsbDeviceConnection connection, UsbSerialPort serialPort) {
        this.connection = connection;
        this.serialPort = serialPort;
    }

    /**
     * The port must already be open. The control lines are set before the thread starts, so
     * nothing is read until they are in place.
     */
    public void connect(SerialListener listener, boolean setDtr, boolean setRts) throws IOException {
        this.listener = listener;
        try {
            serialPort.setDTR(setDtr);
            serialPort.setRTS(setRts);
        } catch (UnsupportedOperationException e) {
            // Some drivers have no control lines; the link works without them.
            AppLogger.w(TAG, "DTR/RTS not supported: " + e.getMessage());
        }
        running = true;
        readThread = new Thread(this::readLoop, "SerialSocketRead");
        // As a daemon, the thread does not keep the process alive if disconnect is never called.
        readThread.setDaemon(true);
        readThread.start();
    }

    /**
     * Stops the read thread and closes the port and its connection. No callback follows.
     */
    public void disconnect() {
        // Clearing running and listener before the port closes means a read that fails because of
        // the close is neither reported nor passed on.
        running = false;
        listener = null;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        try {
            // A failed port close is ignored so that the device connection below is still closed.
            serialPort.close();
        } catch (IOException ignored) {
        }
        connection.close();
    }

    public void write(byte[] data) throws IOException {
        if (!running) {
            throw new IOException("not connected");
        }
        serialPort.write(data, WRITE_WAIT_MILLIS);
    }

    public void sendBreak(int breakMs) throws IOException {
        // The break is held for breakMs and is released in finally, even when the sleep is
        // interrupted. In that case the interrupt flag is restored for the caller.
        serialPort.setBreak(true);
        try {
            Thread.sleep(breakMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            serialPort.setBreak(false);
        }
    }

    public void setBaudRate(int baudRate) throws IOException {
        // Always 8 data bits, 1 stop bit, no parity; only the baud rate varies.
        serialPort.setParameters(baudRate, UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
    }

    public void clearInputBuffer() throws IOException {
        // Only the receive buffer is purged; pending output is kept.
        serialPort.purgeHwBuffers(false, true);
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                // The buffer is reused, so only the first len bytes are copied out. A timeout
                // returns 0, and the loop simply polls again.
                int len = serialPort.read(buffer, READ_WAIT_MILLIS);
                // The listener is read once into a local, so a concurrent disconnect cannot null
                // it between the check and the call.
                SerialListener l = listener;
                if (len > 0 && l != null) {
                    l.onSerialRead(Arrays.copyOf(buffer, len));
                }
            } catch (IOException e) {
                SerialListener l = listener;
                if (running && l != null) {
                    // Only the first error is reported. Clearing running ends the loop and makes
                    // later writes fail.
                    running = false;
                    l.onSerialIoError(e);
                }
                return;
            }
        }
    }
}
