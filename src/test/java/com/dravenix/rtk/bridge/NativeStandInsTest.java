package com.dravenix.rtk.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravenix.rtk.bridge.project.Rtcm2RnxEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * librtkeng through the app's classes (issue 7): RTCM3 framing in RtcmNativeParser, and RTCM3 to
 * RINEX through Rtcm2RnxEngine / Rtcm2Rnx (convbin).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rtcmFramesSplitAcrossChunksAreFramedOnceAndBadCrcDropped() throws Exception {
        byte[] data = RtcmAlsFramingTest.fixture();
        try (RtcmNativeParser parser = new RtcmNativeParser()) {
            // The first frame (1005, 25 bytes, station 100) arrives in two chunks.
            assertEquals(0, parser.consume(data, 0, 10).length);
            RtcmNativeParser.Summary[] first = parser.consume(data, 10, 20);
            assertEquals(1, first.length);
            assertEquals(1005, first[0].messageType);
            assertEquals(100, first[0].stationId);
            assertEquals(25, first[0].packetLength);
            assertArrayEquals(Arrays.copyOf(data, 25), first[0].frame);

            // The rest in 7-byte chunks, with one bit flipped in the second 1019 frame (92..158).
            byte[] bad = data.clone();
            bad[100] ^= 0x01;
            List<Integer> types = new ArrayList<Integer>();
            types.add(first[0].messageType);
            for (int offset = 30; offset < bad.length; offset += 7) {
                for (RtcmNativeParser.Summary s
                        : parser.consume(bad, offset, Math.min(7, bad.length - offset))) {
                    types.add(s.messageType);
                }
            }
            List<Integer> expected = new ArrayList<Integer>(RtcmAlsFramingTest.FIXTURE_TYPES);
            expected.remove(2);
            assertEquals(expected, types);
        }
    }

    @Test
    public void shortRtcm3FileConvertsToRinexObservations() throws Exception {
        // convbin dates RTCM3 epochs (time of week only) from the input file's modification time.
        File input = tmp.newFile("base.rtcm3");
        Files.write(input.toPath(), RtcmAlsFramingTest.fixture());
        assertTrue(input.setLastModified(System.currentTimeMillis()));
        File prefix = new File(tmp.getRoot(), "rinex/base");

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String[]> outputs = new AtomicReference<String[]>();
        AtomicReference<String> failure = new AtomicReference<String>();
        Rtcm2RnxEngine engine = new Rtcm2RnxEngine();
        engine.start(input, prefix, null, new Rtcm2RnxEngine.Listener() {
            @Override public void onStarted(File rtcm3File, File requestedOutput) {
            }

            @Override public void onCompleted(File rtcm3File, File requestedOutput, String[] paths) {
                outputs.set(paths);
                done.countDown();
            }

            @Override public void onFailed(String message) {
                failure.set(message);
                done.countDown();
            }

            @Override public void onCancelled() {
                failure.set("cancelled");
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        engine.close();
        assertNull(failure.get());

        File obs = new File(prefix.getPath() + ".obs");
        assertEquals(obs.getCanonicalPath(), outputs.get()[0]);
        String rinex = new String(Files.readAllBytes(obs.toPath()), StandardCharsets.US_ASCII);
        assertTrue(rinex.contains("OBSERVATION DATA"));
        // Four MSM4 epochs of six GPS satellites.
        assertEquals(4, rinex.split("\n> ", -1).length - 1);
        assertTrue(rinex.contains("\nG06 "));
        assertTrue(Arrays.asList(outputs.get()).contains(prefix.getCanonicalPath() + ".nav"));
    }
}
