/*
 * Pulls the firmware version and the Wi-Fi IPv4 address out of single reply lines from the device.
 * Before matching, line breaks are replaced with spaces and everything from the first '*' is
 * dropped.
 */
package com.dravenix.rtk.bridge;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BleDevicePropertiesParser {

    /**
     * Each octet is limited to 0–255, and word boundaries keep the match from starting or ending
     * inside a longer run of digits.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "\\b((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\b"
    );

    private BleDevicePropertiesParser() {
    }

    /**
     * Markers are tried in order against the lowercased text, and the first hit wins. The value is
     * everything after the marker, with leading commas skipped. For example,
     * "$PCTL,CFG-SYS,VERSION,,1.2*3A" gives "1.2", and an empty value gives null.
     */
    static String parseFirmwareVersion(String response) {
        String normalized = cleanLine(response);
        String lower = normalized.toLowerCase(Locale.US);
        String[] markers = {"cfg-sys,version,", "cfg-ver,", "version,"};
        for (String marker : markers) {
            int index = lower.indexOf(marker);
            if (index >= 0) {
                String value = normalized.substring(index + marker.length()).trim();
                while (value.startsWith(",")) {
                    value = value.substring(1).trim();
                }
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    static String parseWifiIpAddress(String response) {
        Matcher matcher = IPV4_PATTERN.matcher(cleanLine(response));
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group();
        return "0.0.0.0".equals(value) ? "" : value;
    }

    private static String cleanLine(String response) {
        String value = response.replace('\r', ' ').replace('\n', ' ').trim();
        int checksum = value.indexOf('*');
        return checksum >= 0 ? value.substring(0, checksum).trim() : value;
    }
}
