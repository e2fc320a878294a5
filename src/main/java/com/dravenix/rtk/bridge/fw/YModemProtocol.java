/*
 * Builds YMODEM sender frames as byte arrays and does no I/O itself. Each block goes through
 * buildFrame, which lays out a header byte (SOH for 128-byte payloads, STX for 1024-byte ones),
 * the sequence number, its ones' complement, the payload, and a big-endian CRC-16 over the payload
 * alone. A transfer uses buildFileInfoFrame for block 0 and buildDataFrame for each 1024-byte
 * slice, with calculateDataPacketCount giving the slice count. buildEotFrame follows the data and
 * buildFinalEmptyFrame ends the batch. Callers use the control-byte constants to read the
 * receiver's replies.
 */
package com.dravenix.rtk.bridge.fw;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class YModemProtocol {

    /**
     * Protocol control bytes; C is what a receiver sends to request CRC mode.
     */
    public static final byte SOH = 0x01;
    public static final byte STX = 0x02;
    public static final byte EOT = 0x04;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte C = 0x43;
    public static final byte CAN = 0x18;

    /**
     * Filler for the unused tail of the last data block.
     */
    public static final byte DATA_PAD_BYTE = 0x1A;
    public static final int DATA_PAYLOAD_SIZE = 1024;
    public static final int INFO_PAYLOAD_SIZE = 128;
    /**
     * Covers the header, sequence, complement and two CRC bytes, so data frames are 1029 bytes and
     * info frames 133.
     */
    public static final int FRAME_OVERHEAD = 5;
    public static final int DATA_FRAME_SIZE = DATA_PAYLOAD_SIZE + FRAME_OVERHEAD;
    public static final int INFO_FRAME_SIZE = INFO_PAYLOAD_SIZE + FRAME_OVERHEAD;

    private YModemProtocol() {
    }

    public static byte[] buildFileInfoFrame(String fileName, long fileBytes) {
        return buildFrame(SOH, 0x00, buildFileInfoPayload(fileName, fileBytes), INFO_PAYLOAD_SIZE);
    }

    /**
     * Layout: the ASCII name, a zero byte, the size in decimal, then zeros up to 128 bytes.
     * Example: "fw.bin" with 2500 puts the name in bytes 0–5, zero in byte 6 and "2500" in bytes
     * 7–10. The name is cut to 126 bytes so a terminator always follows it; a name that long
     * leaves no room, and the size is dropped. Non-ASCII characters become '?'.
     */
    public static byte[] buildFileInfoPayload(String fileName, long fileBytes) {
        if (fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("fileName is empty");
        }
        if (fileBytes < 0L) {
            throw new IllegalArgumentException("fileSize must be >= 0");
        }

        byte[] payload = new byte[INFO_PAYLOAD_SIZE];
        Arrays.fill(payload, (byte) 0x00);

        byte[] nameBytes = fileName.getBytes(StandardCharsets.US_ASCII);
        byte[] sizeBytes = Long.toString(fileBytes).getBytes(StandardCharsets.US_ASCII);

        int nameCopyLength = Math.min(nameBytes.length, INFO_PAYLOAD_SIZE - 2);
        System.arraycopy(nameBytes, 0, payload, 0, nameCopyLength);

        int sizeOffset = nameCopyLength + 1;
        int sizeCopyLength = Math.min(sizeBytes.length, INFO_PAYLOAD_SIZE - 1 - sizeOffset);
        if (sizeCopyLength > 0) {
            System.arraycopy(sizeBytes, 0, payload, sizeOffset, sizeCopyLength);
        }
        return payload;
    }

    /**
     * Returns the framed block together with the number of file bytes it holds. Example: a
     * 2500-byte file at offset 2048 gives 452 file bytes and 572 pad bytes. An offset equal to the
     * length gives an all-pad block with dataLength 0. The caller advances offset and seq and must
     * keep seq within 0..255.
     */
    public static DataFrame buildDataFrame(int seq, byte[] fileData, int offset) {
        if (offset < 0 || offset > fileData.length) {
            throw new IllegalArgumentException("offset out of range");
        }
        if (seq < 0 || seq > 0xFF) {
            throw new IllegalArgumentException("sequence must be 0..255");
        }

        byte[] payload = new byte[DATA_PAYLOAD_SIZE];
        Arrays.fill(payload, DATA_PAD_BYTE);

        int actualLength = Math.min(fileData.length - offset, DATA_PAYLOAD_SIZE);
        if (actualLength > 0) {
            System.arraycopy(fileData, offset, payload, 0, actualLength);
        }
        byte[] frame = buildFrame(STX, seq, payload, DATA_PAYLOAD_SIZE);
        return new DataFrame(frame, actualLength);
    }

    public static byte[] buildFinalEmptyFrame() {
        return buildFrame(SOH, 0x00, new byte[INFO_PAYLOAD_SIZE], INFO_PAYLOAD_SIZE);
    }

    public static byte[] buildEotFrame() {
        return new byte[]{EOT};
    }

    /**
     * Ceiling division: 2500 bytes gives (2500+1023)/1024 = 3 blocks, and an empty file needs
     * none.
     */
    public static int calculateDataPacketCount(int fileSizeBytes) {
        if (fileSizeBytes < 0) {
            throw new IllegalArgumentException("fileSize must be >= 0");
        }
        if (fileSizeBytes == 0) {
            return 0;
        }
        return (fileSizeBytes + DATA_PAYLOAD_SIZE - 1) / DATA_PAYLOAD_SIZE;
    }

    /**
     * payloadSize lets a longer buffer be framed in part; only its first payloadSize bytes are
     * copied and checksummed.
     */
    public static byte[] buildFrame(byte header, int seq, byte[] payload, int payloadSize) {
        if (header != SOH && header != STX) {
            throw new IllegalArgumentException("packetType must be SOH or STX");
        }
        if (seq < 0 || seq > 0xFF) {
            throw new IllegalArgumentException("sequence must be 0..255");
        }
        if (payloadSize < 0 || payloadSize > payload.length) {
            throw new IllegalArgumentException("payloadSize out of range");
        }

        byte[] frame = new byte[payloadSize + FRAME_OVERHEAD];
        frame[0] = header;
        frame[1] = (byte) (seq & 0xFF);
        // Example: seq 1 gives 0x01 then 0xFE, so the receiver can check the pair.
        frame[2] = (byte) ((~seq) & 0xFF);
        System.arraycopy(payload, 0, frame, 3, payloadSize);

        int crc = crc16Ccitt(payload, 0, payloadSize);
        frame[payloadSize + 3] = (byte) ((crc >> 8) & 0xFF);
        frame[payloadSize + 4] = (byte) (crc & 0xFF);
        return frame;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, initial value 0 and no final XOR, which is the XMODEM
     * variant. Each byte is XORed into the high byte, then eight shifts apply the polynomial
     * whenever bit 15 is set. The mask keeps the value within 16 bits.
     */
    public static int crc16Ccitt(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("offset/length out of range");
        }

        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[offset + i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ 0x1021) & 0xFFFF;
                } else {
                    crc = (crc << 1) & 0xFFFF;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Pairs a finished frame with the number of real file bytes in it, so callers can count
     * progress without the padding.
     */
    public static final class DataFrame {
        public final byte[] frame;
        public final int dataLength;

        private DataFrame(byte[] frame, int dataLength) {
            this.frame = frame;
            this.dataLength = dataLength;
        }
    }
}
