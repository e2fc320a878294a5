package com.dravenix.rtk.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** NTRIP Server / NTRIP 服务器管理类
 * Manages NTRIP server connections and data forwarding.
 * 管理NTRIP服务器连接和数据转发。<br><br>
 *
 * Handles connection lifecycle, data transmission, and automatic reconnection.
 * Provides callback interface for connection state changes and status updates.
 * 处理连接生命周期、数据传输和自动重连。
 * 提供连接状态变化和状态更新的回调接口。
*/
public class NtripServerManager {
    /**
     * Manages one caster connection at a time. serverThread does the connect, handshake and
     * receive monitoring, and senderThread drains sendQueue to the socket.
     */
    private static final String TAG = "NtripServerManager";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 30000;
    private static final int RETRY_INTERVAL = 2000;
    private static final int MAX_RETRY_COUNT = 3;
    private static final int BUFFER_SIZE = 2048;
    private static final int STATUS_INTERVAL = 3000;
    /**
     * The capacity counts queued chunks, not bytes. sendData drops new chunks once 100 are
     * waiting.
     */
    private static final int QUEUE_CAPACITY = 100;
    private static final String AGENT_STRING = "NTRIP RTKBridge/1.0";

    /** Callback interface for connection state monitoring 连接状态监控的回调接口 */
    public interface ServerCallback {
        /** Called when successfully connected to server 连接到服务器成功时调用 */
        void onConnect();
        /** Called when disconnected from server 从服务器断开连接时调用 */
        void onDisconnect();
        /** Called when connection error occurs 发生连接错误时调用 */
        void onError(Exception e);
        /** Called periodically with transfer statistics 定期调用传输统计信息 */
        void onStatusUpdate(long txCount, long rxCount);
        /** Broadcast connection status changes 广播连接状态变化 */
        void onStatusBroadcast(boolean connected, String connectionInfo);
        /** Called during reconnection attempts 重连尝试期间调用 */
        void onReconnecting(int currentAttempt, int maxAttempts);
    }

    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final ServerCallback callback;
    private final Handler mainHandler;

    private volatile boolean serverConnected = false;
    private volatile boolean isReconnecting = false;
    private long lastStatusTime = 0;
    private final AtomicLong txCount = new AtomicLong(0);
    private final AtomicLong rxCount = new AtomicLong(0);
    /**
     * Counts failed attempts since the last connect() or successful handshake. Only those two
     * places reset it to 0.
     */
    private int retryCount = 0;

    private String casterHost;
    private int casterPort;
    private String mountpoint;
    private String password;
    private ServerConfig config;

    private Socket serverSocket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private volatile Thread serverThread;
    private Thread senderThread;

    private final BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

    /**
     * Server configuration model class 服务器配置模型类<br>
     * Stores connection parameters and provides URI serialization/deserialization.
     * 存储连接参数并提供 URI 序列化和反序列化功能。
     */
    public static class ServerConfig {
        private String profileName;
        private String host;
        private int port;
        private String mountpoint;
        private String password;

        /**
         * Constructor for ServerConfig.
         * @param profileName Profile name for identification, can be null
         * @param host Server hostname or IP address
         * @param port Server port number
         * @param mountpoint NTRIP mountpoint
         * @param password Authentication password
         * ServerConfig 构造函数。
         * @param profileName 用于标识的配置名称，可以为null
         * @param host 服务器主机名或IP地址
         * @param port 服务器端口号
         * @param mountpoint NTRIP挂载点
         * @param password 认证密码
         */
        public ServerConfig(@Nullable String profileName, String host, int port, String mountpoint, String password) {
            this.profileName = profileName;
            if (this.profileName == null || this.profileName.isEmpty()) {
                this.profileName = genProfileName(host, port, mountpoint);
            }
            this.host = host;
            this.port = port;
            this.mountpoint = mountpoint;
            this.password = password;
        }

