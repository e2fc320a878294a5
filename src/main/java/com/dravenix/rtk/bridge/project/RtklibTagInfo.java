/*
 * Reads the time span covered by an RTCM3 recording from the RTKLIB time-tag file stored beside it
 * with a ".tag" suffix. read first checks both files and the signature, then takes the start time
 * from the header. Next, readTagEnd inspects the last tag entry to get the final tick and the
 * width of the file-position field. The resulting object is immutable, and covers compares two
 * such spans.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class RtklibTagInfo {
    /**
     * Header layout as read here: a 7-byte signature at offset 0, then at offset 64 a 4-byte
     * little-endian seconds count and an 8-byte double fraction, ending at 64 + 4 + 8 = 76.
     */
    private static final long HEADER_SIZE = 76L;
    /**
     * Each entry is a 4-byte tick followed by a 4-byte or an 8-byte file position, giving 8 or 12
     * bytes.
     */
    private static final long ENTRY_SIZE_P4 = 8L;
    private static final long ENTRY_SIZE_P8 = 12L;

    final double startGpstSeconds;
    final double endGpstSeconds;
    /**
     * Holds 4 or 8, the width of the file-position field that matched, not an offset into the
     * data.
     */
    final int filePositionBytes;

    private RtklibTagInfo(double startGpstSeconds, double endGpstSeconds, int filePositionBytes) {
        this.startGpstSeconds = startGpstSeconds;
        this.endGpstSeconds = endGpstSeconds;
        this.filePositionBytes = filePositionBytes;
    }

    static RtklibTagInfo read(File rtcmFile) throws IOException {
        File tagFile = new File(rtcmFile.getAbsolutePath() + ".tag");
        if (!rtcmFile.isFile() || rtcmFile.length() == 0L) {
            throw new IOException("RTCM3 file is missing or empty: " + rtcmFile.getName());
        }
        // The tag file needs at least the header plus one small entry, 76 + 8 = 84 bytes, so
        // readTagEnd always has a full entry to read at the end.
        if (!tagFile.isFile() || tagFile.length() < HEADER_SIZE + ENTRY_SIZE_P4) {
            throw new IOException("RTKLIB tag file is missing or incomplete: " + tagFile.getName());
        }
        try (RandomAccessFile tag = new RandomAccessFile(tagFile, "r")) {
            byte[] signature = new byte[7];
            tag.readFully(signature);
            if (!"TIMETAG".equals(new String(signature, StandardCharsets.US_ASCII))) {
                throw new IOException("Invalid RTKLIB tag header: " + tagFile.getName());
            }
            tag.seek(64);
            long startSeconds = readUnsignedIntLe(tag);
            long startFractionBits = readLongLe(tag);
            double startFraction = Double.longBitsToDouble(startFractionBits);
            // The fraction must lie in [0, 1); NaN, infinity or a value such as 1.5 reject the
            // header.
            if (!Double.isFinite(startFraction) || startFraction < 0.0d || startFraction >= 1.0d) {
                throw new IOException("Invalid RTKLIB tag start time: " + tagFile.getName());
            }

            TagEnd tagEnd = readTagEnd(tag, tagFile.length(), rtcmFile.length());
            double startTime = startSeconds + startFraction;
            return new RtklibTagInfo(
                    startTime,
                    startTime + (tagEnd.finalTickMs / 1000.0d),
                    tagEnd.filePositionBytes);
        }
    }

    /**
     * Tries the 12-byte layout first, then the 8-byte one. A layout is accepted only if the last
     * entry's file position equals the RTCM3 file length. A 24-byte body divides by both sizes, so
     * the size alone cannot settle it and the position check decides. If neither layout matches,
     * an IOException is thrown.
     */
    private static TagEnd readTagEnd(RandomAccessFile tag, long tagLength, long rtcmLength) throws IOException {
        long bodyLength = tagLength - HEADER_SIZE;
        if (bodyLength % ENTRY_SIZE_P8 == 0L) {
            tag.seek(tagLength - ENTRY_SIZE_P8);
            long finalTick = readUnsignedIntLe(tag);
            long filePosition = readLongLe(tag);
            if (filePosition == rtcmLength) {
                return new TagEnd(finalTick, 8);
            }
        }
        if (bodyLength % ENTRY_SIZE_P4 == 0L) {
            tag.seek(tagLength - ENTRY_SIZE_P4);
            long finalTick = readUnsignedIntLe(tag);
            long filePosition = readUnsignedIntLe(tag);
            if (filePosition == rtcmLength) {
                return new TagEnd(finalTick, 4);
            }
        }
        throw new IOException("RTKLIB tag file positions do not match RTCM3 data");
    }

    /**
     * True if this span starts no later and ends no earlier than the other; equal spans cover each
     * other.
     */
    boolean covers(RtklibTagInfo other) {
        return startGpstSeconds <= other.startGpstSeconds
                && endGpstSeconds >= other.endGpstSeconds;
    }

    /**
     * Joins four bytes, lowest first, into a long, so the value is unsigned: 0 to 4294967295.
     */
    private static long readUnsignedIntLe(RandomAccessFile file) throws IOException {
        return (long) file.readUnsignedByte()
                | ((long) file.readUnsignedByte() << 8)
                | ((long) file.readUnsignedByte() << 16)
                | ((long) file.readUnsignedByte() << 24);
    }

    /**
     * Joins eight bytes, lowest first; the top byte reaches the sign bit, and callers use the raw
     * bits either as a double or as a position.
     */
    private static long readLongLe(RandomAccessFile file) throws IOException {
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            value |= ((long) file.readUnsignedByte()) << (index * 8);
        }
        return value;
    }

    private static final class TagEnd {
        final long finalTickMs;
        final int filePositionBytes;

        TagEnd(long finalTickMs, int filePositionBytes) {
            this.finalTickMs = finalTickMs;
            this.filePositionBytes = filePositionBytes;
        }
    }
}
