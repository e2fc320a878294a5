/*
 * Builds the ordered list of commands sent over BLE to set up the receiver, and judges each reply
 * line against the command that is waiting for an answer. The list opens with entering command
 * mode and closes with exiting it, and optional version and Wi-Fi queries come just before the
 * exit. The rate, base position and mode commands are added only when includeGnssConfig is true.
 * Callers step through the list with size and get, and ask the current Command whether a line is
 * its acknowledgement or its failure.
 */
package com.dravenix.rtk.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * BLE 初始化配置命令计划。
 */
final class BleInitialCommandPlan {

    /**
     * This list is sent verbatim as the argument of the CUSTOM mode command for the PPK rover
     * role.
     */
    private static final String PPK_ROVER_CUSTOM_MESSAGES =
            "1077,1097,1117,1127,1019,1042,1044,1046,GGA,RMC,GSA,GSV";

    private final List<Command> commands;

    BleInitialCommandPlan(BleDeviceConfig config) {
        this(config, true);
    }

    BleInitialCommandPlan(BleDeviceConfig config, boolean includeGnssConfig) {
        // The plan holds at most seven commands: enter, rate, one base-position command, mode,
        // version, Wi-Fi and exit. Without GNSS setup it holds four.
        List<Command> built = new ArrayList<>(7);
        built.add(new Command(Step.ENTER, "$PCTL,BT-CMD-MODE,ENTER\r\n", "ENTER"));

        if (includeGnssConfig) {
            built.add(new Command(Step.RATE, "$PCTL,CFG-GNSS,RATE,1\r\n", "RATE"));

            // A base-position command is sent only for the BASE role. Survey-in sends the duration
            // and the accuracy in millimetres, for example 60 and 10000 give
            // "$PCTL,CFG-GNSS,SURVEY_IN,60,10000". FIXED_LLA without coordinates sends no position
            // command.
            if (config.getRole() == BleDeviceConfig.Role.BASE
                    && config.getBasePositionMode() == BleDeviceConfig.BasePositionMode.SURVEY_IN) {
                built.add(new Command(
                        Step.SURVEY_IN,
                        "$PCTL,CFG-GNSS,SURVEY_IN,"
                                + config.getSurveyDurationSeconds()
                                + ","
                                + config.getSurveyAccuracyLimitMm()
                                + "\r\n",
                        "SURVEY_IN"
                ));
            } else if (config.getRole() == BleDeviceConfig.Role.BASE
                    && config.getBasePositionMode() == BleDeviceConfig.BasePositionMode.FIXED_LLA
                    && config.getFixedLla() != null) {
                BleDeviceConfig.FixedLla fixedLla = config.getFixedLla();
                // Locale.US keeps the decimal separator a dot. Latitude and longitude get nine
                // decimals and altitude gets four, so an altitude of 12.5 is sent as "12.5000".
                built.add(new Command(
                        Step.FIXED_LLA,
                        String.format(
                                Locale.US,
                                "$PCTL,CFG-GNSS,BASE_LLA,%.9f,%.9f,%.4f\r\n",
                                fixedLla.getLatitude(),
                                fixedLla.getLongitude(),
                                fixedLla.getAltitude()
                        ),
                        "BASE_LLA"
                ));
            }

            switch (config.getRole()) {
                case ROVER:
                    built.add(new Command(Step.MODE, "$PCTL,CFG-GNSS,0\r\n", "0", "ROVER"));
                    break;
                case BASE:
                    built.add(new Command(Step.MODE, "$PCTL,CFG-GNSS,1\r\n", "1", "BASE"));
                    break;
                case PPK_ROVER:
                    built.add(new Command(
                            Step.MODE,
                            "$PCTL,CFG-GNSS,CUSTOM," + PPK_ROVER_CUSTOM_MESSAGES + "\r\n",
                            "CUSTOM"
                    ));
                    break;
                default:
                    // Any role outside these three stops construction with an exception.
                    throw new IllegalArgumentException("Unsupported BLE GNSS role: " + config.getRole());
            }
        }

        // Firmware version and Wi-Fi status queries are optional.
        built.add(new Command(Step.FIRMWARE_VERSION, "$PCTL,CFG-SYS,VERSION\r\n", true));
        // Both queries are optional and carry no acknowledgement ids. Their replies are recognised
        // by shape in matchesAck.
        built.add(new Command(Step.WIFI_STATUS, "$PCTL,CFG-WIFI,0\r\n", true));
        built.add(new Command(Step.EXIT, "$PCTL,BT-CMD-MODE,EXIT\r\n", "EXIT"));
        // The list cannot be modified, so the plan stays fixed after construction.
        commands = Collections.unmodifiableList(built);
    }

    int size() {
        return commands.size();
    }

    Command get(int index) {
        return commands.get(index);
    }

    /**
     * The constants are declared in the same order in which the constructor adds their commands.
     */
    enum Step {
        ENTER,
        RATE,
        SURVEY_IN,
        FIXED_LLA,
        MODE,
        FIRMWARE_VERSION,
        WIFI_STATUS,
        EXIT
    }

