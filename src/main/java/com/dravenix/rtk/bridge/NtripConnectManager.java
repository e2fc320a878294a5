package com.dravenix.rtk.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravenix.rtk.bridge.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/** NTRIP Client / NTRIP 客户端管理类
 * Receives correction data from an NTRIP caster mountpoint or a raw TCP source.
 * 从NTRIP转发器挂载点或TCP数据源接收差分数据。<br><br>
 *
 * The received bytes go to the callback (the service writes them to the receiver); the latest
 * GGA handed in by setGga is sent back periodically. State goes out as NTRIP_STATE broadcasts.
 * 接收的数据交给回调；定期回传最新的GGA；状态通过NTRIP_STATE广播发出。
 */
public class NtripConnectManager {
    private static final String TAG = "NtripConnectManager";

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int HANDSHAKE_TIMEOUT = 10000;
    /** Blocking reads wake up this often to send GGA and to check for a stalled stream. */
    private static final int READ_TIMEOUT = 1000;
    private static final int DATA_TIMEOUT = 30000;
    private static final int RETRY_INTERVAL = 2000;
    private static final int MAX_RETRY_COUNT = 3;
    private static final int BUFFER_SIZE = 2048;
    private static final int STATUS_INTERVAL = 1000;
    private static final int GGA_INTERVAL = 5000;
    private static final String AGENT_STRING = "NTRIP RTKBridge/1.0";

    /** Kind of correction source a profile points at 差分源类型 */
    public enum CorrectionProfileType {
        /** NTRIP caster mountpoint NTRIP转发器挂载点 */
        NTRIP,
        /** Raw TCP stream, no handshake 原始TCP数据流 */
        TCP
    }

    /** Callback interface for client events 客户端事件回调接口 */
    public interface NtripCallback {
        /** Called on the main thread when the stream is up 数据流建立时调用 */
        void onConnect();
        /** Called on the main thread when a live stream drops 数据流断开时调用 */
        void onDisconnect();
        /** Called on the main thread when connecting finally fails 连接最终失败时调用 */
        void onError(Exception e);
        /**
         * Called on the client thread with each chunk of correction data. The array is a copy.
         * 在客户端线程上调用，传入每段差分数据（副本）。
         */
        void onDataReceived(byte[] data);
    }

    /**
     * Correction profile 差分配置<br>
     * Stores connection parameters; toLinkString gives the JSON form that the screens store and
     * hand to the service, and the String constructor parses it back.
     * 存储连接参数；toLinkString 生成 JSON 字符串，String 构造函数将其解析回来。
     */
    public static class NtripConfig {
        private final CorrectionProfileType type;
        private final String profileName;
        private final String host;
        private final int port;
        private final String mountpoint;
        private final String username;
        private final String password;
        private final boolean needGGA;

        public NtripConfig(CorrectionProfileType type, @Nullable String profileName, String host, int port,
                           String mountpoint, String username, String password, boolean needGGA) {
            this.type = type == null ? CorrectionProfileType.NTRIP : type;
            this.host = host == null ? "" : host;
            this.port = port;
            this.mountpoint = mountpoint == null ? "" : mountpoint;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.needGGA = needGGA;
            // An empty name gets the same default the edit dialog gives.
            this.profileName = profileName == null || profileName.isEmpty()
                    ? (this.type == CorrectionProfileType.TCP
                        ? this.host + ":" + port + " (TCP)"
                        : this.host + ":" + port + "/" + this.mountpoint)
                    : profileName;
        }

        /**
         * Parse a config from its link string.
         * @throws IllegalArgumentException if the string is not a valid link string
         * 从链接字符串解析配置。
         */
        public NtripConfig(String link) {
            this(parseLink(link));
        }

        private NtripConfig(JSONObject json) {
            this(CorrectionProfileType.TCP.name().equals(json.optString("type"))
                            ? CorrectionProfileType.TCP : CorrectionProfileType.NTRIP,
                    json.optString("name"),
                    json.optString("host"),
                    json.optInt("port", 2101),
                    json.optString("mountpoint"),
                    json.optString("username"),
                    json.optString("password"),
                    json.optBoolean("needGGA", false));
        }

        private static JSONObject parseLink(String link) {
            if (link == null || link.trim().isEmpty()) {
                throw new IllegalArgumentException("Empty correction link");
            }
            try {
                JSONObject json = new JSONObject(link);
                if (json.optString("host").isEmpty()) {
                    throw new IllegalArgumentException("Correction link has no host");
                }
                return json;
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid correction link", e);
            }
        }

        public CorrectionProfileType getType() {
            return type;
        }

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

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public boolean getNeedGGA() {
            return needGGA;
        }

