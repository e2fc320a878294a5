package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SerialService's ACK-paced commands against the receiver stand-in over TCP, connected as
 * DevicesFragment connects a TCP profile; receiver.nmea holds an ALS NAK for CFG-PWRCTL2 (0x0644).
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
