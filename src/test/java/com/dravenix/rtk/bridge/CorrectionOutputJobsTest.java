/*
 * Drives the app's NTRIP client and output pages from the drawer under Robolectric, and checks
 * what they store in the default SharedPreferences, what reaches the receiver's log file and what
 * the caster writes to its folder. setUp copies a recorded RTCM file as the caster's BASE mount,
 * starts the receiver and caster processes through AppHost, creates a project, starts MainActivity
 * and connects the receiver. Each test then opens a drawer page and works its dialogs through
 * addProfile, addOutputProfile, clickRow and saveDialog, with host.idle after each UI step.
 * Network results arrive on other threads, so they are polled with host.waitFor. tearDown calls
 * host.stop after every test.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J44-J48 from the drawer: correction profiles and the NTRIP/TCP client (caster stand-in to the
 * receiver stand-in), output profiles, the NTRIP server (SOURCE push to the caster stand-in) and
 * the TCP server. The receiver stand-in streams receiver.nmea (NMEA and an RTCM 1005 frame).
 */
@RunWith(RobolectricTestRunner.class)
public class CorrectionOutputJobsTest {

    /**
     * Gives each test its own directory for the receiver log, the caster folder and the mount
     * copy; JUnit deletes it once the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Written by the receiver process started in setUp; the client test polls it for the bytes the
     * caster served.
     */
    private File receiverLog;
    /**
     * Folder the caster is started with; the NTRIP server test expects the pushed stream in it as
     * PUSH.rtcm.
     */
    private File casterDir;
    /**
     * Port returned by host.startStandIn, entered into every caster profile.
     */
    private int casterPort;
    /**
     * Content of the recorded file the caster serves, kept so its first bytes can be looked for in
     * the receiver log.
     */
    private byte[] rtcm;

    @Before
    public void setUp() throws Exception {
        receiverLog = tmp.newFile("receiver.log");
        casterDir = tmp.newFolder("caster");
        // Loaded from the test classpath; new File(URI) works only for a file: URI, so the
        // resource must be a plain file rather than a jar entry.
        File base = new File(getClass().getResource("/rtcm/base-1005-1019-msm4.rtcm3").toURI());
        rtcm = Files.readAllBytes(base.toPath());
        // The same bytes are copied under the name BASE.rtcm3, and the tests expect the caster to
        // list this mount as BASE.
        File mount = new File(tmp.getRoot(), "BASE.rtcm3");
        Files.copy(base.toPath(), mount.toPath());
        host = new AppHost();
        // Returns the port the receiver listens on, which is handed to connectReceiver once the
        // activity is up.
        int receiverPort = host.startReceiver("/receiver.nmea", "4000", receiverLog.getPath());
        casterPort = host.startStandIn("stubs/caster/CasterStandIn.java", "0", mount.getPath(), "",
                casterDir.getPath());
        host.createProject("Site", true);
        controller = host.startMainActivity();
        activity = controller.get();
        host.connectReceiver(receiverPort);
    }

    @After
    public void tearDown() {
        // Runs after every test, a failed one too.
        host.stop();
    }

