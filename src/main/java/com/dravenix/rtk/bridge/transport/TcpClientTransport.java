/*
 * Connects to a host and port over TCP and runs one daemon read thread that passes each received
 * chunk to the listener set in connect. With auto reconnect, a read failure or end of stream
 * closes the socket and the thread keeps reopening it every reconnectDelayMs until it succeeds or
 * disconnect is called; without it, end of stream reports a disconnect, an error reports an I/O
 * error, and the thread ends. disconnect sets the stop flag, interrupts the thread and closes the
 * socket, which unblocks a pending read; the next connect joins that old thread before reusing the
 * shared fields.
 */
package com.dravenix.rtk.bridge.transport;

import com.dravenix.rtk.bridge.SerialListener;
import com.dravenix.rtk.bridge.TransportType;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Outbound TCP client transport using {@link Socket}, with optional auto reconnect.
 */
public final class TcpClientTransport implements LinkTransport {

    private static final String TAG = "TcpClientTransport";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int RECONNECT_DELAY_MS = 3000;
    private static final int READ_BUFFER_SIZE = 4096;

    private final String host;
    private final int port;
    private final boolean autoReconnect;
    private final int reconnectDelayMs;

    private volatile SerialListener listener;
    private volatile Socket socket;
    private volatile InputStream inputStream;
    private volatile OutputStream outputStream;
    private volatile Thread readThread;
    /**
     * Read thread handed off by disconnect, so a later connect can still wait for it to finish
     * after readThread has been cleared.
     */
    private volatile Thread stoppingThread;
    private volatile boolean connected;
    /**
     * Stop flag checked by the read loop, the reconnect loop and openSocket; it stays true after
     * disconnect until the next connect clears it.
     */
    private volatile boolean disconnectRequested;

    public TcpClientTransport(String host, int port) {
        this(host, port, false);
    }

    public TcpClientTransport(String host, int port, boolean autoReconnect) {
        this(host, port, autoReconnect, RECONNECT_DELAY_MS);
    }

    TcpClientTransport(String host, int port, boolean autoReconnect, int reconnectDelayMs) {
        this.host = host;
        this.port = port;
        this.autoReconnect = autoReconnect;
        this.reconnectDelayMs = reconnectDelayMs;
    }

    @Override
    public void connect(SerialListener listener) throws Exception {
        // A read thread still running (e.g. retrying auto reconnect) means the transport is in
        // use. One left over from disconnect() is waited for before the stop flag is cleared.
        Thread previous = readThread != null ? readThread : stoppingThread;
        // Skipping the current thread avoids joining itself, for instance if a listener callback
        // running on the read thread calls connect.
        if (previous != null && previous != Thread.currentThread() && previous.isAlive()) {
            if (!disconnectRequested) {
                throw new IllegalStateException("TCP transport already connected");
            }
            // Waits without a timeout; the old thread ends because disconnect closed its socket
            // and interrupted any reconnect sleep, though a reconnect attempt in progress can hold
            // it for up to the 5000 ms connect timeout.
            previous.join();
        }
        stoppingThread = null;

        // Rejects a second connect while a socket is still open instead of opening another one
        // alongside it.
        if (connected || socket != null) {
            throw new IllegalStateException("TCP transport already connected");
        }

        this.listener = listener;
        // Cleared only after the old thread is gone, since that thread would otherwise resume
        // reading or reconnecting.
        disconnectRequested = false;
        try {
            openSocket();
            startReadThread();
        } catch (Exception e) {
            // If openSocket succeeded but starting the thread failed, this releases the socket so
            // a retry does not hit the already-connected check.
            closeSocketResources();
            this.listener = null;
            throw e;
        }
    }

    @Override
    public void disconnect() {
        // Set before closing the socket so the read thread treats the resulting IOException as a
        // requested stop and exits without calling the listener.
        disconnectRequested = true;
        connected = false;

        Thread thread = readThread;
        if (thread != null) {
            stoppingThread = thread;
            thread.interrupt();
        }

        closeSocketResources();
        readThread = null;
        listener = null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Reads the volatile stream once so the null check and the write use the same instance
        // even if the read thread replaces or clears it meanwhile.
        OutputStream out = outputStream;
        if (!connected || out == null) {
            throw new IOException("TCP transport not connected");
        }

        out.write(data);
        out.flush();
    }

    @Override
    public String getDisplayName() {
        return host + ":" + port;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.TCP;
    }

