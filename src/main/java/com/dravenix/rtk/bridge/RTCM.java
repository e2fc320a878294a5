package com.dravenix.rtk.bridge;

import com.dravenix.rtk.bridge.utils.AppLogger;

/**
 * RTCM Message Parser
 * 
 * Performs validation and parsing of RTCM messages.
 * Focuses on MSM and station messages required for RTK.
 */
public class RTCM {
    private static final String TAG = "RTCM";

    // RTCM preamble
    public static final int PREAMBLE = 0xD3;

    // RTCM header length
    private static final int HEADER_LENGTH = 3;
    // CRC length
    private static final int CRC_LENGTH = 3;
    // Minimum and maximum payload length accepted by RTCM framing.
    private static final int MIN_PAYLOAD_LENGTH = 2;
    /**
     * The length field has 10 bits, so 1023 is the largest payload the header can express.
     */
    private static final int MAX_PAYLOAD_LENGTH = 1023;

    // Important RTCM message types
    public static final int MSG_1001 = 1001;  // L1-only GPS RTK observables
    public static final int MSG_1002 = 1002;  // Extended L1-only GPS RTK observables
    public static final int MSG_1003 = 1003;  // L1/L2 GPS RTK observables
    public static final int MSG_1004 = 1004;  // Extended L1/L2 GPS RTK observables
    public static final int MSG_1005 = 1005;  // Stationary RTK ref station ARP
    public static final int MSG_1006 = 1006;  // Stationary RTK ref station ARP with antenna height
    public static final int MSG_1007 = 1007;  // Antenna descriptor
    public static final int MSG_1008 = 1008;  // Antenna descriptor & serial number
    public static final int MSG_1009 = 1009;  // L1-Only GLONASS RTK observables
    public static final int MSG_1010 = 1010;  // Extended L1-Only GLONASS RTK observables
    public static final int MSG_1011 = 1011;  // L1/L2 GLONASS RTK observables
    public static final int MSG_1012 = 1012;  // Extended L1/L2 GLONASS RTK observables
    
    public static final int MSG_1019 = 1019;  // GPS ephemerides
    public static final int MSG_1020 = 1020;  // GLONASS ephemerides
    public static final int MSG_1033 = 1033;  // Receiver and antenna descriptors
    public static final int MSG_1041 = 1041;  // NavIC/IRNSS Ephemerides (Indian regional navigation satellite system)
    public static final int MSG_1042 = 1042;  // BeiDou Satellite Ephemeris Data (BDS)
    public static final int MSG_1044 = 1044;  // QZSS Ephemerides (Quasi-Zenith Satellite System)
    public static final int MSG_1045 = 1045;  // Galileo F/NAV satellite ephemerides (E5a/L1)
    public static final int MSG_1046 = 1046;  // Galileo I/NAV satellite ephemerides (E5b/L1)
    
    // MSM (Multi-Signal Messages)
    public static final int MSG_1071 = 1071;  // GPS MSM1
    public static final int MSG_1072 = 1072;  // GPS MSM2
    public static final int MSG_1073 = 1073;  // GPS MSM3
    public static final int MSG_1074 = 1074;  // GPS MSM4
    public static final int MSG_1075 = 1075;  // GPS MSM5
    public static final int MSG_1076 = 1076;  // GPS MSM6
    public static final int MSG_1077 = 1077;  // GPS MSM7
    
    public static final int MSG_1081 = 1081;  // GLONASS MSM1
    public static final int MSG_1082 = 1082;  // GLONASS MSM2
    public static final int MSG_1083 = 1083;  // GLONASS MSM3
    public static final int MSG_1084 = 1084;  // GLONASS MSM4
    public static final int MSG_1085 = 1085;  // GLONASS MSM5
    public static final int MSG_1086 = 1086;  // GLONASS MSM6
    public static final int MSG_1087 = 1087;  // GLONASS MSM7
    
    public static final int MSG_1091 = 1091;  // Galileo MSM1
    public static final int MSG_1092 = 1092;  // Galileo MSM2
    public static final int MSG_1093 = 1093;  // Galileo MSM3
    public static final int MSG_1094 = 1094;  // Galileo MSM4
    public static final int MSG_1095 = 1095;  // Galileo MSM5
    public static final int MSG_1096 = 1096;  // Galileo MSM6
    public static final int MSG_1097 = 1097;  // Galileo MSM7
    