    @Test
    public void correctionProfilesAreAddedEditedDeletedAndKept() {
        host.openDrawerItem(activity, R.id.nav_ntrip_config);
        addProfile(false, "Caster", "127.0.0.1", casterPort, "BASE", "pw");
        addProfile(true, "Raw", "127.0.0.1", 2102, null, null);
        clickRow(R.id.ntrip_connections_list, 0, R.id.btn_edit);
        EditText name = latestDialog().findViewById(R.id.edit_name);
        name.setText("Caster 2");
        saveDialog();
        clickRow(R.id.ntrip_connections_list, 1, R.id.btn_delete);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals(1, prefs.getInt("ntrip_client_count", 0));
        // The text before the first newline is skipped and the rest is parsed by NtripConfig;
        // limit 2 keeps later newlines in that rest, and a missing key gives "" whose [1] fails
        // the test.
        NtripConnectManager.NtripConfig kept = new NtripConnectManager.NtripConfig(
                prefs.getString("ntrip_client_config_0", "").split("\n", 2)[1]);
        assertEquals("Caster 2", kept.getProfileName());
        assertEquals("BASE", kept.getMountpoint());
        // After leaving for the output page and coming back, the list must still show one row.
        host.openDrawerItem(activity, R.id.nav_output);
        host.openDrawerItem(activity, R.id.nav_ntrip_config);
        assertEquals(1, this.<RecyclerView>view(R.id.ntrip_connections_list).getAdapter().getItemCount());
        // The add dialog can be left by its Cancel button.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ntrip_add));
        host.idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Cancel must be visible before it is clicked, because performClick fires the listener
        // even on a hidden button.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ntripPageStaysAcrossRotation() {
        host.openDrawerItem(activity, R.id.nav_ntrip_config);
        // Rebuilds the activity as a rotation would; controller.get then returns the new instance,
        // so the field is refreshed before use.
        controller.recreate();
        activity = controller.get();
        host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof NtripFragment);
    }

    @Test
    public void ntripClientBringsCasterCorrectionsToReceiver() throws Exception {
        host.openDrawerItem(activity, R.id.nav_ntrip_config);
        // The mountpoint is picked from the caster's sourcetable.
        addProfile(false, "Caster", "127.0.0.1", casterPort, null, "pw");
        // The stored profile must carry the first sourcetable entry, BASE.
        NtripConnectManager.NtripConfig saved = new NtripConnectManager.NtripConfig(PreferenceManager
                .getDefaultSharedPreferences(host.app).getString("ntrip_client_config_0", "").split("\n", 2)[1]);
        assertEquals("BASE", saved.getMountpoint());
        view(R.id.btn_connect).performClick();
        host.idle();
        // Uppercase hex of the first 12 bytes the caster serves; the test expects the receiver log
        // to record received data in this form.
        String firstFrame = hex(rtcm, 0, 12);
        // Polled, since the bytes travel from the caster through the app to the receiver on other
        // threads.
        host.waitFor(() -> read(receiverLog).contains(firstFrame));
        assertTrue(host.service.isNtripClientConnected());
        // The connect button's label turns to Disconnect once the client is up, which may happen
        // after the service reports the connection.
        host.waitFor(() -> "Disconnect".contentEquals(this.<android.widget.Button>view(R.id.btn_connect).getText()));
    }

    @Test
    public void outputProfilesAreAddedEditedDeletedAndKept() {
        host.openDrawerItem(activity, R.id.nav_output);
        // The first visit migrates the TCP server profile on port 9999.
        addOutputProfile(false, "Push", "127.0.0.1", casterPort, "PUSH", "pw");
        // Row 0 is the migrated TCP server profile and row 1 the new Push profile; Push gets port
        // 2111, then row 0 is deleted, leaving Push alone.
        clickRow(R.id.output_connections_list, 1, R.id.btn_edit);
        EditText port = latestDialog().findViewById(R.id.edit_port);
        port.setText("2111");
        saveDialog();
        clickRow(R.id.output_connections_list, 0, R.id.btn_delete);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals(1, prefs.getInt("output_profile_count", 0));
        // Same layout as the client entries: the text after the first newline is the profile
        // config.
        OutputProfileConfig kept = new OutputProfileConfig(
                prefs.getString("output_profile_config_0", "").split("\n", 2)[1]);
        assertEquals(2111, kept.getPort());
        assertEquals("PUSH", kept.getMountpoint());
        host.openDrawerItem(activity, R.id.nav_ntrip_config);
        host.openDrawerItem(activity, R.id.nav_output);
        assertEquals(1, this.<RecyclerView>view(R.id.output_connections_list).getAdapter().getItemCount());
    }

    @Test
    public void ntripServerPushesReceiverRtcmToCaster() {
        host.openDrawerItem(activity, R.id.nav_output);
        // This profile pushes to the caster under mount PUSH.
        addOutputProfile(false, "Push", "127.0.0.1", casterPort, "PUSH", "pw");
        view(R.id.btn_output_connect).performClick();
        host.idle();
        // The caster keeps what was pushed to a mount as <mount>.rtcm in its folder.
        File stored = new File(casterDir, "PUSH.rtcm");
        // receiver.nmea carries one RTCM 1005 frame: D3 00 13 3E D0 ...
        host.waitFor(() -> stored.length() > 0 && hex(readBytes(stored), 0, 5).equals("D300133ED0"));
        assertTrue(host.service.isNtripServerConnected());
    }

    @Test
    public void tcpServerGivesClientTheReceiverBytes() throws Exception {
        // A free port is found by binding port 0 and closing the socket at once; it is then given
        // to the TCP server profile.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host.openDrawerItem(activity, R.id.nav_output);
        // TCP type with an empty name; address, mount and password are left untouched in that
        // branch.
        addOutputProfile(true, "", null, port, null, null);
        view(R.id.btn_output_connect).performClick();
        host.idle();
        // The client can connect only once the server listens, so the service is polled first.
        host.waitFor(host.service::isTcpServerRunning);
        try (Socket client = new Socket("127.0.0.1", port)) {
            // A read blocking for more than 10 s throws and fails the test instead of hanging.
            client.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.US_ASCII));
            String line = "";
            // Reads at most 20 lines until the GGA line of receiver.nmea appears; a closed stream
            // gives null, which ends the loop and makes the assertion throw.
            for (int i = 0; i < 20 && line != null && !line.contains("$GNGGA,123519.00"); i++) {
                line = in.readLine();
            }
            assertTrue(line.contains("$GNGGA,123519.00"));
        }
        host.waitFor(() -> "Disconnect".contentEquals(this.<android.widget.Button>view(R.id.btn_output_connect).getText()));
    }

    // ---- driving the screens ----

    private void addProfile(boolean tcp, String name, String address, int port, String mount, String pass) {
        // Opens the add dialog and fills it; spinner position 1 switches the profile type to TCP,
        // which gets no mount or credentials.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ntrip_add));
        host.idle();
        Dialog dialog = latestDialog();
        if (tcp) {
            ((Spinner) dialog.findViewById(R.id.spinner_profile_type)).setSelection(1);
        }
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_address)).setText(address);
        ((EditText) dialog.findViewById(R.id.edit_port)).setText(String.valueOf(port));
        // With no mount given, refresh fetches the sourcetable and shows it as a second dialog;
        // the wait ends once that list dialog is the latest, and its first row is picked.
        if (!tcp && mount == null) {
            dialog.findViewById(R.id.btn_refresh_mountpoint).performClick();
            host.waitFor(() -> latestDialog() != dialog);
            ListView mountpoints = ((AlertDialog) latestDialog()).getListView();
            mountpoints.performItemClick(null, 0, 0);
            host.idle();
        } else if (!tcp) {
            ((EditText) dialog.findViewById(R.id.edit_mountpoint)).setText(mount);
        }
        if (!tcp) {
            ((EditText) dialog.findViewById(R.id.edit_username)).setText("user");
            ((EditText) dialog.findViewById(R.id.edit_password)).setText(pass);
        }
        // Saves the profile dialog held from the start, because latestDialog may now point at the
        // mountpoint list.
        saveDialog((AlertDialog) dialog);
    }

    private void addOutputProfile(boolean tcp, String name, String address, int port, String mount,
            String pass) {
        // The output page answers the same ntrip_add menu item with its own add dialog.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ntrip_add));
        host.idle();
        Dialog dialog = latestDialog();
        if (tcp) {
            ((Spinner) dialog.findViewById(R.id.spinner_profile_type)).setSelection(1);
        } else {
            ((EditText) dialog.findViewById(R.id.edit_address)).setText(address);
            ((EditText) dialog.findViewById(R.id.edit_mountpoint)).setText(mount);
            ((EditText) dialog.findViewById(R.id.edit_password)).setText(pass);
        }
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_port)).setText(String.valueOf(port));
        saveDialog();
    }

    private Dialog latestDialog() {
        // The most recently shown dialog, or null if none; the assertion turns null into a plain
        // failure.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private void saveDialog() {
        saveDialog((AlertDialog) latestDialog());
    }

    private void saveDialog(AlertDialog dialog) {
        // Pending work is run both before and after the click; a dialog still showing means its
        // input was refused.
        host.idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue("dialog kept open", !dialog.isShowing());
    }

    private void clickRow(int listId, int position, int buttonId) {
        RecyclerView list = view(listId);
        // Measured with an unspecified size and laid out in a fixed 1000x2000 box so rows get view
        // holders; without layout findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, row);
        row.itemView.findViewById(buttonId).performClick();
        host.idle();
    }

    /**
     * Unchecked: a wrong T fails at the caller's use site with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        T v = activity.findViewById(id);
        assertNotNull(v);
        return v;
    }

    /**
     * Any failure, such as the caster's file not existing yet, gives an empty array, so polled
     * conditions simply stay false.
     */
    private static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * US-ASCII keeps hex text and NMEA readable; other bytes turn into replacement characters.
     */
    private static String read(File file) {
        return new String(readBytes(file), StandardCharsets.US_ASCII);
    }

    /**
     * Formats bytes offset to offset+length-1 as uppercase hex, stopping at the array's end; &
     * 0xFF turns (byte) 0xD3, which is -45, into 211 so it prints D3. With 3 bytes stored and
     * length 5 the result has 6 characters and cannot equal a 10-character expectation.
     */
    private static String hex(byte[] b, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int k = offset; k < Math.min(b.length, offset + length); k++) {
            sb.append(String.format("%02X", b[k] & 0xFF));
        }
        return sb.toString();
    }
}
