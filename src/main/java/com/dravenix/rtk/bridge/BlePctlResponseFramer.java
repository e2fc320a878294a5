/*
 * Pulls complete "$PCTL," sentences out of a raw byte stream that may split them across chunks or
 * mix them with other data, and returns only the lines whose XOR checksum matches. While not
 * collecting, each byte advances a prefix matcher; once the whole prefix has been seen, printable
 * ASCII bytes are gathered until a newline ends the line. State persists across accept calls, and
 * accept is synchronized.
 */
package com.dravenix.rtk.bridge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class BlePctlResponseFramer {
    private static final byte[] PREFIX = "$PCTL,".getBytes(StandardCharsets.US_ASCII);
    /**
     * A line longer than this is dropped rather than truncated.
     */
    private static final int MAX_LINE_BYTES = 512;

    private final byte[] lineBuffer = new byte[MAX_LINE_BYTES];
    private int prefixLength;
    private int lineLength;
    private boolean collecting;

    synchronized List<String> accept(byte[] bytes) {
        List<String> completedLines = new ArrayList<>();
        for (byte value : bytes) {
            if (!collecting) {
                advancePrefix(value);
                continue;
            }

            // A '$' restarts the prefix search, so a new sentence replaces an unterminated one.
            if (value == '$') {
                resetState();
                advancePrefix(value);
            } else if (value == '\n') {
                String line = finishLine();
                if (line != null) {
                    completedLines.add(line);
                }
            } else if (value != '\r') {
                // Carriage returns are skipped, so both CRLF and LF endings work; any other
                // control or non-ASCII byte, or a line past 512 bytes, discards the line.
                if (((value & 0xff) >= 32)
                        && ((value & 0xff) <= 126)
                        && lineLength < MAX_LINE_BYTES) {
                    lineBuffer[lineLength++] = value;
                } else {
                    resetState();
                }
            }
        }
        return completedLines;
    }

    private void advancePrefix(byte value) {
        if (value == PREFIX[prefixLength]) {
            prefixLength++;
            if (prefixLength == PREFIX.length) {
                collecting = true;
                // The buffer starts with the prefix, so returned lines include "$PCTL,".
                lineLength = PREFIX.length;
                System.arraycopy(PREFIX, 0, lineBuffer, 0, PREFIX.length);
                prefixLength = 0;
            }
            return;
        }

        // A mismatch restarts at 1 if the byte is '$'; since '$' appears only at the start of the
        // prefix, this fallback is enough.
        prefixLength = value == PREFIX[0] ? 1 : 0;
    }

    private String finishLine() {
        String line = new String(lineBuffer, 0, lineLength, StandardCharsets.US_ASCII);
        resetState();
        return hasValidChecksum(line) ? line : null;
    }

    private boolean hasValidChecksum(String line) {
        int separator = line.lastIndexOf('*');
        // Requires a '*' after index 1 that is followed by exactly two characters ending the line.
        if (separator <= 1 || separator + 3 != line.length()) {
            return false;
        }
        int high = Character.digit(line.charAt(separator + 1), 16);
        int low = Character.digit(line.charAt(separator + 2), 16);
        if (high < 0 || low < 0) {
            return false;
        }
        int checksum = 0;
        // The XOR covers everything between the leading '$' and the '*', for example "PCTL,..." in
        // "$PCTL,...*hh".
        for (int i = 1; i < separator; i++) {
            checksum ^= line.charAt(i);
        }
        return checksum == ((high << 4) | low);
    }

    private void resetState() {
        prefixLength = 0;
        lineLength = 0;
        collecting = false;
    }
}
