package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SerialService against the receiver stand-in over TCP, connected as DevicesFragment connects a
 * TCP profile. receiver.nmea holds one NMEA 4.1 epoch, an RTCM 1005 (base at 48.1 N, 11.5 E,
 * 500 m) and an ALS NAK for CFG-PWRCTL2 (0x0644).
 */
@RunWith(RobolectricTestRunner.class)
public class SerialServiceTest {

    private AppHost host;
    private SerialService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service;
        host.connectReceiver(host.startReceiver("/receiver.nmea", "4000", "/dev/null"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void tcpReceiverGivesPositionSatellitesAndBase() {
        AtomicReference<SerialService.GnssRuntimeState> state = new AtomicReference<>();
        service.addGnssRuntimeStateListener(s -> {
            if (s.getGnssStateSnapshot().getPositionSolution().hasValidCoordinate()) {
                state.set(s);
            }
        });
        host.waitFor(() -> state.get() != null && service.getLatestBaseStationPosition() != null);

        assertTrue(service.isConnected());
        assertEquals(2, service.getConnectionInfo().linkType);
        PositionSolution position = state.get().getGnssStateSnapshot().getPositionSolution();
        assertEquals(48.1173, position.getLatitude(), 1e-6);
        assertEquals(11.516667, position.getLongitude(), 1e-6);
        assertEquals(4, position.getQuality());
        SatelliteStatusSnapshot satellites = state.get().getGnssStateSnapshot().getSatelliteStatus();
        assertEquals(4, satellites.getSatellitesInView());
        assertEquals(4, satellites.getSatellitesInUse());
        assertEquals(42.75f, satellites.getAverageSnrL1(), 0.01f);
        assertTrue(state.get().getRxBytes() > 0);

        SerialService.BaseStationPosition base = service.getLatestBaseStationPosition();
        assertEquals(48.1, base.latitude, 1e-7);
        assertEquals(11.5, base.longitude, 1e-7);
        assertEquals(500.0, base.ellipsoidalHeight, 1e-3);
    }

    /**
     * The stand-in ACKs every valid ALS frame and ignores one whose checksum fails; such a frame
     * for 0x0644 meets the streamed NAK, and one for 0x0643 meets nothing and times out.
     */
    @Test
    public void commandsGetAckNakAndTimeout() {
        host.waitFor(service::isConnected);
        List<String> results = new ArrayList<>();
        SerialService.CommandCallback callback = new SerialService.CommandCallback() {
            @Override
            public void onAck(int groupId, int subId) {
                results.add(String.format("ACK %02X%02X", groupId, subId));
            }

            @Override
            public void onNak(int groupId, int subId) {
                results.add(String.format("NAK %02X%02X", groupId, subId));
            }

            @Override
            public void onTimeout(int groupId, int subId) {
                results.add(String.format("TIMEOUT %02X%02X", groupId, subId));
            }
        };
        service.sendSingleCmd(ALS.setNmeaVersion(3), callback);
        service.sendSingleCmd(withBadChecksum(ALS.setOutputRate(5)), callback);
        service.sendSingleCmd(withBadChecksum(ALS.setNmeaVersion(3)), callback);
        host.waitFor(() -> results.size() == 3);

        assertEquals(Arrays.asList("ACK 0643", "NAK 0644", "TIMEOUT 0643"), results);
    }

    private static byte[] withBadChecksum(byte[] frame) {
        byte[] copy = frame.clone();
        copy[copy.length - 1] ^= 0x55;
        return copy;
    }
}