        /**
         * Generate default profile name.
         * @param host Server hostname
         * @param port Server port
         * @param mountpoint NTRIP mountpoint
         * @return Formatted profile name
         * 生成默认配置名称。
         * @param host 服务器主机名
         * @param port 服务器端口
         * @param mountpoint NTRIP挂载点
         * @return 格式化后的配置名称
         */
        private String genProfileName(String host, int port, String mountpoint) {
            return host + ":" + port + "/" + mountpoint;
        }

        // Getters and Setters

        public String getProfileName() {
            return profileName;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getMountpoint() {
            return mountpoint;
        }

        public String getPassword() {
            return password;
        }

        public void setProfileName(String profileName) {
            this.profileName = profileName;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setMountpoint(String mountpoint) {
            this.mountpoint = mountpoint;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Generate NTRIP server link string.
         * @return Formatted ntripsvr://password@host:port/mountpoint string
         * 生成NTRIP服务器链接字符串。
         * @return 格式化的ntripsvr://password@host:port/mountpoint字符串
         */
        public String toLinkString() {
            // String.format with the default locale. fromLinkString reverses this only when the
            // password has no '@' and the host has no ':'.
            return String.format("ntripsvr://%s@%s:%d/%s",
                    password, host, port, mountpoint);
        }

        /**
         * Parse server config from link string.
         * @param link NTRIP server link string
         * @return ServerConfig instance
         * @throws IllegalArgumentException if format is invalid
         * 从链接字符串解析服务器配置。
         * @param link NTRIP服务器链接字符串
         * @return ServerConfig实例
         * @throws IllegalArgumentException 如果格式无效
         */
        public static ServerConfig fromLinkString(String link) {
            if (link == null || !link.startsWith("ntripsvr://")) {
                throw new IllegalArgumentException("Invalid server link format");
            }

            String content = link.substring(11); // Remove "ntripsvr://" prefix
            int atIndex = content.indexOf('@');
            if (atIndex == -1) {
                throw new IllegalArgumentException("Invalid link format - missing @ separator");
            }

            // The password ends at the first '@'. Anything after it belongs to the host part.
            String password = content.substring(0, atIndex);
            String hostPart = content.substring(atIndex + 1);

            // Split host:port/mountpoint
            String[] hostMountParts = hostPart.split("/", 2);
            if (hostMountParts.length != 2) {
                throw new IllegalArgumentException("Invalid format - missing mountpoint");
            }

            String[] hostPortParts = hostMountParts[0].split(":", 2);
            if (hostPortParts.length != 2) {
                throw new IllegalArgumentException("Invalid host:port format");
            }

            String host = hostPortParts[0];
            int port;
            try {
                // The port is not range-checked. Empty host, password or mountpoint strings are
                // accepted.
                port = Integer.parseInt(hostPortParts[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid port number");
            }

            String mountpoint = hostMountParts[1];
            // A null profile name makes the constructor generate "host:port/mountpoint".
            return new ServerConfig(null, host, port, mountpoint, password);
        }
    }

    /**
     * Constructor for NtripServerManager.
     * @param context Application context for broadcast
     * @param callback Callback interface for state monitoring
     * NtripServerManager 构造函数。
     * @param context 用于广播的应用程序上下文
     * @param callback 状态监控的回调接口
     */
    public NtripServerManager(Context context, ServerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Connect to NTRIP caster.
     * @param host Caster hostname or IP
     * @param port Caster port
     * @param mountpoint NTRIP mountpoint
     * @param password Authentication password
     * 连接到NTRIP转发器。
     * @param host 转发器主机名或IP
     * @param port 转发器端口
     * @param mountpoint NTRIP挂载点
     * @param password 认证密码
     */
    public synchronized void connect(String host, int port, String mountpoint, String password) {
        // While a retry is pending, new connect requests are ignored, even with different
        // parameters.
        if (isReconnecting) {
            AppLogger.d(TAG, "Already reconnecting, skip connection request");
            return;
        }

        // Identical parameters on a live, open socket make this a no-op, so callers can repeat
        // connect() freely.
        if (serverConnected && serverSocket != null && !serverSocket.isClosed() &&
                host.equals(this.casterHost) && port == this.casterPort &&
                mountpoint.equals(this.mountpoint) && password.equals(this.password)) {
            return;
        }

        // Runs before the fields are overwritten, so teardown uses the old connection state.
        disconnect();

        this.casterHost = host;
        this.casterPort = port;
        this.mountpoint = mountpoint;
        this.password = password;
        this.config = new ServerConfig(null, host, port, mountpoint, password);

        if (serverThread != null && serverThread.isAlive()) {
            serverThread.interrupt();
            try {
                serverThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        retryCount = 0;
        startConnection();
    }

    private void startConnection() {
        serverThread = new Thread(this::serverTask, "NtripServerThread");
        serverThread.setDaemon(true);
        serverThread.start();
    }

    private void serverTask() {
        try {
            // Every attempt, including retries, builds a fresh socket and reassigns the streams on
            // its new thread.
            serverSocket = new Socket();
            serverSocket.setKeepAlive(true);
            serverSocket.setTcpNoDelay(true);
            // This timeout applies to blocking reads, mainly validateResponse. A
            // SocketTimeoutException is an IOException and enters the retry path.
            serverSocket.setSoTimeout(SOCKET_TIMEOUT);
            serverSocket.setSendBufferSize(BUFFER_SIZE);
            serverSocket.setReceiveBufferSize(BUFFER_SIZE);

            serverSocket.connect(
                    new InetSocketAddress(casterHost, casterPort),
                    CONNECT_TIMEOUT
            );
            sendStatusBroadcast(false, "Connected to caster");

            outputStream = serverSocket.getOutputStream();
            inputStream = serverSocket.getInputStream();

            sendSourceRequest();
            validateResponse();

            // Under the lock, an interrupt from disconnect() during the handshake prevents marking
            // the link connected or firing onConnect.
            synchronized (this) {
                if (!Thread.currentThread().isInterrupted()) {
                    serverConnected = true;
                    isReconnecting = false;
                    retryCount = 0;
                    notifyConnect();
                    sendStatusBroadcast(true, "Streaming to " + casterHost);
                }
            }

            // The sender starts only after serverConnected is true, because its loop exits as soon
            // as the flag is false.
            startSenderThread();
            monitorConnection();

        } catch (IOException e) {
            handleConnectionFailure(e);
        } finally {
            // Runs when monitoring ends normally, after a failure, and after a retry has already
            // been started on a new thread. Skipped once disconnect() has detached this thread,
            // because disconnect() closes the connection itself.
            if (serverThread != null) {
                closeConnection();
            }
        }
    }

    private void sendSourceRequest() throws IOException {
        // NTRIP SOURCE request: the password comes first, then the mountpoint with a leading '/'.
        // The empty line ends the header.
        String request = String.format(
                "SOURCE %s /%s\r\n" +
                        "Source-Agent: %s\r\n" +
                        "\r\n",
                password, mountpoint, AGENT_STRING
        );
        outputStream.write(request.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();

        AppLogger.d(TAG, "Sent SOURCE request for mountpoint: " + mountpoint);
        sendStatusBroadcast(false, "SOURCE request sent");
    }

    private void validateResponse() throws IOException {
        byte[] buffer = new byte[1024];
        // A single read of up to 1024 bytes. It blocks for at most SOCKET_TIMEOUT (30 s) waiting
        // for the caster's reply.
        int bytesRead = inputStream.read(buffer);
        if (bytesRead <= 0) {
            throw new IOException("No response from caster");
        }
        String response = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
        AppLogger.d(TAG, "Caster response: " + response.trim());

        // Any reply containing "OK" is accepted. Anything else raises an IOException and goes to
        // handleConnectionFailure.
        if (!response.contains("ICY 200 OK") && !response.contains("OK")) {
            throw new IOException("Caster rejected connection: " + response.trim());
        }
        sendStatusBroadcast(false, "Caster accepted: " + response.trim());
    }

    private void startSenderThread() {
        senderThread = new Thread(() -> {
            AppLogger.d(TAG, "Sender thread started");
            while (serverConnected && !Thread.currentThread().isInterrupted()) {
                try {
                    // The 1 s poll bounds how long the loop takes to notice serverConnected
                    // turning false.
                    byte[] data = sendQueue.poll(1, TimeUnit.SECONDS);
                    // A local copy is taken because closeConnection can null outputStream
                    // concurrently. The null check skips writes after close.
                    OutputStream out = outputStream;
                    if (data != null && out != null) {
                        out.write(data);
                        out.flush();
                        txCount.addAndGet(data.length);

                        long now = System.currentTimeMillis();
                        // Status is sent at most every 3000 ms and only when data is actually
                        // sent. lastStatusTime starts at 0, so the first chunk always reports.
                        if (now - lastStatusTime >= STATUS_INTERVAL) {
                            notifyStatus();
                            sendStatusBroadcast(true, "");
                            lastStatusTime = now;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (IOException e) {
                    AppLogger.e(TAG, "Error sending data to caster", e);
                    // A write failure ends only this thread. serverThread keeps monitoring until
                    // it sees a close or serverConnected turns false.
                    break;
                }
            }
            AppLogger.d(TAG, "Sender thread ended");
        }, "NtripSenderThread");
        senderThread.setDaemon(true);
        senderThread.start();
    }

    private void monitorConnection() throws IOException {
        byte[] buffer = new byte[256];
        serverSocket.setSoTimeout(100);
        while (serverConnected && !Thread.currentThread().isInterrupted()) {
            try {
                // A 100 ms read timeout with a 100 ms sleep keeps reads short, so a close by the
                // caster is seen as EOF and serverConnected and interrupts are rechecked often.
                int bytesRead;
                try {
                    bytesRead = inputStream.read(buffer);
                } catch (SocketTimeoutException e) {
                    bytesRead = 0;
                }
                if (bytesRead != 0) {
                    if (bytesRead == -1) {
                        AppLogger.d(TAG, "Connection closed by caster");
                        break;
                    }
                    if (bytesRead > 0) {
                        rxCount.addAndGet(bytesRead);
                        AppLogger.d(TAG, "Received from caster: " +
                                new String(buffer, 0, bytesRead, StandardCharsets.UTF_8).trim());
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Send data to NTRIP caster.
     * @param data Correction data to send
     * 发送NTRIP转发器基准数据给转发器。
     * @param data 发送基准数据
     */
    public void sendData(byte[] data) {
        // Data is dropped silently while disconnected. Null and empty arrays are ignored.
        if (!serverConnected || data == null || data.length == 0) {
            return;
        }
        // A copy is queued so the caller may reuse its buffer immediately after this returns.
        byte[] copy = Arrays.copyOf(data, data.length);
        if (!sendQueue.offer(copy)) {
            AppLogger.w(TAG, "Send queue full, dropping " + data.length + " bytes");
        }
    }

    private void handleConnectionFailure(Exception e) {
        AppLogger.e(TAG, "Connection failed: " + e.getMessage());

        // Runs on the failing server thread. With MAX_RETRY_COUNT 3, there are at most 4 attempts,
        // with 2 s between them, plus up to 10 s connect timeout each.
        if (retryCount < MAX_RETRY_COUNT && !Thread.currentThread().isInterrupted()) {
            retryCount++;
            isReconnecting = true;
            notifyReconnecting();
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                isReconnecting = false;
                return;
            }
            // Each retry runs on a new thread. This thread then finishes through serverTask's
            // finally block.
            startConnection();
        } else {
            isReconnecting = false;
            notifyError(e);
        }
    }

    private void notifyReconnecting() {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onReconnecting(retryCount, MAX_RETRY_COUNT);
            }
        });
    }

    /**
     * Disconnect from NTRIP caster and release resources.
     * 断开与NTRIP转发器的连接并释放资源。
     */
    public synchronized void disconnect() {
        // Clearing the flag first stops both loops. It also means closeConnection below posts no
        // onDisconnect for a requested disconnect.
        serverConnected = false;
        // Counters are zeroed before the final broadcast, which therefore reports 0 tx and 0 rx.
        txCount.set(0);
        rxCount.set(0);
        isReconnecting = false;

        sendQueue.clear();

        if (senderThread != null && senderThread.isAlive()) {
            senderThread.interrupt();
            try {
                senderThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            senderThread = null;
        }

        Thread t = serverThread;
        // The field is cleared before closing. Closing the socket makes blocking I/O on that
        // thread throw, so the join below can finish within its 1 s limit.
        serverThread = null;
        closeConnection();

        if (t != null && t.isAlive()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        sendStatusBroadcast(false, "");
    }

    private synchronized void closeConnection() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (serverSocket != null && serverSocket.isConnected()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            AppLogger.e(TAG, "Error closing connection", e);
        }
        // onDisconnect fires only if the link was marked connected at close time, so a failed
        // handshake never reports a disconnect.
        if (serverConnected) {
            serverConnected = false;
            notifyDisconnect();
        }
    }

    /**
     * Sends a local broadcast carrying the state and both counters. It calls onStatusBroadcast
     * directly on the calling thread, which is often a worker thread, not via mainHandler.
     */
    private void sendStatusBroadcast(boolean connected, String connectionInfo) {
        Intent intent = new Intent("com.dravenix.rtk.bridge.NTRIP_SERVER_STATE");
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_STATE", connected);
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO", connectionInfo);
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_RX_COUNT", rxCount.get());
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_TX_COUNT", txCount.get());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (callback != null) {
            callback.onStatusBroadcast(connected, connectionInfo);
        }
    }

    private void notifyConnect() {
        // The other callbacks are posted to the main looper, so they run on the UI thread after
        // the worker has moved on.
        mainHandler.post(() -> {
            if (callback != null) callback.onConnect();
        });
    }

    private void notifyDisconnect() {
        mainHandler.post(() -> {
            if (callback != null) callback.onDisconnect();
        });
    }

    private void notifyError(Exception e) {
        mainHandler.post(() -> {
            if (callback != null) callback.onError(e);
        });
    }

    private void notifyStatus() {
        mainHandler.post(() -> {
            if (callback != null) callback.onStatusUpdate(txCount.get(), rxCount.get());
        });
    }

    /**
     * Check if connected to NTRIP caster.
     * @return true if connected, false otherwise
     * 检查是否已连接到NTRIP转发器。
     * @return 连接时返回true，否则返回false
     */
    public boolean isConnected() {
        return serverConnected;
    }

    /**
     * Get total bytes transmitted to caster.
     * @return Transmitted byte count
     * 获取总共发送给转发器的字节数。
     * @return 发送字节数
     */
    public long getTxCount() {
        return txCount.get();
    }

    /**
     * Get total bytes received from caster.
     * @return Received byte count
     * 获取总共从转发器接收的字节数。
     * @return 接收字节数
     */
    public long getRxCount() {
        return rxCount.get();
    }

    /**
     * Get current server configuration.
     * @return ServerConfig object or null
     * 获取当前服务器配置。
     * @return ServerConfig对象或null
     */
    public ServerConfig getConfig() {
        return config;
    }

    /**
     * Check if reconnection is in progress.
     * @return true if reconnecting, false otherwise
     * 检查重新连接是否正在进行。
     * @return 重新连接时返回true，否则返回false
     */
    public boolean isReconnecting() {
        return isReconnecting;
    }
}
