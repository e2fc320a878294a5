/*
 * Unit-tests byte-level framing without starting any activity. It checks RTCM frame length and CRC
 * over a fixture of twelve frames, ALS encoders and ACK/NAK decoders against hand-worked byte
 * sequences, and the building of $PCTL sentences. The fixture is read from the classpath by
 * fixture. FIXTURE_TYPES lists its message types in stream order.
 */
package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RTCM3 frame checks (RTCM), ALS command encoding and ACK decoding (ALS), and the $PCTL sentence
 * checksum (PctlCommandHelper). Expected bytes were worked out by hand: ALS sums are the 8-bit
 * Fletcher pair over ID, length and payload; the fixture's CRC-24Q was written by a separate
 * bitwise generator.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcmAlsFramingTest {
    static final String FIXTURE = "/rtcm/base-1005-1019-msm4.rtcm3";
    /**
     * In stream order: a 1005, six 1019s, a 1074, another 1005 and three more 1074s.
     */
    static final List<Integer> FIXTURE_TYPES = Arrays.asList(1005, 1019, 1019, 1019, 1019, 1019,
            1019, 1074, 1005, 1074, 1074, 1074);

    @Test
    public void rtcmFramesAreCheckedByLengthAndCrc() throws Exception {
        byte[] data = fixture();
        List<Integer> types = new ArrayList<Integer>();
        for (int offset = 0; offset < data.length; ) {
            // getRTCMLength gives the payload length. Adding 3 header bytes and 3 CRC bytes gives
            // the whole frame, so offset lands on the next preamble each time.
            int length = RTCM.getRTCMLength(data, offset) + 6;
            assertTrue(RTCM.isValidFrame(data, offset, length));
            types.add(new RTCM(Arrays.copyOfRange(data, offset, offset + length)).getType());
            offset += length;
        }
        assertEquals(FIXTURE_TYPES, types);

        // The first frame is 25 bytes: a 19-byte 1005 payload plus 6 bytes of framing.
        byte[] frame = Arrays.copyOf(data, 25);
        RTCM station = new RTCM(frame);
        assertTrue(station.isValid());
        assertEquals(19, station.getLength());
        assertEquals("Antenna Position", station.getDescription());
        // A single extra byte at the end makes the frame invalid.
        assertFalse(new RTCM(Arrays.copyOf(data, 26)).isValid());
        // Flipping one payload bit breaks the CRC.
        frame[10] ^= 0x01;
        assertFalse(new RTCM(frame).isValid());

        // The length is (0x01 & 3) << 8 | 0x2C = 0x12C = 300.
        assertEquals(300, RTCM.getRTCMLength(new byte[]{(byte) 0xD3, 0x01, 0x2C}));
        assertFalse(RTCM.hasPlausibleHeader(new byte[]{(byte) 0xD3, 0x04, 0x13}, 0));
        assertFalse(RTCM.hasPlausibleHeader(new byte[]{(byte) 0xD3, 0x00, 0x01}, 0));
    }

    @Test
    public void alsCommandsAreFramedAndAcksDecoded() {
        // The two checksum bytes come from the running pair a += byte, b += a over 06 08 00 00: a
        // = 0E and b = 06 + 0E + 0E + 0E = 30.
        assertArrayEquals(hex("F1 D9 06 08 00 00 0E 30"), ALS.pollCfgRate());
        // The baud rate 115200 = 0x1C200 appears little-endian as 00 C2 01 00 in the last four of
        // the eight payload bytes.
        assertArrayEquals(hex("F1 D9 06 00 08 00 00 00 00 00 00 C2 01 00 D1 E0"),
                ALS.setCfgPortBaud(115200));
        // CFG-MSG for RTCM 1077: class F8, id 77, rate, fixed FF.
        assertArrayEquals(hex("F1 D9 06 01 04 00 F8 4D 01 FF 50 17"),
                ALS.setRTCM_by_4_Digit_ID(1077, (byte) 1));
        // Only these inputs are rejected with null: a rate of 2 and the unknown ID 1234.
        assertNull(ALS.setRTCM_by_4_Digit_ID(1077, (byte) 2));
        assertNull(ALS.setRTCM_by_4_Digit_ID(1234, (byte) 1));

        byte[] base = ALS.setFixedLLHX(31.09239899, 121.43546576, 12.03);
        ByteBuffer payload = ByteBuffer.wrap(base).order(ByteOrder.LITTLE_ENDIAN);
        // 32 bytes = 6 header bytes, three 8-byte doubles, and 2 checksum bytes. The doubles are
        // read little-endian at offsets 6, 14 and 22.
        assertEquals(32, base.length);
        assertEquals(31.09239899, payload.getDouble(6), 0.0);
        assertEquals(121.43546576, payload.getDouble(14), 0.0);
        assertEquals(12.03, payload.getDouble(22), 0.0);
        assertTrue(ALS.verifyChecksum(base, 0, base.length));

        // An ACK has class 05 and id 01. Its two-byte payload 06 08 names the acknowledged
        // message, which is CFG-RATE, the message polled above.
        byte[] ack = hex("F1 D9 05 01 02 00 06 08 16 3F");
        assertTrue(ALS.verifyChecksum(ack, 0, ack.length));
        assertTrue(ALS.isAckAck(ack, 0));
        assertEquals(0x0608, ALS.getAckedMessageId(ack, 0));
        assertEquals("ALS-ACK_ACK", ALS.getMessageLabel(ack, 0));
        byte[] nak = hex("F1 D9 05 00 02 00 06 01 0E 33");
        assertTrue(ALS.isAckNak(nak, 0));
        assertFalse(ALS.isAckAck(nak, 0));
        assertEquals(0x0601, ALS.getAckedMessageId(nak, 0));
        // Dropping the last byte makes the checksum fail.
        assertFalse(ALS.verifyChecksum(nak, 0, nak.length - 1));
        ack[9] ^= 0x01;
        assertFalse(ALS.verifyChecksum(ack, 0, ack.length));
    }

    @Test
    public void pctlSentencesCarryTheXorChecksum() {
        // The two hex digits after '*' are the XOR checksum of the characters between '$' and '*'.
        assertEquals("$PCTL,cfg-sys,version*47", PctlCommandHelper.buildCfgSysVersionQueryCommand());
        // A full sentence with a stale checksum and no PCTL prefix is rebuilt.
        assertEquals("$PCTL,cfg-sys,version*47",
                PctlCommandHelper.buildFullCommand(" $cfg-sys,version*1A "));
        assertEquals("$PCTL,BT-CMD-MODE,enter*3C", PctlCommandHelper.buildBtCmdModeEnterCommand());
    }

    static byte[] fixture() throws Exception {
        try (InputStream in = RtcmAlsFramingTest.class.getResourceAsStream(FIXTURE)) {
            // Fails with a NullPointerException if the resource is missing from the classpath.
            return in.readAllBytes();
        }
    }

    private static byte[] hex(String text) {
        // Expects two-digit hex bytes separated by single spaces.
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