    static final class Command {

        private final Step step;
        private final String payload;
        private final boolean optional;
        private final List<String> acknowledgementIds;

        private Command(Step step, String payload, String... acknowledgementIds) {
            this(step, payload, false, acknowledgementIds);
        }

        private Command(Step step, String payload, boolean optional, String... acknowledgementIds) {
            this.step = step;
            this.payload = payload;
            this.optional = optional;
            // The ids are held as a fixed-size list over the varargs array, and the list is empty
            // when none are given.
            this.acknowledgementIds = Arrays.asList(acknowledgementIds);
        }

        Step getStep() {
            return step;
        }

        String getPayload() {
            return payload;
        }

        boolean isOptional() {
            return optional;
        }

        /**
         * Fields are compared after tokenize has uppercased them, so case does not matter. ENTER
         * and EXIT need exactly four fields, for example "$PCTL,BT-CMD-MODE,EXIT,OK*1F". The first
         * field is always present because split returns at least one element.
         */
        boolean matchesAck(String sentence) {
            List<String> fields = tokenize(sentence);
            if (step == Step.ENTER || step == Step.EXIT) {
                return fields.size() == 4
                        && "PCTL".equals(fields.get(0))
                        && "BT-CMD-MODE".equals(fields.get(1))
                        && acknowledgementIds.contains(fields.get(2))
                        && "OK".equals(fields.get(3));
            }
            // A reply counts if it is CFG-SYS,VERSION with at least one more field, or if it is
            // CFG-VER or VERSION with at least three fields in all.
            if (step == Step.FIRMWARE_VERSION) {
                return "PCTL".equals(fields.get(0))
                        && ((fields.size() >= 4
                        && "CFG-SYS".equals(fields.get(1))
                        && "VERSION".equals(fields.get(2)))
                        || (fields.size() >= 3
                        && ("CFG-VER".equals(fields.get(1))
                        || "VERSION".equals(fields.get(1)))));
            }
            if (step == Step.WIFI_STATUS) {
                // A bare "CFG-WIFI,0" echo is not a status reply.
                return fields.size() >= 3
                        && "PCTL".equals(fields.get(0))
                        && "CFG-WIFI".equals(fields.get(1))
                        && (fields.size() >= 4 || !"0".equals(fields.get(2)));
            }
            // RATE, SURVEY_IN, FIXED_LLA and MODE are all acknowledged by exactly
            // "PCTL,CMD-QUEUE,OK". Their acknowledgement ids are not compared here.
            return fields.size() == 3
                    && "PCTL".equals(fields.get(0))
                    && "CMD-QUEUE".equals(fields.get(1))
                    && "OK".equals(fields.get(2));
        }

        /**
         * A line must contain FAIL or ERROR as a whole field before any step-specific header
         * check.
         */
        boolean matchesFailure(String sentence) {
            List<String> fields = tokenize(sentence);
            if (!fields.contains("FAIL") && !fields.contains("ERROR")) {
                return false;
            }
            // Some field must equal one of this command's ids, so "$PCTL,BT-CMD-MODE,EXIT,FAIL" is
            // not a failure while ENTER is pending.
            if (step == Step.ENTER || step == Step.EXIT) {
                return fields.size() >= 3
                        && "PCTL".equals(fields.get(0))
                        && "BT-CMD-MODE".equals(fields.get(1))
                        && fields.stream().anyMatch(acknowledgementIds::contains);
            }
            if (step == Step.FIRMWARE_VERSION) {
                return fields.size() >= 3
                        && "PCTL".equals(fields.get(0))
                        && ("CFG-SYS".equals(fields.get(1))
                        || "CFG-VER".equals(fields.get(1))
                        || "VERSION".equals(fields.get(1)));
            }
            if (step == Step.WIFI_STATUS) {
                return fields.size() >= 3
                        && "PCTL".equals(fields.get(0))
                        && "CFG-WIFI".equals(fields.get(1));
            }
            // For the GNSS setting steps, any CFG-GNSS or CMD-QUEUE line with an error field
            // counts as a failure, whichever setting it names.
            return fields.size() >= 3
                    && "PCTL".equals(fields.get(0))
                    && ("CFG-GNSS".equals(fields.get(1)) || "CMD-QUEUE".equals(fields.get(1)));
        }

        /**
         * Drops a leading '$' and anything from '*', splits on commas, then trims and uppercases
         * each field. String.split discards trailing empty fields, so "PCTL,CFG-WIFI,0," yields
         * three fields.
         */
        private static List<String> tokenize(String sentence) {
            String body = sentence.trim();
            if (body.startsWith("$")) {
                body = body.substring(1);
            }
            int checksum = body.indexOf('*');
            if (checksum >= 0) {
                body = body.substring(0, checksum);
            }
            String[] parts = body.split(",");
            List<String> tokens = new ArrayList<>(parts.length);
            for (String part : parts) {
                tokens.add(part.trim().toUpperCase(Locale.US));
            }
            return tokens;
        }
    }
}