        /**
         * Generate the link string (JSON with every field).
         * 生成链接字符串（包含所有字段的JSON）。
         */
        public String toLinkString() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type.name());
                json.put("name", profileName);
                json.put("host", host);
                json.put("port", port);
                json.put("mountpoint", mountpoint);
                json.put("username", username);
                json.put("password", password);
                json.put("needGGA", needGGA);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json.toString();
        }

        /** Profiles are equal when every field is equal 所有字段相同即相等 */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NtripConfig)) return false;
            NtripConfig other = (NtripConfig) o;
            return type == other.type && port == other.port && needGGA == other.needGGA
                    && profileName.equals(other.profileName) && host.equals(other.host)
                    && mountpoint.equals(other.mountpoint) && username.equals(other.username)
                    && password.equals(other.password);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, profileName, host, port, mountpoint, username, password, needGGA);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private final Context context;
    private final NtripCallback callback;
    private final Handler mainHandler;

    private volatile boolean running = false;
    private volatile boolean clientConnected = false;
    private volatile String lastGga;
    private final AtomicLong rxCount = new AtomicLong(0);
    private final AtomicLong txCount = new AtomicLong(0);

    private NtripConfig config;
    private volatile Socket socket;
    private Thread clientThread;

    /**
     * @param context Context for the NTRIP_STATE broadcasts 用于广播的上下文
     * @param callback Receives data and state changes 接收数据和状态变化
     */
    public NtripConnectManager(Context context, NtripCallback callback) {
        this.context = context;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Connect to the source the config names, dropping any current connection first. A failed
     * attempt or a dropped stream is retried MAX_RETRY_COUNT times; a caster's refusal is not.
     * 连接到配置指定的数据源，先断开已有连接。
     */
    public synchronized void connect(NtripConfig config) {
        disconnect();
        this.config = config;
        rxCount.set(0);
        txCount.set(0);
        running = true;
        clientThread = new Thread(this::clientTask, "NtripClientThread");
        clientThread.setDaemon(true);
        clientThread.start();
    }

    /**
     * Disconnect and stop retrying. 断开连接并停止重连。
     */
    public synchronized void disconnect() {
        running = false;
        clientConnected = false;
        Thread t = clientThread;
        clientThread = null;
        closeSocket();
        if (t != null && t.isAlive()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (t != null) {
            sendStatusBroadcast(false, "");
        }
    }

    /**
     * Hand in the receiver's latest GGA sentence; it is sent to the source every GGA_INTERVAL.
     * 传入接收机最新的GGA语句，每隔GGA_INTERVAL发送给数据源。
     */
    public void setGga(String gga) {
        lastGga = gga;
    }

    private void clientTask() {
        int retryCount = 0;
        while (running) {
            try {
                openAndReceive();
                throw new IOException("Connection closed by server");
            } catch (IOException e) {
                if (!running) {
                    break;
                }
                boolean wasConnected;
                synchronized (this) {
                    if (clientThread != Thread.currentThread()) {
                        break;
                    }
                    wasConnected = clientConnected;
                    clientConnected = false;
                    closeSocket();
                }
                AppLogger.w(TAG, "Correction link failed: " + e.getMessage());
                if (wasConnected) {
                    retryCount = 0;
                    mainHandler.post(callback::onDisconnect);
                }
                // A caster's refusal (bad credentials, unknown mountpoint) is final.
                if (!(e instanceof ProtocolException) && retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    sendStatusBroadcast(false, "Reconnecting (" + retryCount + "/" + MAX_RETRY_COUNT + ")...");
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        break;
                    }
                    continue;
                }
                running = false;
                sendStatusBroadcast(false, "Connection failed: " + e.getMessage());
                mainHandler.post(() -> callback.onError(e));
            }
        }
    }

    private void openAndReceive() throws IOException {
        NtripConfig cfg = config;
        Socket s = new Socket();
        socket = s;
        if (!running) {
            throw new IOException("Disconnected");
        }
        s.setKeepAlive(true);
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(cfg.getHost(), cfg.getPort()), CONNECT_TIMEOUT);
        s.setSoTimeout(HANDSHAKE_TIMEOUT);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();

        if (cfg.getType() == CorrectionProfileType.TCP) {
            markConnected("TCP connected successfully");
        } else {
            sendStatusBroadcast(false, "Server connected successfully");
            sendRequest(out, cfg);
            sendStatusBroadcast(false, "Request sent successfully");
            String status = readResponseHeader(in);
            markConnected("Server accepted connection: " + status);
        }

        s.setSoTimeout(READ_TIMEOUT);
        boolean sendGga = cfg.getType() == CorrectionProfileType.NTRIP || cfg.getNeedGGA();
        byte[] buffer = new byte[BUFFER_SIZE];
        long lastData = System.currentTimeMillis();
        long lastGgaSent = 0;
        long lastStatus = 0;
        while (running) {
            long now = System.currentTimeMillis();
            String gga = lastGga;
            if (sendGga && gga != null && now - lastGgaSent >= GGA_INTERVAL) {
                byte[] line = (gga.trim() + "\r\n").getBytes(StandardCharsets.US_ASCII);
                out.write(line);
                out.flush();
                txCount.addAndGet(line.length);
                lastGgaSent = now;
            }
            int n;
            try {
                n = in.read(buffer);
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() - lastData > DATA_TIMEOUT) {
                    throw new IOException("No data for " + DATA_TIMEOUT / 1000 + " s");
                }
                continue;
            }
            if (n < 0) {
                return;
            }
            lastData = System.currentTimeMillis();
            rxCount.addAndGet(n);
            callback.onDataReceived(Arrays.copyOf(buffer, n));
            if (lastData - lastStatus >= STATUS_INTERVAL) {
                sendStatusBroadcast(true, "");
                lastStatus = lastData;
            }
        }
    }

    /**
     * Asks the caster for its sourcetable (the client's request with an empty mountpoint) and
     * returns the mountpoints of its STR lines. Blocks, so call it off the main thread.
     * 获取转发器的源列表，返回 STR 行中的挂载点。
     */
    static List<String> fetchMountpoints(String host, int port) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            s.setSoTimeout(HANDSHAKE_TIMEOUT);
            sendRequest(s.getOutputStream(), new NtripConfig(CorrectionProfileType.NTRIP, null,
                    host, port, "", "", "", false));
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String status = reader.readLine();
            if (status == null || !status.contains(" 200")) {
                throw new ProtocolException("No sourcetable: " + status);
            }
            List<String> mountpoints = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null && !line.startsWith("ENDSOURCETABLE")) {
                String[] fields = line.split(";", 3);
                if (fields.length > 2 && "STR".equals(fields[0]) && !fields[1].isEmpty()) {
                    mountpoints.add(fields[1]);
                }
            }
            return mountpoints;
        }
    }

    /** NTRIP 1.0 request; casters of version 2 answer it too. NTRIP 1.0 请求。 */
    private static void sendRequest(OutputStream out, NtripConfig cfg) throws IOException {
        StringBuilder request = new StringBuilder()
                .append("GET /").append(cfg.getMountpoint()).append(" HTTP/1.0\r\n")
                .append("Host: ").append(cfg.getHost()).append(":").append(cfg.getPort()).append("\r\n")
                .append("User-Agent: ").append(AGENT_STRING).append("\r\n")
                .append("Accept: */*\r\n");
        if (!cfg.getUsername().isEmpty() || !cfg.getPassword().isEmpty()) {
            String auth = cfg.getUsername() + ":" + cfg.getPassword();
            request.append("Authorization: Basic ")
                    .append(Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                    .append("\r\n");
        }
        request.append("Connection: close\r\n\r\n");
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        AppLogger.d(TAG, "Sent GET request for mountpoint: " + cfg.getMountpoint());
    }

    /**
     * Reads the status line; "ICY 200 OK" data follows at once, an HTTP 200 header is read up to
     * its empty line. Anything else is a refusal.
     * 读取响应状态行；其他响应视为拒绝。
     */
    private String readResponseHeader(InputStream in) throws IOException {
        String status = readLine(in);
        AppLogger.d(TAG, "Caster response: " + status);
        if (status.startsWith("ICY 200")) {
            return status;
        }
        if (status.startsWith("HTTP/") && status.contains(" 200")) {
            while (!readLine(in).isEmpty()) {
                // skip header fields
            }
            return status;
        }
        if (status.startsWith("SOURCETABLE")) {
            throw new ProtocolException("Mountpoint not found: " + config.getMountpoint());
        }
        throw new ProtocolException("Server rejected request: " + status);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
            if (line.length() > 1024) break;
        }
        if (c == -1 && line.length() == 0) {
            throw new IOException("No response from server");
        }
        return line.toString();
    }

    private void markConnected(String info) {
        synchronized (this) {
            if (!running || clientThread != Thread.currentThread()) {
                return;
            }
            clientConnected = true;
        }
        AppLogger.i(TAG, info);
        sendStatusBroadcast(true, info);
        mainHandler.post(callback::onConnect);
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                AppLogger.e(TAG, "Error closing connection", e);
            }
        }
    }

    private void sendStatusBroadcast(boolean connected, String connectionInfo) {
        Intent intent = new Intent("com.dravenix.rtk.bridge.NTRIP_STATE");
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_STATE", connected);
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_CONN_INFO", connectionInfo);
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_RX_COUNT", rxCount.get());
        intent.putExtra("com.dravenix.rtk.bridge.extra.NTRIP_TX_COUNT", txCount.get());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isConnected() {
        return clientConnected;
    }

    public long getRxCount() {
        return rxCount.get();
    }

    public long getTxCount() {
        return txCount.get();
    }

    /** The config of the current or last connection, or null 当前连接的配置 */
    @Nullable
    public NtripConfig getConfig() {
        return config;
    }
}
