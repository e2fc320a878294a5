package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravenix.rtk.bridge.transport.BleSerialTransport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J43 satellites view, J49 receiver configuration and J50 NANO Wi-Fi setup from the drawer, with
 * the app connected to the receiver stand-in streaming receiver.nmea (four satellites, L1 SNR
 * 46/41/39/45), or for J50 to a BLE NANO_RTK device.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created in setUp and stopped in tearDown. Its service and app fields are used directly by
     * the BLE test.
     */
    private AppHost host;
    private MainActivity activity;
    private File receiverLog;

    @Before
    public void setUp() throws Exception {
        receiverLog = tmp.newFile("receiver.log");
        host = new AppHost();
        int port = host.startReceiver("/receiver.nmea", "4000", receiverLog.getPath());
        // The project must exist before the activity starts.
        host.createProject("Site", true);
        activity = host.startMainActivity().get();
        // Connects after the activity is up, so every test begins with data streaming.
        host.connectReceiver(port);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void satellitesViewShowsStreamedSatellites() {
        host.openDrawerItem(activity, R.id.nav_satellite);
        TextView avgSnr = view(R.id.satellite_info_avg_snr_value);
        // The average L1 SNR of the four satellites is (46 + 41 + 39 + 45) / 4 = 42.75, displayed
        // to one decimal as "L1: 42.8".
        host.waitFor(() -> "L1: 42.8".contentEquals(avgSnr.getText()));
        // Four satellites are both in view and in use, matching the streamed file.
        assertEquals("4", this.<TextView>view(R.id.satellite_info_in_view_value).getText().toString());
        assertEquals("4", this.<TextView>view(R.id.satellite_info_in_use_value).getText().toString());
    }

    /** Set CFG-RATE (ACK), then a poll reads back the value the receiver now holds. */
    @Test
    public void receiverConfigurationSetsAndPollsAls() {
        host.openDrawerItem(activity, R.id.nav_gnss_config);
        // Row 0 expands the cfg group, which puts cfg-rate at row 1.
        clickTreeRow(0); // cfg
        clickTreeRow(1); // cfg-rate
        EditText measRate = fieldAt(0);
        measRate.setText("200");
        // The set is confirmed when the status text begins with "ACK".
        view(R.id.btn_set).performClick();
        TextView status = view(R.id.gnss_status_text);
        host.waitFor(() -> status.getText().toString().startsWith("ACK"));
        // Reselecting the row reloads the form. Field 0 shows "1000" rather than the 200 just
        // sent, so the poll below must fetch the receiver's value.
        clickTreeRow(1);
        assertEquals("1000", fieldAt(0).getText().toString());
        view(R.id.btn_poll).performClick();
        host.waitFor(() -> status.getText().toString().startsWith("Poll OK"));
        assertEquals("200", fieldAt(0).getText().toString());
        assertTrue(read(receiverLog).contains("ALS 0x0608 len 0 -> POLL"));
    }

    /**
     * A BLE NANO_RTK device (Robolectric's GATT shadow with the UART service): the page reads the
     * Wi-Fi status, then Connect sends cfg-wifi with the typed SSID and password and shows the
     * address the device answers.
     */
    @Test
    public void nanoWifiSetupSendsCredentialsAndShowsAddress() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be enabled on the shadow adapter before the transport can connect.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("NANO_RTK-01");
        // Connects the service over a BLE transport to the shadow device. The shadow records the
        // resulting GATT client, which is read on the next line.
        host.service.connect(new BleSerialTransport(host.app, device));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(
                UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
                UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The 0x2902 descriptor on the notify characteristic allows notifications to be enabled on
        // it.
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service must be discoverable and notification allowed before the connection change
        // below. The transport can then find the UART characteristics once the shadow reports the
        // device connected.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Waits until the service reports the BLE link connected.
        host.waitFor(host.service::isConnected);

        host.openDrawerItem(activity, R.id.nav_nano_rtk);
        TextView ip = view(R.id.nano_wifi_ip_text);
        // On opening, the page first queries the version. The latest GATT write must begin with
        // that sentence before the Wi-Fi reply is injected.
        host.waitFor(() -> written(gatt).startsWith("$PCTL,cfg-sys,version"));
        // The injected reply reports station mode with the address shown next.
        answer(gatt, tx, "PCTL,cfg-wifi,STA,192.168.4.1");
        host.waitFor(() -> ip.getText().toString().contains("192.168.4.1"));

        this.<EditText>view(R.id.nano_wifi_ssid_input).setText("HomeNet");
        this.<EditText>view(R.id.nano_wifi_password_input).setText("secret99");
        view(R.id.nano_wifi_connect_button).performClick();
        // Connect sends cfg-wifi carrying the typed SSID and password, followed by a checksum
        // after '*'.
        host.waitFor(() -> written(gatt).startsWith("$PCTL,cfg-wifi,HomeNet,secret99*"));
        // A second reply with a new address stands for the device's answer once it joins the
        // network.
        answer(gatt, tx, "PCTL,cfg-wifi,STA,192.168.1.50");
        host.waitFor(() -> ip.getText().toString().contains("192.168.1.50"));
        assertEquals(host.app.getString(R.string.nano_wifi_status_connected),
                this.<TextView>view(R.id.nano_wifi_status_text).getText().toString());
    }

    private static String written(BluetoothGatt gatt) {
        // Returns the last bytes written through GATT as ASCII, or an empty string when nothing
        // has been written yet, so the startsWith checks just wait instead of throwing.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? "" : new String(bytes, StandardCharsets.US_ASCII);
    }

    private static void answer(BluetoothGatt gatt, BluetoothGattCharacteristic tx, String body) {
        // Delivers a complete $PCTL sentence with checksum and CRLF as a notification on tx, as if
        // the device had sent it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx,
                (PctlCommandHelper.buildFullCommand(body) + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void clickTreeRow(int position) {
        RecyclerView tree = view(R.id.gnss_tree_view);
        // The RecyclerView has to be measured and laid out before it binds any rows. Without this,
        // findViewHolderForAdapterPosition returns null and the assertion fails.
        tree.measure(0, 0);
        tree.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = tree.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, row);
        // The click is followed by idle so the page can update before the next step.
        row.itemView.performClick();
        host.idle();
    }

    /** The value EditText of the n-th field (label and EditText alternate in the container). */
    private EditText fieldAt(int n) {
        // Field n's EditText is child 2n+1, since label and EditText alternate. Field 0 is child
        // 1.
        return (EditText) this.<android.view.ViewGroup>view(R.id.gnss_fields_container).getChildAt(2 * n + 1);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Casts to whatever type the caller asks for. A wrong type fails at the caller's
        // assignment, and a missing id fails the assertion.
        T v = activity.findViewById(id);
        assertNotNull(v);
        return v;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            // An unreadable log gives an empty string, so the caller's contains check fails
            // instead of throwing.
            return "";
        }
    }
}
