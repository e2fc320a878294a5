/*
 * Keeps a client connection to a filesystem-namespace Unix domain socket alive and passes the
 * bytes it receives to a callback. start() launches a monitor thread that checks isConnected()
 * every 2000 ms. When the link is down and the socket file exists, the monitor calls connect(),
 * which opens the socket and starts a reader thread for that connection; the reader hands each
 * chunk to onDataReceived. The socket and its two streams are shared fields, cleared together by
 * the synchronized closeSocket(), and the threads wake each other through monitorLock. stop() sets
 * the stop flags, wakes and joins the monitor, then closes the socket; write() may be called from
 * other threads.
 */
package com.dravenix.rtk.bridge.core;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unix Socket Manager
 * 负责管理Unix Domain Socket的连接和监控线程
 */
public class UnixSocketManager {
    private static final String TAG = "UnixSocketManager";
    /**
     * Read timeout in milliseconds, set on each new socket after it connects.
     */
    private static final int SOCKET_TIMEOUT = 30000;
    /**
     * Wait in milliseconds between monitor checks, and between error reports while the socket file
     * is missing.
     */
    private static final int UNIX_RECONNECT_INTERVAL = 2000;

    private final String socketPath;
    private final UnixSocketCallback callback;

    private LocalSocket unixSocket;
    private InputStream unixInputStream;
    private OutputStream unixOutputStream;
    private LocalSocketAddress unixAddress;

    private Thread monitorThread;
    /**
     * Used only for wait/notify: the monitor sleeps on it between checks, and the reader and
     * disconnect() notify it to end the sleep early.
     */
    private final Object monitorLock = new Object();
    private volatile boolean isMonitorRunning = false;
    /**
     * Set only by stop(). It ends the monitor loop, makes connect() return at once and keeps
     * reader errors from being reported; start() clears it again.
     */
    private volatile boolean manualDisconnect = false;

    /**
     * Callback interface for Unix socket events
     */
    public interface UnixSocketCallback {
        /**
         * Called when data is received from Unix socket
         */
        void onDataReceived(byte[] data);

        /**
         * Called when error occurs
         */
        void onError(Exception e);

        /**
         * Called when connection is established
         */
        void onConnected();

        /**
         * Called when connection is lost
         */
        void onDisconnected();
    }

    /**
     * 构建函数
     */
    public UnixSocketManager(String socketPath, UnixSocketCallback callback) {
        this.socketPath = socketPath;
        this.callback = callback;
    }

    /**
     * 启动Unix Socket管理容器
     * 开启Unix monitor线程
     */
    public void start() {
        // A live monitor means start() already ran, so a repeat call does nothing; stop() sets the
        // reference to null, so a later start() launches a new monitor.
        if (monitorThread != null && monitorThread.isAlive()) {
            return;
        }
        manualDisconnect = false;
        isMonitorRunning = true;
        startMonitor();
    }

    /**
     * 停止Unix Socket管理
     */
    public void stop() {
        disconnect();
    }

    /**
     * Check if connected
     */
    public boolean isConnected() {
        // Every check must pass, so a socket whose streams closeSocket() has already cleared
        // counts as disconnected. Any exception while probing is logged and treated as not
        // connected.
        try {
            return unixSocket != null &&
                    unixSocket.isConnected() &&
                    unixInputStream != null &&
                    unixOutputStream != null &&
                    unixSocket.getFileDescriptor() != null &&
                    unixSocket.getFileDescriptor().valid();
        } catch (Exception e) {
            AppLogger.e(TAG, "Error checking connection status: " + e.getMessage());
            return false;
        }
    }