    private void startReadThread() {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            while (!disconnectRequested) {
                try {
                    InputStream in = inputStream;
                    if (in == null) {
                        throw new IOException("TCP input stream unavailable");
                    }

                    // Blocks until data, end of stream or a socket error; read returns -1 at end
                    // of stream, and disconnect unblocks it by closing the socket.
                    int len = in.read(buffer);
                    if (len < 0) {
                        // With auto reconnect, EOF counts as a lost connection; otherwise as a disconnect.
                        if (autoReconnect) {
                            throw new IOException("TCP peer closed the connection");
                        }
                        notifyDisconnected();
                        break;
                    }
                    if (len == 0) {
                        continue;
                    }

                    SerialListener cb = listener;
                    if (cb != null) {
                        // Copies only the len bytes read because the buffer is reused for the next
                        // read; e.g. 120 bytes received yields a 120-byte array.
                        cb.onSerialRead(Arrays.copyOf(buffer, len));
                    }
                } catch (IOException e) {
                    if (disconnectRequested) {
                        break;
                    }
                    if (autoReconnect) {
                        AppLogger.w(TAG, "TCP connection lost; auto reconnect enabled", e);
                        // Marks the link down before retrying so write fails at once with an
                        // IOException until a new socket is in place.
                        connected = false;
                        closeSocketResources();
                        // On success openSocket has installed new streams, so the loop resumes
                        // reading from them; false means disconnect was requested or the thread
                        // was interrupted.
                        if (reconnectUntilConnected()) {
                            continue;
                        }
                        break;
                    }
                    AppLogger.e(TAG, "TCP client read failed", e);
                    notifyIoError(e);
                    break;
                }
            }
        }, "TcpClientTransportRead");
        // Daemon so a read blocked on the socket does not keep the JVM alive.
        thread.setDaemon(true);
        readThread = thread;
        thread.start();
    }

    private boolean reconnectUntilConnected() {
        while (!disconnectRequested) {
            try {
                // Waits before every attempt, including the first, so a peer that has just closed
                // is not retried immediately.
                Thread.sleep(reconnectDelayMs);
            } catch (InterruptedException e) {
                if (disconnectRequested) {
                    return false;
                }
                // An interrupt without a disconnect request also ends reconnecting; the interrupt
                // flag is restored before returning.
                Thread.currentThread().interrupt();
                return false;
            }
            if (disconnectRequested) {
                return false;
            }
            try {
                openSocket();
                AppLogger.i(TAG, "TCP auto reconnect succeeded: " + host + ":" + port);
                return true;
            } catch (IOException e) {
                if (!disconnectRequested) {
                    AppLogger.w(TAG, "TCP auto reconnect failed; retrying in " + reconnectDelayMs + " ms", e);
                }
            }
        }
        return false;
    }

    private void notifyDisconnected() {
        connected = false;
        closeSocketResources();
        SerialListener cb = listener;
        if (!disconnectRequested && cb != null) {
            cb.onSerialConnect(false);
        }
    }

    private void notifyIoError(IOException e) {
        connected = false;
        closeSocketResources();
        SerialListener cb = listener;
        if (cb != null) {
            cb.onSerialIoError(e);
        }
    }

    private void openSocket() throws IOException {
        Socket openedSocket = new Socket();
        InputStream openedInput = null;
        OutputStream openedOutput = null;
        try {
            openedSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            openedInput = openedSocket.getInputStream();
            openedOutput = openedSocket.getOutputStream();
            // Rechecking the stop flag under the same lock as closeSocketResources keeps a socket
            // opened during disconnect from being installed after disconnect has closed
            // everything.
            synchronized (this) {
                if (disconnectRequested) {
                    throw new IOException("TCP disconnect requested");
                }
                socket = openedSocket;
                inputStream = openedInput;
                outputStream = openedOutput;
                connected = true;
            }
        } catch (IOException e) {
            closeQuietly(openedInput);
            closeQuietly(openedOutput);
            closeQuietly(openedSocket);
            throw e;
        }
    }

    /**
     * Synchronized with the publishing block in openSocket; nulling the fields makes a second call
     * from disconnect or the read thread close nothing further.
     */
    private synchronized void closeSocketResources() {
        closeQuietly(inputStream);
        closeQuietly(outputStream);
        closeQuietly(socket);
        inputStream = null;
        outputStream = null;
        socket = null;
    }

    private static void closeQuietly(InputStream closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(OutputStream closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(Socket closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