    public static final int MSG_1111 = 1111;  // QZSS MSM1
    public static final int MSG_1112 = 1112;  // QZSS MSM2
    public static final int MSG_1113 = 1113;  // QZSS MSM3
    public static final int MSG_1114 = 1114;  // QZSS MSM4
    public static final int MSG_1115 = 1115;  // QZSS MSM5
    public static final int MSG_1116 = 1116;  // QZSS MSM6
    public static final int MSG_1117 = 1117;  // QZSS MSM7
    
    // BeiDou observations (MSM1-MSM7)
    public static final int MSG_1121 = 1121;  // BDS MSM1
    public static final int MSG_1122 = 1122;  // BDS MSM2
    public static final int MSG_1123 = 1123;  // BDS MSM3
    public static final int MSG_1124 = 1124;  // BDS MSM4
    public static final int MSG_1125 = 1125;  // BDS MSM5
    public static final int MSG_1126 = 1126;  // BDS MSM6
    public static final int MSG_1127 = 1127;  // BDS MSM7
    
    // GLONASS code-phase bias
    public static final int MSG_1230 = 1230;  // GLONASS code-phase bias
    
    // SSR (State Space Representation)
    public static final int MSG_4073 = 4073;
    public static final int MSG_4076 = 4076;

    // Valid message types
    private static final int[] MSG_TYPES = {
        MSG_1001, MSG_1002, MSG_1003, MSG_1004,
        MSG_1005, MSG_1006, MSG_1007, MSG_1008, MSG_1009, MSG_1010, MSG_1011, MSG_1012,
        MSG_1019, MSG_1020, MSG_1033, MSG_1041, MSG_1042, MSG_1044,
        MSG_1045, MSG_1046,
        MSG_1071, MSG_1072, MSG_1073, MSG_1074, MSG_1075, MSG_1076, MSG_1077,
        MSG_1081, MSG_1082, MSG_1083, MSG_1084, MSG_1085, MSG_1086, MSG_1087,
        MSG_1091, MSG_1092, MSG_1093, MSG_1094, MSG_1095, MSG_1096, MSG_1097,
        MSG_1111, MSG_1112, MSG_1113, MSG_1114, MSG_1115, MSG_1116, MSG_1117,
        MSG_1121, MSG_1122, MSG_1123, MSG_1124, MSG_1125, MSG_1126, MSG_1127,
        MSG_1230, MSG_4073, MSG_4076
    };

    // Message descriptions
    private static final String[] MSG_DESCRIPTIONS = {
        "GPS L1 Obs", "GPS L1 Obs", "GPS L1/L2 Obs", "GPS L1/L2 Obs",
        "Antenna Position", "Antenna Position", "Antenna Descriptor",
        "Antenna Descriptor", "GLONASS L1 Obs", "GLONASS L1 Obs",
        "GLONASS L1/L2 Obs", "GLONASS L1/L2 Obs",
        "GPS Ephemeris", "GLONASS Ephemeris", "Receiver/Antenna",
        "NavIC Ephemeris", "BDS Ephemeris", "QZSS Ephemeris",
        "Galileo Ephemeris", "Galileo Ephemeris",
        "GPS MSM1", "GPS MSM2", "GPS MSM3", "GPS MSM4", "GPS MSM5", "GPS MSM6", "GPS MSM7",
        "GLONASS MSM1", "GLONASS MSM2", "GLONASS MSM3", "GLONASS MSM4", "GLONASS MSM5", "GLONASS MSM6", "GLONASS MSM7",
        "Galileo MSM1", "Galileo MSM2", "Galileo MSM3", "Galileo MSM4", "Galileo MSM5", "Galileo MSM6", "Galileo MSM7",
        "QZSS MSM1", "QZSS MSM2", "QZSS MSM3", "QZSS MSM4", "QZSS MSM5", "QZSS MSM6", "QZSS MSM7",
        "BDS MSM1", "BDS MSM2", "BDS MSM3", "BDS MSM4", "BDS MSM5", "BDS MSM6", "BDS MSM7",
        "GLONASS L1/L2 CPB", "SSR Orbit", "SSR Clock"
    };

