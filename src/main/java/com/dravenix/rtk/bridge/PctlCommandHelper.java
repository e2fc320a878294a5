/*
 * Builds PCTL command sentences framed like NMEA: a '$', the body, a '*' and a hex XOR checksum of
 * the body. Every builder goes through normalizeBody. Callers may therefore pass a body with or
 * without the '$', an old checksum or the PCTL prefix. SSID and password values are inserted as-is
 * between commas.
 */
package com.dravenix.rtk.bridge;

import java.util.Locale;

final class PctlCommandHelper {
    private PctlCommandHelper() {
    }

    static String buildFullCommand(String body) {
        String normalizedBody = normalizeBody(body);
        return "$" + normalizedBody + "*" + calculateChecksum(normalizedBody);
    }

    static String buildBtCmdModeEnterCommand() {
        return buildFullCommand("PCTL,BT-CMD-MODE,enter");
    }

    static String buildBtCmdModeExitCommand() {
        return buildFullCommand("PCTL,BT-CMD-MODE,exit");
    }

    static String buildCfgWifiCommand(String ssid, String password) {
        return buildFullCommand("PCTL,cfg-wifi," + ssid + "," + password);
    }

    static String buildCfgWifiStatusQueryCommand() {
        return buildFullCommand("PCTL,cfg-wifi,0");
    }

    static String buildCfgSysVersionQueryCommand() {
        return buildFullCommand("PCTL,cfg-sys,version");
    }

    /**
     * For example, " $pctl,cfg-sys,version*4A " becomes "pctl,cfg-sys,version". The prefix test
     * ignores case, so a lowercase prefix is kept as it is and not doubled.
     */
    static String normalizeBody(String body) {
        String normalizedBody = body.trim();
        if (normalizedBody.startsWith("$")) {
            normalizedBody = normalizedBody.substring(1);
        }
        int checksumIndex = normalizedBody.indexOf('*');
        if (checksumIndex >= 0) {
            normalizedBody = normalizedBody.substring(0, checksumIndex);
        }
        normalizedBody = normalizedBody.trim();
        if (!normalizedBody.regionMatches(true, 0, "PCTL,", 0, "PCTL,".length())) {
            normalizedBody = "PCTL," + normalizedBody;
        }
        return normalizedBody;
    }

    static String calculateChecksum(String body) {
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        // The XOR covers each UTF-16 char. %02X only sets a minimum width, so a char above 0xFF
        // can give more than two digits. Example: "AB" gives 0x41 ^ 0x42, written as "03".
        return String.format(Locale.US, "%02X", checksum);
    }
}
