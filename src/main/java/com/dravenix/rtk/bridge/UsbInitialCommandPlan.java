/*
 * Turns an initial configuration into an ordered list of command byte arrays built by ALS. The
 * order is: the NMEA version, one entry per catalog NMEA sentence, one per catalog RTCM message
 * except 1005, then 1005 with its base-position command, and last the output-rate command. A
 * disabled configuration yields an empty list.
 */
package com.dravenix.rtk.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds the commands sent to a USB device when its initial configuration is enabled. */
final class UsbInitialCommandPlan {

    private UsbInitialCommandPlan() {
    }

    static List<byte[]> build(UsbDeviceInitialConfig config) {
        if (!config.isEnabled()) {
            return Collections.emptyList();
        }
        List<byte[]> commands = new ArrayList<>();
        commands.add(ALS.setNmeaVersion(ALS.NMEA_VERSION_4_10));
        for (String message : UsbDeviceInitialConfig.nmeaMessages()) {
            // Enabled GSV gets the configured rate, other enabled sentences get 1, and disabled
            // ones get 0; at 5 Hz, GSV gets 5 and GGA gets 1.
            byte rate = (byte) (config.isNmeaEnabled(message)
                    ? ("GSV".equals(message) ? config.getOutputRateHz() : 1)
                    : 0);
            byte[] command = ALS.setNMEA_Msg_by_strID(message, rate);
            // A null result from ALS is skipped rather than added.
            if (command != null) {
                commands.add(command);
            }
        }
        for (int message : UsbDeviceInitialConfig.rtcmMessages()) {
            // 1005 is held back so it is sent directly before the base-position command.
            if (message == 1005) {
                continue;
            }
            byte[] command = ALS.setRTCM_by_4_Digit_ID(
                    message,
                    (byte) (config.isRtcmEnabled(message) ? 1 : 0)
            );
            if (command != null) {
                commands.add(command);
            }
        }
        boolean rtcm1005 = config.isRtcmEnabled(1005);
        commands.add(ALS.setRTCM_by_4_Digit_ID(1005, (byte) (rtcm1005 ? 1 : 0)));
        if (rtcm1005) {
            // The constructor requires a coordinate for FIXED_LLA whenever 1005 is enabled, so
            // fixed is non-null here.
            if (config.getBasePositionMode() == UsbDeviceInitialConfig.BasePositionMode.FIXED_LLA) {
                UsbDeviceInitialConfig.FixedLla fixed = config.getFixedLla();
                commands.add(ALS.setFixedLLHX(
                        fixed.getLatitude(), fixed.getLongitude(), fixed.getAltitude()));
            } else {
                commands.add(ALS.setCfgSurvey(
                        UsbDeviceInitialConfig.DEFAULT_SURVEY_DURATION_SECONDS,
                        UsbDeviceInitialConfig.DEFAULT_SURVEY_ACCURACY_LIMIT_MM));
            }
        } else {
            commands.add(ALS.unlockFixedPosition());
        }
        // Sent last, carrying the normalized output rate.
        commands.add(ALS.setCfgPwrCtl2(config.getOutputRateHz()));
        return commands;
    }
}
