/*
 * Tests the About screen's version, update, firmware and debug jobs and the
 * stream-to-mock-location job against a real service run by AppHost. Each test opens a loopback
 * ServerSocket, lets the service connect to it, and accepts the link that send, the recording
 * thread and the YModem receiver all use. The update tests use a loopback HttpServer found through
 * the version_check_url preference. A test that needs the receiver's input reads it either through
 * the recording thread or through receiveYModem, never both, so the two never compete for the same
 * bytes.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravenix.rtk.bridge.fw.YModemProtocol;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * About (J55-J58) and background (J59) jobs. The receiver is a loopback TCP peer in this test,
 * connected as a TCP profile is; it records what the app sends and, for J57, speaks YModem.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutDebugJobsTest {

    private AppHost host;
    private MainActivity activity;
    private ServerSocket peer;
    /**
     * The accepted socket. Only one test at a time sets it, and the socket is closed only when the
     * peer's listening socket or the service goes away.
     */
    private Socket link;
    /**
     * Bytes the app sent to the peer. The recording thread writes under this object's lock, and
     * tests read it after waitFor has seen enough bytes.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer http;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service first drops its end of the link, which lets the recording
        // thread's read return and end.
        host.stop();
        if (peer != null) {
            peer.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void j55VersionInfoShowsAppAndReceiverVersions() throws Exception {
        connectPeer(true);
        send("$PINFO,D10PC.2.1.7");
        // The About screen is opened only after the sentence has been parsed, so the screen shows
        // the stored version when it is built.
        host.waitFor(() -> !DeviceInfoStore.getSnapshot().getGnssHardwareVersion().isEmpty());
        openAbout();

        assertTrue(text(R.id.version_text).contains("1.0"));
        assertTrue(text(R.id.gnss_version_text), text(R.id.gnss_version_text).contains("D10PC.2.1.7"));
    }

    @Test
    public void j56UpdateCheckDownloadsAndInstalls() throws Exception {
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 picks a free port, and the base URL is built from the port the server actually
        // got.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        serve("/version.json", ("{\"versionCode\":2,\"versionName\":\"2.0\",\"releaseDate\":\"2025-01-01\","
                + "\"description\":\"fixes\",\"downloadUrl\":\"" + base + "/app.apk\"}")
                .getBytes(StandardCharsets.UTF_8));
        serve("/app.apk", apk);
        http.start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("version_check_url", base + "/version.json").apply();
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // As on a device, public Downloads lies under the external storage root.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Points the external storage root at the Downloads folder's parent, so the assertion
        // below that Downloads holds no copy checks a real location.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        openAbout();

        // The dialog already showing after About opens is kept, so the wait below ends only when
        // clicking check opens a different one, the update offer.
        android.app.Dialog permissions = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.check_update_btn).performClick();
        host.waitFor(() -> ShadowDialog.getLatestDialog() != permissions);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the download in the background, so the wait polls for the
        // install intent instead of reading it at once.
        host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package stays in the app's own storage, where no other app can replace it.
        File downloaded = new File(host.app.getCacheDir(), "rtkbridge_update.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertFalse(new File(downloads, "rtkbridge_update.apk").exists());
    }

    @Test
    public void emptyVersionDocumentShowsUpdateError() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/version.json", new byte[0]);
        http.start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("version_check_url",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/version.json").apply();
        openAbout();
        activity.findViewById(R.id.check_update_btn).performClick();
        String expected = activity.getString(R.string.update_error);
        host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void j57FirmwareUpgradeOverYModem() throws Exception {
        byte[] firmware = new byte[2500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 31);
        }
        File file = File.createTempFile("fwimg", ".bin");
        Files.write(file.toPath(), firmware);
        // No recording thread here, because receiveYModem must be the only reader of the link's
        // input.
        connectPeer(false);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Thread receiver = new Thread(() -> receiveYModem(image));
        receiver.start();
        openAbout();
        activity.findViewById(R.id.firmware_upgrade_btn).performClick();
        host.idle();
        activity.findViewById(R.id.button_firmware).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.idle();
        activity.findViewById(R.id.button_update).performClick();
        // Waiting for both the 100% label and the service's flag lets the service's final state
        // settle before the receiver thread is joined.
        host.waitFor(() -> "100%".equals(text(R.id.text_update_percent)) && !host.service.isFirmwareUpdateRunning());
        receiver.join(5000);

        // The receiver stores whole 1024-byte blocks, so the 2500-byte image comes back as 3
        // blocks, 3072 bytes. Only the first 2500 bytes are compared, and the padding is dropped.
        assertArrayEquals(firmware, Arrays.copyOf(image.toByteArray(), firmware.length));
        assertTrue(text(R.id.text_update_status).contains("Transfer complete"));
    }

    @Test
    public void j58DebugMonitorSendsTextHexPctlAndMacros() throws Exception {
        connectPeer(true);
        openAbout();
        activity.findViewById(R.id.debug_btn).performClick();
        host.idle();

        ((EditText) activity.findViewById(R.id.send_text)).setText("hello");
        activity.findViewById(R.id.send_btn).performClick();
        // The hex menu item switches the entry field to hex input, so "4142" goes out as the bytes
        // A and B. The second click below switches it back.
        shadowOf(activity).clickMenuItem(R.id.hex);
        ((EditText) activity.findViewById(R.id.send_text)).setText("4142");
        activity.findViewById(R.id.send_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.hex);
        Spinner pctlId = activity.findViewById(R.id.pctl_id_spinner);
        String id = pctlId.getItemAtPosition(0).toString();
        ((EditText) activity.findViewById(R.id.pctl_params_edit)).setText("1");
        activity.findViewById(R.id.pctl_send_btn).performClick();
        activity.findViewById(R.id.button_c1).performClick();
        // Long press edits the second macro; Save stores it and returns to the monitor.
        activity.findViewById(R.id.button_c2).performLongClick();
        host.idle();
        ((EditText) activity.findViewById(R.id.macro_name)).setText("Ping");
        ((EditText) activity.findViewById(R.id.macro_value)).setText("$PING");
        shadowOf(activity).clickMenuItem(R.id.macro_save);
        host.idle();
        assertEquals("Ping", text(R.id.button_c2));
        activity.findViewById(R.id.button_c2).performClick();

        // The PCTL sentence is framed as NMEA: $, the body, *, the XOR checksum and CR LF. The id
        // comes from the spinner's first entry, so the test follows whatever that entry is.
        String body = "PCTL," + id + ",1";
        String expected = "hello\r\nAB\r\n$" + body + "*" + checksum(body) + "\r\n"
                + "$PCTL,cfg-sys,version*47\r\n$PING\r\n";
        // Output arrives on the reader thread, so the test waits until enough bytes are in. The
        // text is ASCII, so the character count equals the byte count.
        host.waitFor(() -> received.size() >= expected.length());
        assertEquals(expected, received.toString());
    }

    /** Records what the app hands to the location manager's test provider. */
    @Implements(LocationManager.class)
    public static class RecordingLocationManager extends ShadowLocationManager {
        /**
         * Static and copy-on-write because the app's thread adds locations while the test thread
         * reads them. It is cleared at the start of the test.
         */
        static final List<Location> PUSHED = new CopyOnWriteArrayList<>();

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            PUSHED.add(location);
        }
    }

    /** The streamed fix is parsed and handed on as the GPS provider's mock location. */
    @Test
    @Config(shadows = RecordingLocationManager.class)
    public void j59StreamFeedsMockLocation() throws Exception {
        RecordingLocationManager.PUSHED.clear();
        // The preference is set before the activity starts, so the app sees mock_location enabled
        // when it starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("mock_location", true).apply();
        activity = host.startMainActivity().get();
        connectPeer(true);
        // The condition resends the GGA sentence on each poll, about every 50 ms, until a location
        // has been recorded. Checked exceptions are rethrown as AssertionError because a
        // BooleanSupplier cannot throw them.
        host.waitFor(() -> {
            try {
                send("$GNGGA,123519.00,4807.0380,N,01131.0000,E,4,04,0.8,545.4,M,46.9,M,1.0,0000");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !RecordingLocationManager.PUSHED.isEmpty();
        });

        Location pushed = RecordingLocationManager.PUSHED.get(0);
        assertEquals(LocationManager.GPS_PROVIDER, pushed.getProvider());
        // NMEA gives degrees and minutes: 4807.0380 is 48 degrees plus 7.0380/60, which is
        // 48.1173. 01131.0000 is 11 degrees plus 31/60, which is 11.5166667.
        assertEquals(48.1173, pushed.getLatitude(), 1e-7);
        assertEquals(11.5166667, pushed.getLongitude(), 1e-7);
    }

    // ---- shared steps ----

    private void openAbout() {
        activity = host.startMainActivity().get();
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        // Selects the About item through the activity's listener directly, then idles so the
        // screen's views exist for findViewById.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Connects the service to a loopback peer as a TCP profile would; record keeps what it gets. */
    private void connectPeer(boolean record) throws Exception {
        // Port 0 picks a free loopback port, with a backlog of 1. connectReceiver returns once the
        // service reports connected, which the backlog allows before accept runs, so accept then
        // returns at once.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        host.connectReceiver(peer.getLocalPort());
        link = peer.accept();
        if (record) {
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try (InputStream in = link.getInputStream()) {
                    int n;
                    // read returns -1 when the link closes, which ends the thread. Errors raised
                    // while closing are dropped.
                    while ((n = in.read(buffer)) > 0) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void send(String sentence) throws Exception {
        // The checksum covers the text between the leading $ and the *, so the first character is
        // cut off.
        String body = sentence.substring(1);
        link.getOutputStream().write((sentence + "*" + checksum(body) + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * XOR of every character, written as two uppercase hex digits. For example, the test expects
     * 47 for PCTL,cfg-sys,version.
     */
    private static String checksum(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("%02X", sum);
    }

    /** A receiver in update mode: 'C' after the ALS switch, ACK per frame, 'C' after info and EOT. */
    private void receiveYModem(ByteArrayOutputStream image) {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            OutputStream out = link.getOutputStream();
            byte[] header = new byte[6];
            // The first message is a 6-byte header whose bytes 4 and 5 hold a little-endian
            // payload length. The payload plus 2 more bytes are skipped before 'C' invites the
            // transfer.
            in.readFully(header);
            in.readFully(new byte[(header[4] & 0xFF) + ((header[5] & 0xFF) << 8) + 2]);
            out.write(YModemProtocol.C);
            boolean eot = false;
            while (true) {
                int type = in.read();
                if (type == YModemProtocol.EOT) {
                    eot = true;
                    out.write(new byte[]{YModemProtocol.ACK, YModemProtocol.C});
                    continue;
                }
                // Each frame carries a block number, its complement, the data (1024 for STX, 128
                // otherwise) and a 2-byte CRC. That is why the data starts at offset 2. At end of
                // stream read gives -1, readFully then throws, and the catch ends the thread.
                byte[] frame = new byte[(type == YModemProtocol.STX ? 1024 : 128) + 4];
                in.readFully(frame);
                if (type == YModemProtocol.STX) {
                    image.write(frame, 2, 1024);
                    out.write(YModemProtocol.ACK);
                } else if (!eot) {
                    out.write(new byte[]{YModemProtocol.ACK, YModemProtocol.C});
                } else {
                    out.write(YModemProtocol.ACK);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void serve(String path, byte[] body) {
        http.createContext(path, exchange -> {
            // The exact length is sent in the headers, so an empty body is a zero-length 200
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
