/*
 * Drives the Devices page of MainActivity for USB, BLE, TCP, phone GNSS and debug links under
 * Robolectric, and checks the service's state, the page's info text, preferences and the receiver
 * log. setUp grants location and Bluetooth permissions, enables the adapter, creates a project,
 * opens the Devices drawer item and keeps the DevicesFragment whose views every helper reads.
 * Peers are played through Robolectric shadows: attachUsbDevice registers a CDC device with
 * UsbManager, addBleAdvertiser adds a scan result, and connectBle starts answerPctl on a
 * background thread that answers and records every $PCTL line. For USB data, bridgeUsbToReceiver
 * copies bytes between the shadow connection's pipes and a socket to the receiver process on two
 * polling threads. tearDown stops AppHost, then interrupts the GATT thread and closes the bridge
 * socket.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Devices jobs (J35-J42), each started from the drawer's Devices item with the host part of
 * AppHost. The receiver stand-in serves TCP, and over a loopback socket also the USB device that
 * Robolectric's UsbManager shadow opens; the BLE receiver answers PCTL lines through the GATT
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * UART service and its two characteristics as built in connectBle: RX takes the app's writes,
     * TX notifies the app.
     */
    private static final UUID NUS = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Standard Bluetooth descriptor for notification configuration, attached to TX.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Used for the scanned device and the GATT connection notice, and expected back in the stored
     * BLE addresses.
     */
    private static final String BLE_ADDRESS = "11:22:33:44:55:66";

    private AppHost host;
    private DevicesFragment devices;
    /**
     * Set by startReceiver; read after a USB connect to count ACKs and find the commands that were
     * sent.
     */
    private File receiverLog;
    /**
     * Socket to the receiver for the USB bridge; closing it in tearDown ends the bridge threads.
     */
    private Socket usbBridge;
    /**
     * Thread running answerPctl; interrupted in tearDown.
     */
    private Thread bleReceiver;
    /**
     * Every $PCTL line the app wrote over BLE, in order; answerPctl appends under a lock on the
     * list.
     */
    private final List<String> pctlSent = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Granted up front, before the activity starts.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.createProject("Devices", true);
        MainActivity activity = host.startMainActivity().get();
        host.openDrawerItem(activity, R.id.nav_devices);
        // Finds the DevicesFragment the drawer opened; if none is found, devices stays null and
        // every helper throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DevicesFragment) {
                devices = (DevicesFragment) f;
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        if (bleReceiver != null) {
            bleReceiver.interrupt();
        }
        if (usbBridge != null) {
            usbBridge.close();
        }
    }

    /** J35: USB devices of the filter list, NANO BLE advertisers and TCP profiles are listed. */
    @Test
    public void discoversUsbBleAndTcpProfiles() {
        // No link is picked first; the refresh is expected to list the attached USB device.
        attachUsbDevice();
        click(R.id.device_link_refresh);
        assertEquals("NANO RTK Receiver", rowTitle(mainList(), 0));

        addBleAdvertiser();
        // Link positions are 0 USB, 1 BLE, 2 TCP, 3 phone GNSS, as the linkType checks in the
        // other tests show.
        selectLink(1);
        click(R.id.device_link_refresh);
        assertEquals("NANO_RTK_01", rowTitle(bleList(), 0));
        // Finding the advertiser is expected to store its address as the selected one.
        assertEquals(BLE_ADDRESS, prefs().getString("selected_ble_address", null));

        selectLink(2);
        // On the TCP link, addTcpProfile's refresh click opens the add dialog, and the saved
        // profile becomes the selected device.
        addTcpProfile("Base", "127.0.0.1", 2101);
        assertEquals("Base", rowTitle(mainList(), 0));
        assertTrue(infoText().contains("Device: Base"));
    }

    /** J36: the USB receiver's data arrive over the usbserial stand-in; unplugging ends the link. */
    @Test
    public void connectsUsbReceiver() throws Exception {
        int port = startReceiver();
        UsbDevice device = attachUsbDevice();
        click(R.id.device_link_refresh);
        click(R.id.button_connect);
        // The bridge is set up after Connect, since it reads the connection the app opened.
        bridgeUsbToReceiver(port);
        // Waits for a position fix parsed from receiver.nmea, which shows the data crossed the
        // bridge.
        host.waitFor(() -> host.service.getGnssRuntimeState().getGnssStateSnapshot()
                .getPositionSolution().hasValidCoordinate());
        assertEquals(0, host.service.getConnectionInfo().linkType);
        assertTrue(infoText(), infoText().contains("Device: NANO RTK Receiver"));
        assertTrue(infoText().contains("Status: Connected"));

        // Unplugging another USB device leaves the receiver's link up.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/009", 0x1234, 0x5678, 0, 0, 0,
                "X", "Y", "1.0", new UsbConfiguration[0], "SN9",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Serial of the second device, different from the receiver's SN1.
                        return "SN9";
                    }
                });
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, other));
        host.idle();
        assertTrue(host.service.isConnected());
        // Detaching the connected device itself ends the link.
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        host.idle();
        assertFalse(host.service.isConnected());
        assertTrue(infoText(), infoText().contains("Status: Disconnected"));
    }

    /** The system's device id, bus * 1000 + device number of the name, which Robolectric leaves 0. */
    @Implements(UsbDevice.class)
    public static class SystemUsbDeviceId {
        /**
         * Splits the name at '/': "/dev/bus/usb/001/002" gives "", "dev", "bus", "usb", "001",
         * "002", so the id is 1*1000+2 = 1002, and the replug name ending 001/003 gives 1003. A
         * name with fewer than six parts throws.
         */
        @Implementation
        protected static int getDeviceId(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /** A baud override set in the USB device's dialog stays with the adapter when it is replugged. */
    @Test
    @Config(shadows = SystemUsbDeviceId.class)
    public void usbBaudOverrideSurvivesReplug() {
        UsbDevice device = attachUsbDevice();
        click(R.id.device_link_refresh);
        AlertDialog usb = openPreconfigure(mainList());
        ((Spinner) usb.findViewById(R.id.usb_baud_rate_spinner)).setSelection(6);
        // The baud spinner was set to position 6, which the next assertion expects to read as
        // 115200 bps.
        usb.findViewById(R.id.tcp_preconfigure_ok).performClick();
        host.idle();
        assertTrue(infoText(), infoText().contains("Baudrate: 115200 bps"));

        // Plugged back in, the same adapter gets a new system device id.
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        host.idle();
        // Same ids and serial under a new name, so the device id becomes 1003 instead of 1002
        // while the override must still apply.
        attachUsbDevice(true, "/dev/bus/usb/001/003");
        click(R.id.device_link_refresh);
        assertTrue(infoText(), infoText().contains("Baudrate: 115200 bps"));
        // The dialog reopened for the replugged device still preselects 115200.
        assertEquals("115200", ((Spinner) openPreconfigure(mainList())
                .findViewById(R.id.usb_baud_rate_spinner)).getSelectedItem());
    }

    /**
     * A USB device without permission: connecting asks for it and waits; a denial ends the
     * attempt, a grant opens the device.
     */
    @Test
    public void usbConnectWaitsForPermission() {
        // Attached without permission, so Connect has to ask first.
        UsbDevice device = attachUsbDevice(false);
        click(R.id.device_link_refresh);
        click(R.id.button_connect);
        assertTrue(infoText(), infoText().contains("Status: Connecting..."));
        // A denial ends the attempt and the status falls back.
        grantUsb(device, false);
        assertTrue(infoText(), infoText().contains("Status: Disconnected"));

        click(R.id.button_connect);
        // The grant sets the shadow's permission before the broadcast, so the app can now open the
        // device.
        grantUsb(device, true);
        assertTrue(host.service.isConnected());
        assertTrue(infoText(), infoText().contains("Status: Connected"));
    }

    /** J37: a scanned BLE receiver connects over the GATT UART service. */
    @Test
    public void connectsBleReceiver() {
        BluetoothDevice device = addBleAdvertiser();
        selectLink(1);
        click(R.id.device_link_refresh);
        connectBle(device);
        assertEquals(1, host.service.getConnectionInfo().linkType);
        assertTrue(infoText(), infoText().contains("Status: Connected"));
        // Stored on success as the last connected BLE address.
        assertEquals(BLE_ADDRESS, prefs().getString("last_connected_ble_address", null));
    }

    /** A BLE receiver that never answers: the attempt ends after the BLE timeout (3 s). */
    @Test
    public void bleConnectTimesOut() {
        BluetoothDevice device = addBleAdvertiser();
        selectLink(1);
        click(R.id.device_link_refresh);
        // The row is selected and Connect pressed, but no GATT connection is ever reported.
        rowView(bleList(), 0).performClick();
        click(R.id.button_connect);
        assertTrue(infoText(), infoText().contains("Status: Connecting..."));
        // Advances the main looper's clock by 3 s, enough for the timeout to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("BLE connection timeout", ShadowToast.getTextOfLatestToast());
        assertTrue(infoText(), infoText().contains("Status: Disconnected"));
        // The timeout must close the GATT object the attempt opened.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    /** J38: TCP profile to the receiver stand-in, the phone's GNSS, and the debug link. */
    @Test
    public void connectsTcpInternalGnssAndDebugLink() throws Exception {
        int port = startReceiver();
        selectLink(2);
        addTcpProfile("Stand-in", "127.0.0.1", port);
        click(R.id.button_connect);
        // Both the base position from the RTCM 1005 and the connected status have to appear.
        host.waitFor(() -> host.service.getLatestBaseStationPosition() != null
                && infoText().contains("Status: Connected"));
        assertEquals(2, host.service.getConnectionInfo().linkType);
        assertTrue(infoText(), infoText().contains("Device: Stand-in"));
        // The RTCM 1005 of receiver.nmea: base at 48.1 N, 11.5 E, 500 m.
        SerialService.BaseStationPosition base = host.service.getLatestBaseStationPosition();
        assertEquals(48.1, base.latitude, 1e-7);
        assertEquals(11.5, base.longitude, 1e-7);
        assertEquals(500.0, base.ellipsoidalHeight, 1e-3);
        // The same button disconnects.
        click(R.id.button_connect);
        assertTrue(infoText(), infoText().contains("Status: Disconnected"));

        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the phone GNSS link is picked.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        selectLink(3);
        click(R.id.button_connect);
        assertEquals(3, host.service.getConnectionInfo().linkType);
        // One GGA sentence fed through the location shadow must raise the service's received byte
        // count.
        shadowOf(location).simulateNmeaMessage(
                "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0L);
        host.idle();
        assertTrue(host.service.getRxBytes() > 0);
        click(R.id.button_connect);

        // With PPP and debug mode on, position 0 is expected to bring up the debug link named
        // Debug PPP; no USB device is attached in this test.
        prefs().edit().putBoolean("ppp_enabled", true).putBoolean("gnss_debug_mode", true).apply();
        selectLink(0);
        click(R.id.button_connect);
        assertTrue(host.service.isConnected());
        assertEquals("Debug PPP", host.service.getConnectionInfo().displayName);
    }

    /**
     * J39: a TCP profile's preconfigure dialog keeps height and auto-reconnect; the USB device's
     * initial configuration set in its dialog reaches the receiver on connect, each command
     * answered, and the command log shows it.
     */
    @Test
    public void preconfiguredDevicesKeepSettingsAndGetInitialCommands() throws Exception {
        selectLink(2);
        addTcpProfile("Base", "127.0.0.1", 2101);
        AlertDialog tcp = openPreconfigure(mainList());
        ((EditText) tcp.findViewById(R.id.device_antenna_height)).setText("1.8");
        ((CompoundButton) tcp.findViewById(R.id.tcp_auto_reconnect)).setChecked(true);
        tcp.findViewById(R.id.tcp_preconfigure_ok).performClick();
        // The dialog's OK writes the stores without idling, so they are read back at once.
        assertTrue(new TcpProfileStore(prefs()).loadProfiles().get(0).isAutoReconnect());
        assertEquals(1.8, new MapHeightManager(host.app).getSelectedDeviceAntennaHeight(), 1e-9);

        // The receiver and the USB device start only now, after the TCP part.
        int port = startReceiver();
        attachUsbDevice();
        selectLink(0);
        click(R.id.device_link_refresh);
        AlertDialog usb = openPreconfigure(mainList());
        ((CompoundButton) usb.findViewById(R.id.usb_configure_on_connect)).setChecked(true);
        ((Spinner) usb.findViewById(R.id.usb_initial_output_rate)).setSelection(2);
        // Configure-on-connect is on and the output rate spinner is at position 2, which the check
        // below expects to mean 5 Hz.
        usb.findViewById(R.id.tcp_preconfigure_ok).performClick();
        host.idle();

        click(R.id.button_connect);
        bridgeUsbToReceiver(port);
        // The command log reports COMPLETE when the initial commands are done.
        host.waitFor(() -> host.service.getUsbInitialCommandLogText().contains("COMPLETE"));
        // receiver.nmea streams a NAK for 0x0644, which may answer the last command first.
        assertTrue(host.service.getUsbInitialCommandLogText().contains(" 21/21 0x0644"));
        String rx = new String(Files.readAllBytes(receiverLog.toPath()), StandardCharsets.US_ASCII);
        // Counts the ACK markers in the receiver log as pieces minus one: 21 commands, each
        // acknowledged.
        assertEquals(21, rx.split("-> ACK").length - 1);
        // The last one sets the output rate picked in the dialog: 5 Hz.
        assertTrue(rx, rx.contains(ALS.bytesToHex(ALS.setCfgPwrCtl2(5)).replace(" ", "")));

        // The row's connection-info item opens a dialog whose ScrollView holds the command log as
        // its first child.
        mainRowView(0).findViewById(R.id.device_item_connection_info).performClick();
        host.idle();
        ScrollView log = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((TextView) log.getChildAt(0)).getText().toString().contains("COMPLETE"));
    }

    /** J40: a BLE device set to base survey-in gets that PCTL session on connect. */
    @Test
    public void preconfiguredBleDeviceGetsPctlSession() {
        BluetoothDevice device = addBleAdvertiser();
        selectLink(1);
        click(R.id.device_link_refresh);
        AlertDialog dialog = openPreconfigure(bleList());
        ((CompoundButton) dialog.findViewById(R.id.ble_initial_command_enabled)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.ble_initial_command_role)).setSelection(
                BleDeviceConfig.Role.BASE.ordinal());
        // The role spinner is set by enum ordinal, so its order must follow BleDeviceConfig.Role.
        dialog.findViewById(R.id.ble_preconfigure_ok).performClick();
        host.idle();

        connectBle(device);
        // The session has seven lines; all of them must arrive before the list is compared.
        host.waitFor(() -> pctlSent.size() >= 7);
        assertEquals(Arrays.asList("$PCTL,BT-CMD-MODE,ENTER", "$PCTL,CFG-GNSS,RATE,1",
                "$PCTL,CFG-GNSS,SURVEY_IN,60,10000", "$PCTL,CFG-GNSS,1", "$PCTL,CFG-SYS,VERSION",
                "$PCTL,CFG-WIFI,0", "$PCTL,BT-CMD-MODE,EXIT"), pctlSent);
    }

    /** J41: TCP profiles are added, edited and deleted, and kept in the preferences. */
    @Test
    public void tcpProfilesAreAddedEditedAndDeleted() {
        selectLink(2);
        addTcpProfile("Base", "127.0.0.1", 2101);
        mainRowView(0).findViewById(R.id.device_item_edit).performClick();
        host.idle();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.tcp_profile_port)).setText("5018");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        List<TcpDeviceEndpoint> stored = new TcpProfileStore(prefs()).loadProfiles();
        assertEquals(1, stored.size());
        assertEquals("127.0.0.1:5018", stored.get(0).getDetails());
        // The edited profile stays the selected one.
        assertEquals(stored.get(0).getProfileId(), prefs().getString("tcp_profile_selected_id", null));

        // Delete asks for confirmation, which the positive button gives.
        mainRowView(0).findViewById(R.id.device_item_delete).performClick();
        host.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        host.idle();
        assertTrue(new TcpProfileStore(prefs()).loadProfiles().isEmpty());
        // With no profile left, no device is selected.
        assertTrue(infoText().contains("Device: None"));
    }

    /** A profile needs a host and a port in 1..65535; a refused connect ends the attempt. */
    @Test
    public void tcpProfileInputIsCheckedAndRefusedConnectEnds() throws Exception {
        selectLink(2);
        // A blank host and a port above 65535 both fail the check, so the dialog stays open with
        // an error on each field and nothing is stored.
        addTcpProfile("Bad", " ", 70000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.tcp_profile_host)).getError());
        assertNotNull(((EditText) dialog.findViewById(R.id.tcp_profile_port)).getError());
        assertTrue(new TcpProfileStore(prefs()).loadProfiles().isEmpty());
        // Dismissed so the next latest dialog is the new one.
        dialog.dismiss();

        int closedPort;
        // The port is taken and released at once, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        addTcpProfile("Gone", "127.0.0.1", closedPort);
        click(R.id.button_connect);
        host.waitFor(() -> infoText().contains("Status: Disconnected"));
        assertFalse(host.service.isConnected());
        // The refusal is reported by a toast whose text starts with TCP.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("TCP"));
    }

    /**
     * J42: the BLE device's properties show what the PCTL queries returned; after disconnecting,
     * a long press on the scanned device shows the same under "Device information".
     */
    @Test
    public void bleDevicePropertiesShowFirmwareAndWifi() {
        BluetoothDevice device = addBleAdvertiser();
        selectLink(1);
        click(R.id.device_link_refresh);
        connectBle(device);
        // EXIT ends the session, so by then the firmware and Wi-Fi queries have been answered.
        host.waitFor(() -> pctlSent.contains("$PCTL,BT-CMD-MODE,EXIT"));
        host.idle();
        // The properties dialog shows the replies answerPctl gave: 1.2.3 and 192.168.4.1.
        click(R.id.button_device_properties);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("NANO_RTK_01", ((TextView) dialog.findViewById(R.id.device_property_name)).getText().toString());
        assertEquals(BLE_ADDRESS, ((TextView) dialog.findViewById(R.id.device_property_address)).getText().toString());
        assertEquals("1.2.3", ((TextView) dialog.findViewById(R.id.device_property_firmware)).getText().toString());
        assertEquals("192.168.4.1", ((TextView) dialog.findViewById(R.id.device_property_wifi_ip)).getText().toString());

        dialog.dismiss();
        click(R.id.button_connect);
        host.waitFor(() -> !host.service.isConnected());
        // After disconnecting, the long press opens a popup whose first item is Device
        // information.
        assertTrue(rowView(bleList(), 0).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly, since the shadow popup is not clicked through.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Each TextView text is wrapped in '|', so the contains checks match whole texts.
        String info = texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info, info.contains("|Firmware: 1.2.3|") && info.contains("|Wi-Fi IP: 192.168.4.1|"));
    }

    // ---- the user's steps ----

    private void click(int id) {
        // Clicks a view of the Devices page and runs pending work; requireView throws once the
        // fragment has no view.
        devices.requireView().findViewById(id).performClick();
        host.idle();
    }

    /**
     * Picks a link by spinner position; the page's reaction is expected to be done after idle.
     */
    private void selectLink(int link) {
        ((Spinner) devices.requireView().findViewById(R.id.device_link_spinner)).setSelection(link);
        host.idle();
    }

    private String infoText() {
        return ((TextView) devices.requireView().findViewById(R.id.selected_device_info)).getText().toString();
    }

    private ListView bleList() {
        return devices.requireView().findViewById(R.id.ble_device_list);
    }

    private ListView mainList() {
        // The page's main list, which holds USB devices and TCP profiles.
        return devices.getListView();
    }

    private View mainRowView(int position) {
        return rowView(mainList(), position);
    }

    /** The texts of the TextViews in a view tree, each after a '|'. */
    private static String texts(View view) {
        // A TextView, including Buttons and EditTexts, ends the walk; otherwise the children are
        // visited in order. A layout holding texts A and B gives "|A||B|".
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static View rowView(ListView list, int position) {
        // Builds a fresh row from the adapter with no convertView instead of reading laid-out
        // children, so it works without layout; clicks go to the listeners the adapter put on that
        // row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowTitle(ListView list, int position) {
        return ((TextView) rowView(list, position).findViewById(R.id.device_item_title)).getText().toString();
    }

    private AlertDialog openPreconfigure(ListView list) {
        // Only row 0's preconfigure item is used.
        rowView(list, 0).findViewById(R.id.device_item_preconfigure).performClick();
        host.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void addTcpProfile(String name, String hostName, int port) {
        // On the TCP link the refresh button opens the add-profile dialog.
        click(R.id.device_link_refresh);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tcp_profile_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.tcp_profile_host)).setText(hostName);
        ((EditText) dialog.findViewById(R.id.tcp_profile_port)).setText(String.valueOf(port));
        // A refused entry leaves the dialog open, which
        // tcpProfileInputIsCheckedAndRefusedConnectEnds relies on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Selects the BLE row, connects, and plays the receiver's GATT side until the link is up. */
    private void connectBle(BluetoothDevice device) {
        rowView(bleList(), 0).performClick();
        click(R.id.button_connect);
        // The first GATT object the app opened is given the UART service with a notifying TX and a
        // writable RX.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NUS_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(NUS_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(uart);
        // Lets the app enable notifications on TX.
        shadowOf(gatt).allowCharacteristicNotification(tx);
        // Started before the connection is reported, since the app may write PCTL lines as soon as
        // it is.
        bleReceiver = new Thread(() -> answerPctl(gatt, tx), "ble-receiver");
        bleReceiver.setDaemon(true);
        bleReceiver.start();
        // Reporting the connection starts the app's GATT sequence; the helper returns once the
        // service says it is connected.
        shadowOf(gatt).notifyConnection(BLE_ADDRESS);
        host.waitFor(host.service::isConnected);
    }

    /** The receiver's side of the PCTL session: every line written gets its reply. */
    private void answerPctl(BluetoothGatt gatt, BluetoothGattCharacteristic tx) {
        // Only the latest write is polled every 5 ms and compared by reference, so a different
        // array object counts as a new write; non-PCTL writes are skipped.
        byte[] last = null;
        while (!Thread.currentThread().isInterrupted()) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            if (written != null && written != last) {
                last = written;
                String line = new String(written, StandardCharsets.US_ASCII).trim();
                if (!line.startsWith("$PCTL")) {
                    continue;
                }
                synchronized (pctlSent) {
                    pctlSent.add(line);
                }
                String body = line.substring(1);
                String reply = body.startsWith("PCTL,BT-CMD-MODE") ? body + ",OK"
                        : body.contains("VERSION") ? body + ",1.2.3"
                        : body.startsWith("PCTL,CFG-WIFI") ? body + ",192.168.4.1"
                        : "PCTL,CMD-QUEUE,OK";
                // NMEA-style checksum: the XOR of every character between '$' and '*', written as
                // two uppercase hex digits.
                int sum = 0;
                for (char c : reply.toCharArray()) {
                    sum ^= c;
                }
                // Delivered from this thread through the app's own GATT callback, as a TX
                // notification.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx,
                        String.format("$%s*%02X\r\n", reply, sum).getBytes(StandardCharsets.US_ASCII));
            }
            // An interrupt ends the loop, either by the flag check or by the sleep throwing.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- the peers ----

    private static SharedPreferences prefs() {
        // Read on each call from the test application's default preferences.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private UsbDevice attachUsbDevice() {
        return attachUsbDevice(true);
    }

    /** The system's answer to the app's permission request. */
    private void grantUsb(UsbDevice device, boolean granted) {
        // On a grant the shadow's permission is updated first, so the app's check after the
        // broadcast sees it.
        if (granted) {
            shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE))
                    .addOrUpdateUsbDevice(device, true);
        }
        // The broadcast carries the device and the answer as UsbManager extras under the app's
        // GRANT_USB action.
        host.app.sendBroadcast(new Intent("com.dravenix.rtk.bridge.GRANT_USB")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        host.idle();
    }

    /** A NANO RTK receiver (CDC ACM, 0x1A86:0x55D2) whose IN endpoint has 1-byte packets. */
    private UsbDevice attachUsbDevice(boolean permitted) {
        return attachUsbDevice(permitted, "/dev/bus/usb/001/002");
    }

    private UsbDevice attachUsbDevice(boolean permitted, String deviceName) {
        // A communication-class control interface and a CDC data interface, the latter with bulk
        // IN endpoint 0x81 and bulk OUT endpoint 0x02 with 64-byte packets.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x1A86, 0x55D2, 0, 0, 0,
                "QinHeng", "NANO", "1.0", new UsbConfiguration[] {configuration}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // Registered with or without permission, as asked.
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private BluetoothDevice addBleAdvertiser() {
        BluetoothManager manager = (BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE);
        // A name and a scan result at -50 dBm are set on the shadows so a BLE scan returns this
        // device.
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(BLE_ADDRESS);
        shadowOf(device).setName("NANO_RTK_01");
        shadowOf(manager.getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, 0L));
        return device;
    }

    private int startReceiver() throws Exception {
        // A temp file per call, deleted when the JVM exits and kept in receiverLog for later
        // reads.
        receiverLog = File.createTempFile("receiver", ".log");
        receiverLog.deleteOnExit();
        return host.startReceiver("/receiver.nmea", "4000", receiverLog.getPath());
    }

    /**
     * Joins the USB connection the app opened to the receiver stand-in, both ways. The shadow's
     * pipes wake their reader only on flush (or after a second), so the bridge polls what the app
     * wrote and flushes what it hands in.
     */
    private void bridgeUsbToReceiver(int port) throws Exception {
        // Reads the service's private transport field and its connection by reflection; renaming
        // either field breaks this.
        UsbDeviceConnection connection = ReflectionHelpers.getField(
                ReflectionHelpers.getField(host.service, "transport"), "connection");
        ShadowUsbDeviceConnection usb = shadowOf(connection);
        // The piped stream feeding the app sits on the shadow's outer instance, reached from its
        // data listener through the synthetic this$0 field.
        OutputStream toApp = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(usb, "dataListener"), "this$0"), "incomingDataPipedOutputStream");
        usbBridge = new Socket("127.0.0.1", port);
        // Receiver to app, then app to receiver, each on its own thread.
        pump(usbBridge.getInputStream(), toApp);
        pump(usb.getOutgoingDataStream(), usbBridge.getOutputStream());
    }

    private static void pump(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                while (true) {
                    // available() is polled so no thread blocks in read; at most 256 bytes move
                    // per pass and are flushed so the pipe's reader wakes.
                    int n = in.available();
                    if (n > 0) {
                        out.write(buffer, 0, in.read(buffer, 0, Math.min(n, buffer.length)));
                        out.flush();
                    } else {
                        // Sleeps 2 ms when nothing is waiting.
                        Thread.sleep(2L);
                    }
                }
            } catch (Exception ignored) {
                // The link closed.
            }
        }, "usb-bridge");
        // Daemon, so a bridge still running does not keep the JVM alive; it ends only when a
        // stream throws, as when tearDown closes the socket.
        thread.setDaemon(true);
        thread.start();
    }
}
