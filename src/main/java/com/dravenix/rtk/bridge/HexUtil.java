/*
 * Formats bytes as uppercase two-digit hex separated by single spaces, e.g. {1, -1} gives "01 FF";
 * null or empty input returns "".
 */
package com.dravenix.rtk.bridge;

public class HexUtil {

    public static String bytesToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
            hex.append(" ");
        }
        return hex.toString().trim();
    }
}