    /**
     * Write data to Unix socket
     * 提供外部写入Unix Socket的数据的途径
     */
    public void write(byte[] data) {
        // The stream field is read once, so a closeSocket() on another thread that sets it to null
        // cannot lead to a null write. Data written while disconnected is dropped without notice.
        // A failed write closes the connection, and the monitor reconnects on its next check.
        OutputStream out = unixOutputStream;
        if (isConnected() && out != null) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                AppLogger.e(TAG, "Error writing to Unix socket", e);
                closeSocket();
                callback.onError(e);
            }
        }
    }

    /**
     * Start monitor thread
     */
    private void startMonitor() {
        monitorThread = new Thread(() -> {
            AppLogger.d(TAG, "Starting Unix socket monitor thread for " + socketPath);
            // Counts connect attempts since the link was last seen up. It appears only in the log
            // and resets once isConnected() is true.
            int retryCount = 0;
            while (isMonitorRunning && !manualDisconnect) {
                try {
                    if (!isConnected()) {
                        File socketFile = new File(socketPath);
                        // While the file is absent the error callback fires once per interval, and
                        // the continue skips the second wait below, so each pass waits only once.
                        if (!socketFile.exists()) {
                            AppLogger.e(TAG, "Unix socket path does not exist: " + socketPath);
                            callback.onError(new IOException("Unix socket path does not exist: " + socketPath));

                            synchronized (monitorLock) {
                                monitorLock.wait(UNIX_RECONNECT_INTERVAL);
                            }
                            continue;
                        }

                        AppLogger.d(TAG, "Attempting to connect to Unix socket: " + socketPath + ", retry: " + retryCount);
                        // connect() catches its own IOException, so a failed attempt just waits
                        // out the interval and is tried again.
                        connect();
                        retryCount++;
                    } else {
                        retryCount = 0;
                    }

                    synchronized (monitorLock) {
                        monitorLock.wait(UNIX_RECONNECT_INTERVAL);
                    }

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    AppLogger.e(TAG, "Unix monitor error for " + socketPath + ": " + e.getMessage());
                    callback.onError(e);

                    closeSocket();
                    continue;
                }
            }

            AppLogger.d(TAG, "Unix socket monitor thread ending for " + socketPath);
            // The socket is closed when the loop ends, so a stopped monitor does not leave a
            // connection open.
            closeSocket();
        }, "UnixSocketMonitor-" + socketPath);
        monitorThread.start();
    }

    /**
     * Connect to Unix socket
     */
    private void connect() {
        // stop() can run while the monitor is between steps; returning here keeps a new socket
        // from being opened after it.
        if (manualDisconnect) {
            return;
        }

        try {
            // Clears any leftover socket first; this fires onDisconnected if a socket object was
            // still held.
            closeSocket();

            unixSocket = new LocalSocket();
            unixAddress = new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM);

            AppLogger.d(TAG, "Connecting to Unix socket: " + socketPath);
            unixSocket.connect(unixAddress);
            unixSocket.setSoTimeout(SOCKET_TIMEOUT);

            unixInputStream = unixSocket.getInputStream();
            unixOutputStream = unixSocket.getOutputStream();

            // Re-checks through isConnected(), so a socket that connected without usable streams
            // or a valid descriptor goes through the same close-and-report path as a failed
            // connect.
            if (!isConnected()) {
                throw new IOException("Failed to establish connection");
            }

            // Start read thread
            startReadThread();

            AppLogger.d(TAG, "Successfully connected to Unix socket: " + socketPath);
            // The reader is started before this call, so onDataReceived may fire before
            // onConnected.
            callback.onConnected();

        } catch (IOException e) {
            AppLogger.e(TAG, "Failed to connect to Unix socket " + socketPath + ": " + e.getMessage());
            closeSocket();
            callback.onError(e);
        }
    }

    /**
     * Start read thread
     */
    private void startReadThread() {
        // Reader for one connection. Only bytesRead bytes are copied, so each callback gets its
        // own array while the 4096-byte buffer is reused. A read of 0 just loops. When the reader
        // stops it closes its own connection if still current and wakes the monitor so the
        // connection is checked at once.
        final InputStream in = unixInputStream;
        Thread readThread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!Thread.currentThread().isInterrupted() && isConnected() && !manualDisconnect) {
                try {
                    // Blocks until data arrives, the stream ends or an error occurs.
                    int bytesRead = in.read(buffer);
                    if (bytesRead > 0) {
                        byte[] data = new byte[bytesRead];
                        System.arraycopy(buffer, 0, data, 0, bytesRead);
                        callback.onDataReceived(data);
                    } else if (bytesRead == -1) {
                        AppLogger.d(TAG, "Unix socket connection closed by server");
                        break;
                    }
                } catch (IOException e) {
                    // When stop() has closed the socket under a blocked read, the resulting error
                    // is not reported.
                    if (!manualDisconnect) {
                        AppLogger.e(TAG, "Error reading from Unix socket: " + e.getMessage());
                        callback.onError(e);
                    }
                    break;
                }
            }
            // Holds the same lock as the synchronized closeSocket(), so the comparison and the
            // close run without another closeSocket() in between.
            synchronized (UnixSocketManager.this) {
                if (unixInputStream == in) {
                    closeSocket();
                }
            }
            synchronized (monitorLock) {
                monitorLock.notify();
            }
        }, "UnixSocketReader");
        // As a daemon thread, the reader does not keep the process alive.
        readThread.setDaemon(true);
        readThread.start();
    }

    /**
     * Close Unix socket
     */
    private synchronized void closeSocket() {
        // Each field is set to null after it is closed, so repeated calls are harmless and
        // onDisconnected fires only for the call that finds a socket. If a close throws, the
        // remaining fields stay set and the error goes to onError.
        try {
            if (unixInputStream != null) {
                unixInputStream.close();
                unixInputStream = null;
            }
            if (unixOutputStream != null) {
                unixOutputStream.close();
                unixOutputStream = null;
            }
            if (unixSocket != null) {
                unixSocket.close();
                unixSocket = null;
                AppLogger.d(TAG, "Socket closed for: " + socketPath);
                callback.onDisconnected();
            }
        } catch (IOException e) {
            AppLogger.e(TAG, "Error closing Unix socket " + socketPath, e);
            callback.onError(e);
        }
    }

    /**
     * Disconnect and stop monitoring
     */
    private void disconnect() {
        // The flags are set before the notify, so the woken monitor sees them and leaves its loop.
        manualDisconnect = true;
        isMonitorRunning = false;

        synchronized (monitorLock) {
            monitorLock.notify();
        }

        if (monitorThread != null) {
            try {
                // Waits at most 1000 ms. The reference is dropped and the socket is closed here
                // even if the monitor is still inside a callback.
                monitorThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            monitorThread = null;
        }

        closeSocket();
    }
}
