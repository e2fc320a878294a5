/*
 * Stand-in for a GNSS receiver, for tests and manual runs: it is not part of the app.
 *
 * Usage: java stubs/receiver/ReceiverStandIn.java <port> <file> [bytesPerSecond] [logFile]
 *
 * Listens on 127.0.0.1:<port> (0 picks a free port; the chosen one is printed as
 * "listening on 127.0.0.1:<port>"). Each client gets the bytes of <file> (NMEA, RTCM3 and/or
 * ALS frames) at bytesPerSecond (default 2000), from the start again when the file ends. Every
 * byte a client sends is logged as "RX <n> bytes: <hex>" to stdout, or to logFile when given. Each
 * complete ALS frame (F1 D9, group, sub, 16-bit little-endian length, payload, two checksum bytes)
 * that is not itself an ACK/NAK is answered with an ACK-ACK frame (group 0x05, sub 0x01, payload
 * = the frame's group and sub), and logged as "ALS 0xGGSS len <n> -> ACK". A poll (empty payload)
 * of an id that an earlier frame set is answered instead with that id and the payload last set
 * ("-> POLL"), as the receiver reports its configuration.
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReceiverStandIn {

    private static byte[] data;
    private static int bytesPerSecond = 2000;
    private static PrintStream log = System.out;
    /** Payload last set per ALS id (group << 8 | sub), answered to polls of that id. */
    private static final Map<Integer, byte[]> SETTINGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ReceiverStandIn <port> <file> [bytesPerSecond] [logFile]");
            System.exit(2);
        }
        data = Files.readAllBytes(Paths.get(args[1]));
        if (args.length > 2) {
            bytesPerSecond = Math.max(1, Integer.parseInt(args[2]));
        }
        if (args.length > 3) {
            log = new PrintStream(new FileOutputStream(args[3], true), true);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8,
                InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            Queue<byte[]> acks = new ConcurrentLinkedQueue<>();
            Thread reader = new Thread(() -> readLoop(client, acks), "rx");
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(() -> streamLoop(client, acks), "tx");
            writer.setDaemon(true);
            writer.start();
        }
    }

    /**
     * Sends the file at the configured rate, looping, until the client goes. Pieces end after a
     * '\n' (or after a tenth of a second's worth of bytes), and queued ACKs go out between pieces,
     * so an ACK never lands inside an NMEA sentence.
     */
    private static void streamLoop(Socket client, Queue<byte[]> acks) {
        int slice = Math.max(1, bytesPerSecond / 10);
        int pos = 0;
        try {
            OutputStream out = client.getOutputStream();
            while (!client.isClosed()) {
                int end = pos;
                while (end < data.length && end - pos < slice) {
                    if (data[end++] == '\n') {
                        break;
                    }
                }
                out.write(data, pos, end - pos);
                for (byte[] ack; (ack = acks.poll()) != null; ) {
                    out.write(ack);
                }
                out.flush();
                long nanos = (data.length == 0 ? slice : end - pos) * 1_000_000_000L / bytesPerSecond;
                Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
                pos = end < data.length ? end : 0;
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void readLoop(Socket client, Queue<byte[]> acks) {
        byte[] pending = new byte[0];
        byte[] buf = new byte[4096];
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            int len;
            while ((len = in.read(buf)) > 0) {
                logLine("RX " + len + " bytes: " + hex(buf, 0, len));
                pending = concat(pending, Arrays.copyOf(buf, len));
                pending = answerAlsFrames(acks, pending);
            }
        } catch (IOException ignored) {
        }
    }

    /** Answers every complete ALS frame in buf and returns the bytes not yet framed. */
    private static byte[] answerAlsFrames(Queue<byte[]> acks, byte[] buf) {
        int i = 0;
        while (i < buf.length) {
            if ((buf[i] & 0xFF) != 0xF1 || (i + 1 < buf.length && (buf[i + 1] & 0xFF) != 0xD9)) {
                i++;
                continue;
            }
            if (buf.length - i < 8) {
                break;
            }
            int payloadLen = (buf[i + 4] & 0xFF) | (buf[i + 5] & 0xFF) << 8;
            int total = payloadLen + 8;
            if (buf.length - i < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, i, i + total);
            byte[] check = checksum(frame, 2, total - 4);
            if (check[0] != frame[total - 2] || check[1] != frame[total - 1]) {
                i++;
                continue;
            }
            int group = frame[2] & 0xFF;
            int sub = frame[3] & 0xFF;
            byte[] stored = SETTINGS.get(group << 8 | sub);
            if (group != 0x05 && payloadLen == 0 && stored != null) {
                acks.add(frame(group, sub, stored));
                logLine(String.format("ALS 0x%02X%02X len 0 -> POLL", group, sub));
            } else if (group != 0x05) {
                if (payloadLen > 0) {
                    SETTINGS.put(group << 8 | sub, Arrays.copyOfRange(frame, 6, 6 + payloadLen));
                }
                acks.add(frame(0x05, 0x01, new byte[]{(byte) group, (byte) sub}));
                logLine(String.format("ALS 0x%02X%02X len %d -> ACK", group, sub, payloadLen));
            }
            i += total;
        }
        return Arrays.copyOfRange(buf, i, buf.length);
    }

    private static byte[] frame(int group, int sub, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xF1;
        f[1] = (byte) 0xD9;
        f[2] = (byte) group;
        f[3] = (byte) sub;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        byte[] check = checksum(f, 2, payload.length + 4);
        f[f.length - 2] = check[0];
        f[f.length - 1] = check[1];
        return f;
    }

    /** Fletcher-8 over group, sub, length and payload, as the receiver computes it. */
    private static byte[] checksum(byte[] b, int offset, int length) {
        int a = 0;
        int c = 0;
        for (int k = offset; k < offset + length; k++) {
            a = (a + (b[k] & 0xFF)) & 0xFF;
            c = (c + a) & 0xFF;
        }
        return new byte[]{(byte) a, (byte) c};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int k = offset; k < offset + length; k++) {
            sb.append(String.format("%02X", b[k] & 0xFF));
        }
        return sb.toString();
    }

    private static synchronized void logLine(String line) {
        log.println(line);
        log.flush();
    }
}