    // RTCM data
    private final byte[] data;
    /**
     * These fields are set once in the constructor. When the frame fails validation they stay 0, 0
     * and a fixed text.
     */
    private final boolean isValid;
    private final int type;
    private final int length;
    private final String description;

    /**
     * Create RTCM from raw data
     * 
     * @param data RTCM message data
     */
    public RTCM(byte[] data) {
        // The caller's array is kept without a copy. getData returns this same array, so later
        // changes by the caller show up here.
        this.data = data;
        // Validation must run before the header fields are read. getMessageType reads bytes 3 and
        // 4, which only a frame that passed validation is sure to have.
        this.isValid = validate();
        
        if (isValid) {
            // A valid frame has a payload of at least 2 bytes, so it is at least 8 bytes long and
            // bytes 3 and 4 exist.
            this.type = getMessageType();
            this.length = getMessageLength();
            this.description = getMessageDescription(type);
        } else {
            this.type = 0;
            this.length = 0;
            this.description = "Invalid RTCM message";
        }
    }

    /**
     * Validate RTCM message
     * 
     * @return true if valid
     */
    private boolean validate() {
        // Six bytes is the smallest buffer that can hold the 3 byte header and the 3 byte CRC.
        // This check also guards the reads of bytes 1 and 2 below.
        if (data == null || data.length < HEADER_LENGTH + CRC_LENGTH) {
            AppLogger.w(TAG, "Invalid RTCM data: too short");
            return false;
        }

        // Check preamble
        if ((data[0] & 0xFF) != PREAMBLE) {
            AppLogger.w(TAG, "Invalid RTCM data: wrong preamble");
            return false;
        }

        // The frame size is the payload plus 6. For example, a payload of 19 gives a 25 byte
        // frame. Trailing or missing bytes fail here.
        int expectedLength = getMessageLength() + HEADER_LENGTH + CRC_LENGTH;
        // The header check also rejects nonzero reserved bits and any payload length outside
        // 2..1023.
        if (!hasPlausibleHeader(data, 0) || expectedLength != data.length) {
            AppLogger.w(TAG, "Invalid RTCM data: length mismatch");
            return false;
        }

        // Validate CRC
        if (!validateCRC(data, 0, data.length)) {
            AppLogger.w(TAG, "Invalid RTCM data: CRC mismatch");
            return false;
        }

        return true;
    }

    /**
     * Get message length from header
     * 
     * @return Message length field
     */
    private int getMessageLength() {
        // The length is the low 2 bits of byte 1 joined to byte 2. For example, 0x01 and 0x2C give
        // 256 + 44 = 300.
        return ((data[1] & 0x03) << 8) | (data[2] & 0xFF);
    }

    /**
     * Get message type from header
     * 
     * @return RTCM message type
     */
    private int getMessageType() {
        // The type is the 12 bits formed by byte 3 and the high nibble of byte 4. For example,
        // 0x3E and 0xD0 give 0x3E0 | 0xD = 1005.
        return ((data[3] & 0xFF) << 4) | ((data[4] & 0xFF) >> 4);
    }

    /**
     * Check if data is RTCM message
     * 
     * @param data Data buffer
     * @return true if RTCM message
     */
    public static boolean isRTCM(byte[] data) {
        // This is only a quick test of the preamble and the minimum size. Length and CRC are not
        // checked, so a true result does not mean a valid frame.
        return data != null &&
               data.length >= HEADER_LENGTH + CRC_LENGTH &&
               (data[0] & 0xFF) == PREAMBLE;
    }

    /**
     * Get RTCM message type from raw data
     * 
     * @param data RTCM message data
     * @return Message type or 0 if invalid
     */
    public static int getRTCMType(byte[] data) {
        return getRTCMType(data, 0);
    }

    public static int getRTCMType(byte[] data, int offset) {
        // At least header plus 2 payload bytes are needed to read the 12 bit type. Short or null
        // input gives 0, which is not a listed type.
        if (data == null || offset < 0 || data.length < offset + HEADER_LENGTH + MIN_PAYLOAD_LENGTH) {
            return 0;
        }

        return ((data[offset + 3] & 0xFF) << 4) | ((data[offset + 4] & 0xFF) >> 4);
    }

