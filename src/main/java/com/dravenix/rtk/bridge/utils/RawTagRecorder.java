/*
 * Records a raw byte stream to a data file and writes a ".tag" file beside it that maps each
 * written chunk to the time it arrived. The first non-empty append truncates both files, takes one
 * clock snapshot and writes the tag header from it. Each append after that writes the bytes, then
 * an eight-byte record holding the milliseconds since that snapshot and the data length so far.
 * append and close are synchronized, and once closed the recorder rejects appends rather than
 * reopening.
 */
package com.dravenix.rtk.bridge.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes raw GNSS bytes together with an RTKLIB P4 timetag sidecar.
 */
public class RawTagRecorder {
    /**
     * Fixed header block: up to 60 bytes of ASCII text, then the start tick as a little-endian int
     * at offset 60.
     */
    private static final int TIMETAGH_LEN = 64;

    interface TimeSource {
        long elapsedRealtimeMs();

        ClockSnapshot snapshot();
    }

    private static final class RtklibTimeSource implements TimeSource {
        static {
            // The native library loads when this class is first initialized, which the public
            // constructor triggers.
            System.loadLibrary("rtkeng");
        }

        @Override
        public long elapsedRealtimeMs() {
            return nativeReadTickMillis();
        }

        @Override
        public ClockSnapshot snapshot() {
            // The native call returns three longs: whole seconds, the fraction's double bits and
            // the tick in milliseconds; any other shape throws.
            long[] clock = nativeReadTagClock();
            if (clock == null || clock.length != 3) {
                throw new IllegalStateException("Unable to read RTKLIB tag clock");
            }
            return new ClockSnapshot(clock[0], Double.longBitsToDouble(clock[1]), clock[2]);
        }
    }

    static final class ClockSnapshot {
        final long gpstSeconds;
        final double gpstFraction;
        final long tickMs;

        ClockSnapshot(long gpstSeconds, double gpstFraction, long tickMs) {
            this.gpstSeconds = gpstSeconds;
            this.gpstFraction = gpstFraction;
            this.tickMs = tickMs;
        }
    }

    private final File dataFile;
    private final File tagFile;
    private final TimeSource timeSource;

    private BufferedOutputStream dataOut;
    private BufferedOutputStream tagOut;
    private long startElapsedMs;
    private long startGpstSeconds;
    private double startGpstFraction;
    private long filePos;
    private boolean closed;

    public RawTagRecorder(File dataFile) {
        this(dataFile, new RtklibTimeSource());
    }

    RawTagRecorder(File dataFile, TimeSource timeSource) {
        this.dataFile = dataFile;
        this.tagFile = new File(dataFile.getAbsolutePath() + ".tag");
        this.timeSource = timeSource;
    }

    public synchronized void append(byte[] data) throws IOException {
        if (closed) {
            throw new IOException("Recorder is closed");
        }
        // Empty chunks return early, so they neither open the files nor add a tag record.
        if (data.length == 0) return;

        ensureOpen();

        // Positions are written as 32-bit values; the check runs before writing, so a chunk that
        // would pass 4294967295 bytes writes no data and no record.
        if (filePos + data.length > 0xFFFFFFFFL) {
            throw new IOException("RTKLIB P4 tag cannot address files larger than 4 GiB");
        }

        dataOut.write(data);
        filePos += data.length;

        // Times are relative to the snapshot's start tick; the int cast keeps the low 32 bits,
        // which holds about 24.8 days of positive milliseconds.
        int elapsedMs = (int) (timeSource.elapsedRealtimeMs() - startElapsedMs);

        writeIntLe(tagOut, elapsedMs);
        // Above 2^31-1 the cast gives a negative int whose four bytes still equal the unsigned
        // position; 3000000000, for example, is written as the bytes of 0xB2D05E00.
        writeIntLe(tagOut, (int) filePos);
        // Flushing both streams after each chunk keeps the data and tag files in step if the
        // process stops.
        dataOut.flush();
        tagOut.flush();
    }

    public synchronized void close() {
        // Set first so later appends throw even if the streams were never opened.
        closed = true;

        closeQuietly(dataOut);
        closeQuietly(tagOut);
        dataOut = null;
        tagOut = null;
        filePos = 0;
    }

    public String getDataPath() {
        return dataFile.getAbsolutePath();
    }

    public String getTagPath() {
        return tagFile.getAbsolutePath();
    }

    private void ensureOpen() throws IOException {
        if (dataOut != null && tagOut != null) {
            return;
        }

        File parent = dataFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
        }

        // Read before the streams open, so a failed read leaves them closed and the next append
        // sets up again.
        ClockSnapshot snapshot = timeSource.snapshot();
        // Opening with false truncates any existing data and tag files, so recording starts again
        // at position zero.
        dataOut = new BufferedOutputStream(new FileOutputStream(dataFile, false));
        tagOut = new BufferedOutputStream(new FileOutputStream(tagFile, false));

        startElapsedMs = snapshot.tickMs;
        startGpstSeconds = snapshot.gpstSeconds;
        startGpstFraction = snapshot.gpstFraction;
        filePos = 0;
        writeTagHeader();
    }

    /**
     * After the 64-byte block come the snapshot's seconds as a four-byte int and its fraction as
     * an eight-byte double, 76 bytes before the first record.
     */
    private void writeTagHeader() throws IOException {
        byte[] header = new byte[TIMETAGH_LEN];
        byte[] comment = "TIMETAG RTKLIB RTKbridge".getBytes(StandardCharsets.US_ASCII);
        // At most 60 bytes are copied, so the text cannot overrun the int at offset 60; the bytes
        // after the text stay zero.
        System.arraycopy(comment, 0, header, 0, Math.min(comment.length, 60));
        writeIntLe(header, 60, (int) startElapsedMs);
        tagOut.write(header);

        writeIntLe(tagOut, (int) startGpstSeconds);
        writeDoubleLe(tagOut, startGpstFraction);
        tagOut.flush();
    }

    private static void writeIntLe(BufferedOutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 24) & 0xFF);
    }

    /**
     * Used only by writeDoubleLe, to emit the double's IEEE 754 bits least significant byte first.
     */
    private static void writeLongLe(BufferedOutputStream out, long value) throws IOException {
        out.write((int) (value & 0xFF));
        out.write((int) ((value >>> 8) & 0xFF));
        out.write((int) ((value >>> 16) & 0xFF));
        out.write((int) ((value >>> 24) & 0xFF));
        out.write((int) ((value >>> 32) & 0xFF));
        out.write((int) ((value >>> 40) & 0xFF));
        out.write((int) ((value >>> 48) & 0xFF));
        out.write((int) ((value >>> 56) & 0xFF));
    }

    private static void writeDoubleLe(BufferedOutputStream out, double value) throws IOException {
        writeLongLe(out, Double.doubleToLongBits(value));
    }

    private static void writeIntLe(byte[] out, int offset, int value) {
        out[offset] = (byte) (value & 0xFF);
        out[offset + 1] = (byte) ((value >>> 8) & 0xFF);
        out[offset + 2] = (byte) ((value >>> 16) & 0xFF);
        out[offset + 3] = (byte) ((value >>> 24) & 0xFF);
    }

    /**
     * Exceptions from flush and close are swallowed, so close() still reaches the second stream
     * when the first fails.
     */
    private static void closeQuietly(BufferedOutputStream out) {
        if (out == null) return;
        try {
            out.flush();
        } catch (IOException ignored) {
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }

    private static native long nativeReadTickMillis();

    private static native long[] nativeReadTagClock();
}
