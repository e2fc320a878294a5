/*
 * Stand-in for an NTRIP caster, for tests and manual runs: it is not part of the app.
 *
 * Usage: java stubs/caster/CasterStandIn.java <port> <rtcmFile> [user:pass] [storeDir]
 *
 * Listens on 127.0.0.1:<port> (0 picks a free port; the chosen one is printed as
 * "listening on 127.0.0.1:<port>"). The mountpoint it serves is the file's name up to its first
 * '.', e.g. BASE for base.rtcm3 -> "BASE" (case kept as in the file name).
 * - "GET / ..." (or a GET on an unknown mountpoint) is answered with a sourcetable: one STR line
 *   for the mountpoint, then ENDSOURCETABLE.
 * - "GET /<mount> ..." gets "ICY 200 OK", then the file at 2000 bytes/s, whole RTCM3 frames at a
 *   time, from the start again when it ends. With user:pass given, a request without that Basic
 *   authorization gets "401 Unauthorized". Bytes the client sends (GGA) are logged.
 * - "SOURCE <pass> /<mount>" (NTRIP 1.0 server push) gets "ICY 200 OK" when pass matches the
 *   password of user:pass (any pass when none is given), else "ERROR - Bad Password"; what follows
 *   is appended to <storeDir>/<mount>.rtcm (storeDir defaults to the current directory).
 * Every request line and every push/serve total is logged to stdout.
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class CasterStandIn {

    private static final int BYTES_PER_SECOND = 2000;

    private static byte[] data;
    private static String mount;
    private static String userPass;
    private static Path storeDir = Paths.get(".");

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CasterStandIn <port> <rtcmFile> [user:pass] [storeDir]");
            System.exit(2);
        }
        Path file = Paths.get(args[1]);
        data = Files.readAllBytes(file);
        if (data.length == 0) {
            System.err.println("empty file: " + file);
            System.exit(2);
        }
        String name = file.getFileName().toString();
        mount = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        if (args.length > 2 && !args[2].isEmpty()) {
            userPass = args[2];
        }
        if (args.length > 3) {
            storeDir = Paths.get(args[3]);
            Files.createDirectories(storeDir);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8,
                InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort() + " mountpoint /" + mount);
        System.out.flush();
        while (true) {
            Socket client = server.accept();
            Thread t = new Thread(() -> handle(client), "client");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void handle(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String request = readLine(in);
            String auth = null;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                if (h.toLowerCase().startsWith("authorization:")) {
                    auth = h.substring(h.indexOf(':') + 1).trim();
                }
            }
            log("REQ " + request + (auth != null ? " (auth)" : ""));
            String[] parts = request.split(" ");
            if (parts.length >= 3 && parts[0].equals("SOURCE")) {
                push(in, out, parts[1], parts[2]);
            } else if (parts.length >= 2 && parts[0].equals("GET")) {
                String path = parts[1].startsWith("/") ? parts[1].substring(1) : parts[1];
                if (!path.equals(mount)) {
                    sourcetable(out);
                } else if (userPass != null && !("Basic " + Base64.getEncoder().encodeToString(
                        userPass.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                    out.write(("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/" + mount
                            + "\"\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    log("401 for /" + path);
                } else {
                    out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                    serve(in, out);
                }
            } else {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            log("client gone: " + e.getMessage());
        }
    }

    private static void sourcetable(OutputStream out) throws IOException {
        String body = "STR;" + mount + ";" + mount + ";RTCM 3;;2;GPS+GLO+GAL+BDS;STANDIN;XXX;0.00;0.00;0;0;"
                + "CasterStandIn;none;" + (userPass != null ? "B" : "N") + ";N;2000;\r\n"
                + "ENDSOURCETABLE\r\n";
        out.write(("SOURCETABLE 200 OK\r\nServer: CasterStandIn\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
        log("sourcetable sent");
    }

    /** Sends the file, whole RTCM3 frames at a time when it has them, until the client goes. */
    private static void serve(InputStream in, OutputStream out) throws IOException, InterruptedException {
        long sent = 0;
        int pos = 0;
        byte[] buf = new byte[1024];
        try {
            while (true) {
                int end = pos + Math.min(256, data.length - pos);
                if ((data[pos] & 0xFF) == 0xD3 && pos + 3 <= data.length) {
                    int frameEnd = pos + ((data[pos + 1] & 0x03) << 8 | (data[pos + 2] & 0xFF)) + 6;
                    end = Math.min(frameEnd, data.length);
                }
                out.write(data, pos, end - pos);
                out.flush();
                sent += end - pos;
                while (in.available() > 0) {
                    int n = in.read(buf);
                    log("from client: " + new String(buf, 0, n, StandardCharsets.US_ASCII).trim());
                }
                Thread.sleep(Math.max(1, (end - pos) * 1000L / BYTES_PER_SECOND));
                pos = end < data.length ? end : 0;
            }
        } finally {
            log("served " + sent + " bytes of /" + mount);
        }
    }

    private static void push(InputStream in, OutputStream out, String pass, String path) throws IOException {
        String target = path.startsWith("/") ? path.substring(1) : path;
        String expected = userPass == null ? null : userPass.substring(userPass.indexOf(':') + 1);
        if (target.isEmpty() || target.contains("/") || target.contains("..")
                || (expected != null && !expected.equals(pass))) {
            out.write("ERROR - Bad Password\r\n".getBytes(StandardCharsets.US_ASCII));
            log("SOURCE refused for /" + target);
            return;
        }
        out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        long stored = 0;
        byte[] buf = new byte[4096];
        try (FileOutputStream file = new FileOutputStream(storeDir.resolve(target + ".rtcm").toFile(), true)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                file.write(buf, 0, n);
                file.flush();
                stored += n;
            }
        } finally {
            log("stored " + stored + " bytes for /" + target);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