    public static int getRTCMLength(byte[] data) {
        return getRTCMLength(data, 0);
    }

    public static int getRTCMLength(byte[] data, int offset) {
        // This gives 0 when the header is incomplete. Callers cannot tell that from a real zero
        // length field, which hasPlausibleHeader rejects anyway.
        if (data == null || offset < 0 || data.length < offset + HEADER_LENGTH) {
            return 0;
        }
        return ((data[offset + 1] & 0x03) << 8) | (data[offset + 2] & 0xFF);
    }

    /**
     * The frame passes only when its declared payload plus 6 equals frameLength exactly and the
     * CRC matches.
     */
    public static boolean isValidFrame(byte[] data, int offset, int frameLength) {
        if (data == null || offset < 0 || frameLength < HEADER_LENGTH + CRC_LENGTH ||
                data.length < offset + frameLength) {
            return false;
        }
        return hasPlausibleHeader(data, offset) &&
                getRTCMLength(data, offset) + HEADER_LENGTH + CRC_LENGTH == frameLength &&
                validateCRC(data, offset, frameLength);
    }

    public static boolean hasPlausibleHeader(byte[] data, int offset) {
        if (data == null || offset < 0 || data.length < offset + HEADER_LENGTH) {
            return false;
        }
        if ((data[offset] & 0xFF) != PREAMBLE) {
            return false;
        }
        // The 6 bits above the length field must be zero in a well-formed header.
        if ((data[offset + 1] & 0xFC) != 0) {
            return false;
        }
        int payloadLength = getRTCMLength(data, offset);
        return payloadLength >= MIN_PAYLOAD_LENGTH && payloadLength <= MAX_PAYLOAD_LENGTH;
    }

    /**
     * The CRC covers the header and payload, which is everything but the last 3 bytes of the
     * frame.
     */
    public static boolean validateCRC(byte[] frame, int offset, int frameLength) {
        if (frame == null || offset < 0 || frameLength < HEADER_LENGTH + CRC_LENGTH ||
                frame.length < offset + frameLength) {
            return false;
        }
        int crc = 0;
        int end = offset + frameLength;
        for (int i = offset; i < end - CRC_LENGTH; i++) {
            // The running value is kept to 24 bits. The top byte of the CRC, xored with each input
            // byte, indexes the table.
            crc = ((crc << 8) & 0xFFFFFF) ^ Constants.tbl_CRC24Q[((crc >> 16) ^ (frame[i] & 0xFF)) & 0xFF];
        }
        // The CRC is stored big-endian in the last 3 bytes of the frame.
        int packetCrc = ((frame[end - CRC_LENGTH] & 0xFF) << 16) |
                ((frame[end - 2] & 0xFF) << 8) |
                (frame[end - 1] & 0xFF);
        return crc == packetCrc;
    }

    /**
     * Get message description for given type.
     *
     * @param messageType RTCM message type
     * @return Description or unknown marker
     */
    public static String getMessageDescription(int messageType) {
        // MSG_TYPES and MSG_DESCRIPTIONS are matched by index. Any entry added to or removed from
        // one must go at the same position in the other.
        for (int i = 0; i < MSG_TYPES.length; i++) {
            if (MSG_TYPES[i] == messageType) {
                return MSG_DESCRIPTIONS[i];
            }
        }

        // An unlisted type returns its number as text, so the result is never null.
        return String.valueOf(messageType);
    }

    /**
     * Check if message type is valid
     * 
     * @param messageType Message type
     * @return true if valid
     */
    public static boolean isValidMessageType(int messageType) {
        // Only the listed types count as valid. A frame that passes CRC can still fail this check.
        for (int type : MSG_TYPES) {
            if (type == messageType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get validation status
     * 
     * @return true if RTCM is valid
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Get message type
     * 
     * @return RTCM message type
     */
    public int getType() {
        return type;
    }

    /**
     * Get message length
     * 
     * @return Message length
     */
    public int getLength() {
        return length;
    }

    /**
     * Get raw data
     * 
     * @return RTCM message data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Get message description
     * 
     * @return Message description
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return String.format("RTCM[type=%d, length=%d, valid=%b, desc=%s]",
            type, length, isValid, description);
    }
}
