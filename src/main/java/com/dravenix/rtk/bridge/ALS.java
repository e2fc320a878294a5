/*
 * Builds and reads frames of the ALS binary protocol. Each frame is the sync bytes F1 D9, a group
 * byte, a sub byte, a little-endian 16-bit payload length, the payload, and two checksum bytes, so
 * an empty frame is 8 bytes. The readers take a buffer and the offset where a frame should start:
 * isAlsPacket and the ID and length getters check only the sync bytes, while verifyChecksum also
 * checks that the whole frame lies inside the buffer. The builders fill a payload with the
 * little-endian put helpers and hand it to buildMessage, which adds the header and the checksum.
 * Several builders join multiple CFG-MSG frames into one array; no method changes a field.
 */
package com.dravenix.rtk.bridge;

import com.dravenix.rtk.bridge.utils.AppLogger;

/**
 * ALS 协议解析器
 * 实现数据包解析和配置命令构建
 */
public class ALS {

    // ALS消息同步字
    public static final byte SYNC0 = (byte) 0xF1;
    /**
     * Every frame starts with SYNC0 then SYNC1. isAlsPacket compares them as unsigned bytes, and
     * buildMessage writes them first.
     */
    public static final byte SYNC1 = (byte) 0xD9;

    // 消息ID定义
    public static final short ID_L6 = 0x0210;
    /**
     * Each message ID packs the group byte in the high 8 bits and the sub byte in the low 8 bits,
     * the form getMessageLabel rebuilds and buildMessage splits; e.g. 0x0102 is group 0x01, sub
     * 0x02.
     */
    public static final short ID_NAV_POSLLH  = 0x0102;
    public static final short ID_NAV_POSLLAX  = 0x0107;
    /**
     * Its low byte 0xC1 is the sub ID that enableNavPvt and disableNavPvt pass to setMsg under
     * class 0x01.
     */
    public static final short ID_NAV_PVT = (short)0x01C1;
    public static final short ID_RAW = 0x0257;
    /**
     * ACK frames use group 0x05: sub 0x00 is NAK and sub 0x01 is ACK, the same values as
     * ACK_GROUP_ID, ACK_NAK_SUB_ID and ACK_ACK_SUB_ID.
     */
    public static final short ID_ACK_NAK = 0x0500;
    public static final short ID_ACK_ACK = 0x0501;
    /**
     * The CFG and MON IDs are private, so outside code gets frames for them only through the
     * builders. getMessageLabel names all of them except CFG-RATE, which gets the hex form.
     */
    private static final short ID_CFG_PORT_BAUD = 0x0600;
    private static final short ID_CFG_CFG = (short)0x0609;
    private static final short ID_CFG_MSG = 0x0601;
    private static final short ID_CFG_FW_UPDATE = 0x0650;  // CFG-FW-UPDATE: 进入固件升级模式
    private static final short ID_CFG_HOT_START = 0x0640;  // CFG-HOT-START: 热启动
    private static final short ID_CFG_RATE = 0x0608;  // CFG-RATE: 设置输出频率
    private static final short ID_CFG_PWRCTL2 = 0x0644;  // CFG-PWRCTL2: 电源控制2
    private static final short ID_CFG_NMEAVER = 0x0643;  // CFG-NMEAVER: NMEA协议版本
    private static final short ID_MON_VERSION = 0x0A04;  // MON-VERSION: 版本信息
    /**
     * These are message-class bytes that setMsg and pollMsg place in the first payload byte of
     * CFG-MSG frames; they are not frame IDs.
     */
    private static final byte ID_MSG_NMEA = (byte)0xF0;
    private static final byte ID_MSG_RTCM = (byte)0xF8;

    // ALS消息最小长度
    public static final int MIN_PACKET_LENGTH = 8;

    /**
     * 判断字节数组是否是ALS协议包
     * @param data 待检测的字节数组
     * @param offset 偏移量
     * @param length 长度
     * @return 是否是ALS协议包
     */
    public static boolean isAlsPacket(byte[] data, int offset, int length) {


        // The length argument only has to be non-negative and is never compared with the array, so
        // only the two sync bytes are bounds-checked here.
        if (data == null || offset < 0 || length < 0) {
            return false;
        }

        // Rejects offsets where the two sync bytes would run past the array, e.g. offset 9 in a
        // 10-byte array.
        if(offset+2>data.length){
            return false;
        }

        // 判断前两个字节是否是ALS协议包同步字
        // 确保使用无符号比较
        return (data[offset] & 0xFF) == (SYNC0 & 0xFF)
                && (data[offset + 1] & 0xFF) == (SYNC1 & 0xFF);


    }

    /**
     * 获取ALS数据包的长度字段值
     * @param data 字节数组
     * @param offset 偏移量
     * @return 长度值，-1表示无效
     */
    public static int getMessageLength(byte[] data, int offset) {
        // Passing MIN_PACKET_LENGTH checks only the sync bytes, so bytes offset+4 and offset+5
        // must already be inside the array.
        if (!isAlsPacket(data,offset,MIN_PACKET_LENGTH)) {
            return -1;
        }
        // The length field is little-endian: bytes 10 00 give 16 and bytes 00 01 give 256. It
        // counts payload bytes only, not the 8 framing bytes.
        return (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8);
    }

    /**
     * Returns the group byte at offset+2 as 0..255, or -1 when the sync bytes do not match.
     */
    public static int getGroupId(byte[] data, int offset) {
        if (!isAlsPacket(data,offset,MIN_PACKET_LENGTH)) {
            return -1;
        }
        return (data[offset + 2] & 0xFF);
    }

    /**
     * Returns the sub byte at offset+3 as 0..255, or -1 when the sync bytes do not match.
     */
    public static int getSubId(byte[] data, int offset) {
        if (!isAlsPacket(data,offset,MIN_PACKET_LENGTH)) {
            return -1;
        }
        return (data[offset + 3] & 0xFF);
    }

    /**
     * Data that is not ALS gets the bare label "ALS"; otherwise the label comes from the frame's
     * group and sub bytes.
     */
    public static String getMessageLabel(byte[] data, int offset){
        if (!isAlsPacket(data,offset,MIN_PACKET_LENGTH)) {
            return "ALS";
        }
        return getMessageLabel(getGroupId(data,offset),getSubId(data,offset));
    }
    /**
     * The masks keep only the low 8 bits, so a sign-extended byte such as -1 names the same
     * message as 255.
     */
    public static String getMessageLabel(int group, int sub){
        group &= 0xFF;
        sub &= 0xFF;
        
        // 检查 GNSS 消息（前缀 "ALS-"）
        int messageId = (group << 8) | sub;
        // Compares the combined 16-bit ID with each known constant. An unlisted ID falls through
        // to a hex label, e.g. CFG-RATE, group 0x06 and sub 0x08, becomes "ALS-0x0608".
        switch (messageId) {
            case ID_NAV_POSLLH:
                return "ALS-NAV_POSLLH";
            case ID_NAV_POSLLAX:
                return "ALS-NAV_POSLLAX";
            case ID_NAV_PVT:
                return "ALS-NAV_PVT";
            case ID_L6:
                return "ALS-L6";
            case ID_RAW:
                return "ALS-RAW";
            case ID_ACK_NAK:
                return "ALS-ACK_NAK";
            case ID_ACK_ACK:
                return "ALS-ACK_ACK";
            case ID_CFG_PORT_BAUD:
                return "ALS-CFG_PORT_BAUD";
            case ID_CFG_CFG:
                return "ALS-CFG_CFG";
            case ID_CFG_MSG:
                return "ALS-CFG_MSG";
            case ID_CFG_FW_UPDATE:
                return "ALS-CFG_FW_UPDATE";
            case ID_CFG_HOT_START:
                return "ALS-CFG_HOT_START";
            case ID_CFG_NMEAVER:
                return "ALS-CFG_NMEAVER";
            case ID_CFG_PWRCTL2:
                return "ALS-CFG_PWRCTL2";
            case ID_CFG_SURVEYIN:
                return "ALS-CFG_SURVEYIN";
            case ID_CFG_FIXEDLLA:
                return "ALS-CFG_FIXEDLLA";
            case ID_CFG_FIXEDECEF:
                return "ALS-CFG_FIXEDECEF";
            case ID_CFG_FIXEDLLHX:
                return "ALS-CFG_FIXEDLLHX";
            case ID_CFG_FIXEDECEFX:
                return "ALS-CFG_FIXEDECEFX";

            case ID_MON_VERSION:
                return "ALS-MON_VERSION";
        }

        // 如果都未匹配，返回默认格式
        return String.format("ALS-0x%02X%02X", group, sub);
    }


    /**
     * Returns true only when the whole frame fits both the array and the given length and its two
     * trailing bytes equal the checksum computed over it.
     */
    public static boolean verifyChecksum(byte[] data, int offset,int length){
        if (!isAlsPacket(data,offset,MIN_PACKET_LENGTH)) {
            return false;
        }

        // Guards the two length-field bytes before getMessageLength reads them.
        if(offset+6>data.length) return false;
        int len=getMessageLength(data,offset);
        // A -1 here means the sync check failed.
        if(len<0) return false;
        // The frame, 8 framing bytes plus the payload, must fit in the caller's length; e.g. a
        // 16-byte payload needs a length of at least 24.
        if(MIN_PACKET_LENGTH+len>length) return false;
        // The same frame must also fit in the array from offset, which keeps the loop and the
        // trailing checksum reads inside it.
        if(MIN_PACKET_LENGTH+len+offset>data.length) return false;
        int ckA = 0;
        int ckB = 0;
        // Covers group, sub, both length bytes and the payload, len+4 bytes in all, and leaves out
        // the sync bytes. Because ckB adds each new ckA, the order of the bytes changes the
        // result, not just their sum.
        for (int i = 0; i < len+4; i++) {
            ckA = ckA + (data[offset+2+i] & 0xFF);
            ckB = ckB + ckA;
        }
        // Only the low 8 bits of each sum are compared. For example, an empty frame with ID 0x0A04
        // sums 0A 04 00 00 to ckA 0x0E and ckB 0x34.
        ckA = ckA & 0xFF;
        ckB = ckB & 0xFF;

        // The checksum follows the payload directly: ckA at offset+6+len and ckB at offset+7+len.
        if( (data[offset+MIN_PACKET_LENGTH-2+len] & 0xFF)== (ckA & 0xFF) &&
         (data[offset+MIN_PACKET_LENGTH-1+len] & 0xFF)== (ckB & 0xFF) ){
            return true;
        }
        return false;

    }
    /**
     * The total frame size is the payload length plus 8, e.g. 24 for a 16-byte payload, and -1 is
     * passed through on a sync mismatch. It does not check that the frame is inside the array.
     */
    public static int getPacketLength(byte[] data, int offset) {
        int payloadLen = getMessageLength(data, offset);
        if (payloadLen < 0) return -1;
        return MIN_PACKET_LENGTH + payloadLen;
    }

    /**
     * 判断是否为ACK-ACK消息（确认消息）
     * @param data 字节数组
     * @param offset 偏移量
     * @return 是否为ACK-ACK消息
     */
    public static boolean isAckAck(byte[] data, int offset) {
        // Input that is not ALS returns false before the ID bytes are read.
        if (!isAlsPacket(data, offset, MIN_PACKET_LENGTH)) {
            return false;
        }

        int groupId = getGroupId(data, offset);
        int subId = getSubId(data, offset);

        // The byte constants are masked to 0..255 so they can be compared with the unsigned values
        // from getGroupId and getSubId.
        return groupId == (ACK_GROUP_ID & 0xFF) && subId == (ACK_ACK_SUB_ID & 0xFF);
    }

    /**
     * 判断是否为ACK-NAK消息（否定确认消息）
     * @param data 字节数组
     * @param offset 偏移量
     * @return 是否为ACK-NAK消息
     */
    public static boolean isAckNak(byte[] data, int offset) {
        if (!isAlsPacket(data, offset, MIN_PACKET_LENGTH)) {
            return false;
        }

        int groupId = getGroupId(data, offset);
        int subId = getSubId(data, offset);

        // Same test as isAckAck, but with sub ID 0x00.
        return groupId == (ACK_GROUP_ID & 0xFF) && subId == (ACK_NAK_SUB_ID & 0xFF);
    }

    /**
     * 判断是否为ACK消息（包括ACK-ACK和ACK-NAK）
     * @param data 字节数组
     * @param offset 偏移量
     * @return 是否为ACK消息
     */
    public static boolean isAckMessage(byte[] data, int offset) {
        if (!isAlsPacket(data, offset, MIN_PACKET_LENGTH)) {
            return false;
        }

        int groupId = getGroupId(data, offset);
        // Matches on group 0x05 alone, so ACK, NAK and any other sub ID in that group all return
        // true.
        return groupId == (ACK_GROUP_ID & 0xFF);
    }

    /**
     * 从ACK消息中提取被应答的消息Group ID
     * @param data 字节数组
     * @param offset 偏移量
     * @return 被应答消息的Group ID，-1表示无效
     */
    public static int getAckedGroupId(byte[] data, int offset) {
        // The acknowledged group is read from the first payload byte at offset+6, so the caller
        // must pass a frame whose payload is present in the array.
        if (!isAckMessage(data, offset)) {
            return -1;
        }

        // 被应答消息的Group ID在payload的第一个字节（偏移6）
        return (data[offset + 6] & 0xFF);
    }

    /**
     * 从ACK消息中提取被应答的消息Sub ID
     * @param data 字节数组
     * @param offset 偏移量
     * @return 被应答消息的Sub ID，-1表示无效
     */
    public static int getAckedSubId(byte[] data, int offset) {
        // The acknowledged sub ID is read from the second payload byte at offset+7, under the same
        // condition as getAckedGroupId.
        if (!isAckMessage(data, offset)) {
            return -1;
        }

        // 被应答消息的Sub ID在payload的第二个字节（偏移7）
        return (data[offset + 7] & 0xFF);
    }

    /**
     * 从ACK消息中提取被应答的消息ID（2字节）
     * @param data 字节数组
     * @param offset 偏移量
     * @return 被应答消息ID (Group ID << 8 | Sub ID)，-1表示无效
     */
    public static int getAckedMessageId(byte[] data, int offset) {
        // Both halves come from the ACK payload; e.g. payload bytes 06 09 yield 0x0609, the
        // CFG-CFG ID.
        int groupId = getAckedGroupId(data, offset);
        int subId = getAckedSubId(data, offset);

        // If either half is -1 the frame was not an ACK group frame, so no combined value is
        // built.
        if (groupId < 0 || subId < 0) {
            return -1;
        }

        return (groupId << 8) | subId;
    }

    /**
     * These are compile-time constants, so the methods above can use them even though they are
     * declared later.
     */
    public static final byte ACK_GROUP_ID = 0x05;  // 消息类型，固定为0x05
    public static final byte ACK_NAK_SUB_ID = 0x00;  // NAK类型，固定为0x00
    public static final byte ACK_ACK_SUB_ID = 0x01;  // ACK类型，固定为0x01
    /**
     * These readers decode little-endian fields at an absolute array index and check neither
     * bounds nor sync bytes. getU1 returns 0..255.
     */
    public static int getU1(byte[] data, int offset) { return data[offset] & 0xFF; }
    /**
     * Returns the byte sign-extended to -128..127, e.g. 0xFF gives -1.
     */
    public static int getS1(byte[] data, int offset) { return data[offset]; }
    /**
     * Low byte first: bytes 34 12 give 0x1234. The result is 0..65535.
     */
    public static int getU2(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset+1] & 0xFF) << 8);
    }
    /**
     * The short cast reads the 16 bits as signed, so FF FF gives -1 rather than 65535.
     */
    public static short getS2(byte[] data, int offset) {
        return (short)((data[offset] & 0xFF) | ((data[offset+1] & 0xFF) << 8));
    }
    /**
     * Built as a long with 0xFFL masks, so values of 2^31 and above stay positive; e.g. FF FF FF
     * FF gives 4294967295.
     */
    public static long getU4(byte[] data, int offset) {
        return (data[offset] & 0xFFL) |
                ((data[offset+1] & 0xFFL) << 8) |
                ((data[offset+2] & 0xFFL) << 16) |
                ((data[offset+3] & 0xFFL) << 24);
    }
    /**
     * Built as an int, so the top bit becomes the sign: FF FF FF FF gives -1.
     */
    public static int getS4(byte[] data, int offset) {
        return (data[offset] & 0xFF) |
                ((data[offset+1] & 0xFF) << 8) |
                ((data[offset+2] & 0xFF) << 16) |
                ((data[offset+3] & 0xFF) << 24);
    }

    // ALS协议数据类型长度定义
    private static class DataType {
        /**
         * Field widths in bytes for the protocol's scalar types. R4 and R8 match the 4-byte float
         * that putR4 writes and the 8-byte double that putDouble writes.
         */
        public static final int U1 = 1;
        public static final int S1 = 1;
        public static final int U2 = 2;
        public static final int S2 = 2;
        public static final int U4 = 4;
        public static final int S4 = 4;
        public static final int R4 = 4;
        public static final int R8 = 8;
    }



    /**
     * 写入无符号1字节数据
     */
    private static void putU1(byte[] data, int offset, int value) {
        // Keeps the low 8 bits, so 256 writes 0 and 300 writes 44.
        data[offset] = (byte)(value & 0xFF);
    }

    /**
     * 写入有符号1字节数据
     */
    private static void putS1(byte[] data, int offset, int value) {
        // The byte cast keeps the low 8 bits, so -1 writes 0xFF, the same byte putU1 would write.
        data[offset] = (byte)value;
    }

    /**
     * 写入无符号2字节数据（小端格式）
     */
    private static void putU2(byte[] data, int offset, int value) {
        // Low byte first, so 0x1234 becomes 34 12. Bits above 16 are dropped.
        data[offset] = (byte)(value & 0xFF);
        data[offset + 1] = (byte)((value >> 8) & 0xFF);
    }

    /**
     * 写入有符号2字节数据（小端格式）
     */
    private static void putS2(byte[] data, int offset, int value) {
        // Signed and unsigned 16-bit values share the same low 16 bits, so putU2 writes the
        // two's-complement form; e.g. -2 becomes FE FF.
        putU2(data, offset, value);
    }

    /**
     * 写入无符号4字节数据（小端格式）
     */
    private static void putU4(byte[] data, int offset, long value) {
        // Writes four bytes, low byte first: 0x12345678 becomes 78 56 34 12. Bits above 32 are
        // ignored.
        data[offset] = (byte)(value & 0xFF);
        data[offset + 1] = (byte)((value >> 8) & 0xFF);
        data[offset + 2] = (byte)((value >> 16) & 0xFF);
        data[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    /**
     * 写入有符号4字节数据（小端格式）
     */
    private static void putS4(byte[] data, int offset, int value) {
        // Widening to long sign-extends, but putU4 writes only the low 32 bits, so -1 becomes FF
        // FF FF FF.
        putU4(data, offset, (long)value);
    }

    /**
     * 写入单精度浮点数（小端格式）
     */
    private static void putR4(byte[] data, int offset, float value) {
        // Stores the IEEE 754 single-precision bit pattern low byte first, so 1.0f becomes 00 00
        // 80 3F.
        putU4(data, offset, Float.floatToIntBits(value));
    }

    /**
     * 计算校验和
     */
    private static byte[] calculateChecksum(byte[] data) {
        // Byte arithmetic wraps modulo 256, which gives the same two values verifyChecksum gets by
        // masking its int sums, so frames built here pass verifyChecksum.
        byte ckA = 0;
        byte ckB = 0;

        // ckB adds the running ckA after each byte. For 0A 04 00 00 the pairs run 0A/0A, 0E/18,
        // 0E/26 and end at 0E/34.
        for (byte b : data) {
            ckA += b;
            ckB += ckA;
        }

        return new byte[]{ckA, ckB};
    }

    /**
     * 构建报文
     */
    private static byte[] buildMessage(short msgId, byte[] payload) {
        // The 16-bit length field holds payload.length low byte first, so a 24-byte payload gives
        // 18 00.
        byte[] lengthBytes = {(byte)(payload.length & 0xFF), (byte)(payload.length >> 8)};

        // Collects exactly the bytes the checksum covers, ID then length then payload, in the
        // order they appear in the frame.
        byte[] checksumData = new byte[4 + payload.length];
        // The ID is stored high byte first, group then sub, unlike the little-endian length and
        // payload fields; 0x0613 becomes 06 13.
        checksumData[0] = (byte)((msgId >> 8) & 0xFF);
        checksumData[1] = (byte)(msgId & 0xFF);
        checksumData[2] = lengthBytes[0];
        checksumData[3] = lengthBytes[1];
        System.arraycopy(payload, 0, checksumData, 4, payload.length);

        byte[] checkSum = calculateChecksum(checksumData);

        // The 6 covers sync, ID and length; with the 2 checksum bytes the frame is the payload
        // length plus 8, as getPacketLength computes.
        byte[] message = new byte[6 + payload.length + checkSum.length];
        message[0] = SYNC0;
        message[1] = SYNC1;
        // Copies ID, length and payload after the sync bytes, then puts the checksum in the last
        // two positions.
        System.arraycopy(checksumData, 0, message, 2, checksumData.length);
        System.arraycopy(checkSum, 0, message, message.length - 2, 2);

        return message;
    }

    /**
     * 询问Survey-In配置
     * CFG-SURVEYIN (0x0612)
     */
    public static byte[] pollCfgSurvey() {
        // An empty payload gives an 8-byte frame with length field 00 00, which asks for the
        // current Survey-In setting.
        return buildMessage(ID_CFG_SURVEYIN, new byte[]{});
    }

    /**
     * 配置Survey-In
     * CFG-SURVEYIN (0x0612)
     * @param minDur 最小周期
     * @param accLimit 精度限制
     */
    public static byte[] setCfgSurvey(long minDur, long accLimit) {
        // The payload holds minDur then accLimit, each as an unsigned 32-bit little-endian value,
        // so only the low 32 bits of each long are sent.
        byte[] payload = new byte[8];
        putU4(payload, 0, minDur);
        putU4(payload, 4, accLimit);
        return buildMessage(ID_CFG_SURVEYIN, payload);
    }

    /**
     * 设置基站位置
     * CFG-FIXEDLLHX (0x0623)
     * @param lat 以度为单位的纬度值
     * @param lon 以度为单位的经度值
     * @param height 以米为单位的高度
     */
    public static byte[] setFixedLLHX(double lat, double lon, double height) {
        // Three 8-byte doubles in lat, lon, height order make a 24-byte payload and a 32-byte
        // frame. test() reads them back from indices 6, 14 and 22.
        byte[] payload = new byte[24];
        putDouble(payload, 0, lat);
        putDouble(payload, 8, lon);
        putDouble(payload, 16, height);
        return buildMessage(ID_CFG_FIXEDLLHX, payload);
    }

    /**
     * 询问基站位置
     * CFG-FIXEDLLHX (0x0623)
     */
    public static byte[] pollFixedLLHX() {
        // Same empty-payload query form as the other poll builders, using ID 0x0623.
        return buildMessage(ID_CFG_FIXEDLLHX, new byte[]{});
    }

    /**
     * 将double值写入字节数组（小端格式）
     */
    private static void putDouble(byte[] data, int offset, double value) {
        // Writes the IEEE 754 double bit pattern low byte first, so 1.0 becomes 00 00 00 00 00 00
        // F0 3F.
        long longValue = Double.doubleToLongBits(value);
        data[offset] = (byte)(longValue & 0xFF);
        data[offset + 1] = (byte)((longValue >> 8) & 0xFF);
        data[offset + 2] = (byte)((longValue >> 16) & 0xFF);
        data[offset + 3] = (byte)((longValue >> 24) & 0xFF);
        data[offset + 4] = (byte)((longValue >> 32) & 0xFF);
        data[offset + 5] = (byte)((longValue >> 40) & 0xFF);
        data[offset + 6] = (byte)((longValue >> 48) & 0xFF);
        data[offset + 7] = (byte)((longValue >> 56) & 0xFF);
    }

    /**
     * 设置基站位置
     * CFG-FIXEDECEFX (0x0624)
     * @param ecefx ECEF X坐标
     * @param ecefy ECEF Y坐标
     * @param ecefz ECEF Z坐标
     */
    public static byte[] setFixedECEFX(double ecefx, double ecefy, double ecefz) {
        // Same 24-byte layout as setFixedLLHX, with X, Y and Z in place of lat, lon and height.
        byte[] payload = new byte[24];
        putDouble(payload, 0, ecefx);
        putDouble(payload, 8, ecefy);
        putDouble(payload, 16, ecefz);
        return buildMessage(ID_CFG_FIXEDECEFX, payload);
    }

    /**
     * 询问基站位置
     * CFG-FIXEDECEFX (0x0624)
     */
    public static byte[] pollFixedECEFX() {
        return buildMessage(ID_CFG_FIXEDECEFX, new byte[]{});
    }

    /**
     * 设置基站位置（ECEF坐标，整数）
     * CFG-FIXEDECEF (0x0614)
     */
    public static byte[] setFixedECEF(int ecefX, int ecefY, int ecefZ) {
        // Three signed 32-bit little-endian integers in X, Y, Z order make a 12-byte payload and a
        // 20-byte frame.
        byte[] payload = new byte[12];
        putS4(payload, 0, ecefX);  // ECEF X 坐标
        putS4(payload, 4, ecefY);  // ECEF Y 坐标
        putS4(payload, 8, ecefZ);  // ECEF Z 坐标
        return buildMessage(ID_CFG_FIXEDECEF, payload);
    }

    /**
     * 解锁固定位置
     * 发送（0,0,0）的CFG-FIXEDECEF (0x0614)
     */
    public static byte[] unlockFixedPosition() {
        // Sends the integer ECEF frame with all three coordinates set to zero.
        return setFixedECEF(0, 0, 0);
    }

    /**
     * 询问基站位置
     * CFG-FIXEDECEF (0x0614)
     */
    public static byte[] pollFixedECEF() {
        return buildMessage(ID_CFG_FIXEDECEF, new byte[]{});
    }

    /**
     * 设置基站位置
     * CFG-FIXEDLLA (0x0613)
     * @param lat 以度*1e-7为单位的纬度值
     * @param lon 以度*1e-7为单位的经度值
     * @param altHae 高度，以cm为单位
     */
    public static byte[] setFixedLLA(int lat, int lon, int altHae) {
        // This is the integer form of the position. For example, 31.0923989 degrees is passed as
        // 310923989 and 12.03 m as 1203 cm, each written as a signed 32-bit little-endian value.
        byte[] payload = new byte[12];
        putS4(payload, 0, lat);
        putS4(payload, 4, lon);
        putS4(payload, 8, altHae);
        return buildMessage(ID_CFG_FIXEDLLA, payload);
    }

    /**
     * 询问基站位置
     * CFG-FIXEDLLA (0x0613)
     */
    public static byte[] pollFixedLLA() {
        return buildMessage(ID_CFG_FIXEDLLA, new byte[]{});
    }

    /**
     * 将字节数组转换为十六进制字符串（用于调试）
     */
    public static String bytesToHex(byte[] bytes) {
        // Joins the bytes as two uppercase hex digits each, separated by single spaces; an empty
        // array gives an empty string.
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a Byte argument as unsigned, so (byte)0xF1 prints F1, not a negative
            // number.
            result.append(String.format("%02X ", b));
        }
        // trim removes the space left after the last byte.
        return result.toString().trim();
    }

    /**
     * 测试字节序
     */
    public static void test() {
        // 示例：设置基站坐标 LLH（单位：米）
        double lat = 31.09239899;   // 度
        // Prints a built LLHX frame, then slices out each double. The payload starts at index 6,
        // after the sync, ID and length bytes.
        double lon = 121.43546576;  // 度
        double alt = 12.03;        // 米

        byte[] command = setFixedLLHX(lat, lon, alt);
        System.out.println("完整命令: " + bytesToHex(command));

        // 提取并验证各个字节
        byte[] latBytes = new byte[8];
        byte[] lonBytes = new byte[8];
        byte[] altBytes = new byte[8];

        // Indices 6, 14 and 22 are the starts of the payload's three 8-byte fields.
        System.arraycopy(command, 6, latBytes, 0, 8);
        System.arraycopy(command, 14, lonBytes, 0, 8);
        System.arraycopy(command, 22, altBytes, 0, 8);

        System.out.println("纬度字节: " + bytesToHex(latBytes));
        System.out.println("经度字节: " + bytesToHex(lonBytes));
        System.out.println("高度字节: " + bytesToHex(altBytes));

        // 示例：设置基站坐标 LLA（单位：度*1e-7和厘米）
        int lat2 = 310923989;   // 度*1e-7
        int lon2 = 1214354657;  // 度*1e-7
        int hae = 1203;         // 厘米

        // The integer LLA frame has 4-byte fields, so its slices start at 6, 10 and 14.
        byte[] command_lla = setFixedLLA(lat2, lon2, hae);
        System.out.println("SetFixedLLA command: " + bytesToHex(command_lla));
        latBytes = new byte[4];
        lonBytes = new byte[4];
        altBytes = new byte[4];

        System.arraycopy(command_lla, 6, latBytes, 0, 4);
        System.arraycopy(command_lla, 10, lonBytes, 0, 4);
        System.arraycopy(command_lla, 14, altBytes, 0, 4);

        System.out.println("纬度字节: " + bytesToHex(latBytes));
        System.out.println("经度字节: " + bytesToHex(lonBytes));
        System.out.println("高度字节: " + bytesToHex(altBytes));
    }

    // ==================== CFG-CFG配置消息 ====================

    /**
     * 保存配置
     * CFG-CFG (0x0609)
     *
     * @param saveIo 掩码位0
     * @param saveMsg 掩码位1
     * @param saveInf 掩码位2
     * @return CFG-CFG消息字节数组
     */
    public static byte[] setup_cfg_save(boolean saveIo, boolean saveMsg, boolean saveInf) {
        // The payload is 4 zero bytes followed by a 32-bit mask; with all three flags set the mask
        // is 0x07, written 07 00 00 00.
        byte[] payload = new byte[8];

        // mask字段：配置保存掩码
        long mask = 0;
        // Bit 0 is saveIo, bit 1 saveMsg and bit 2 saveInf, so saveMsg alone gives 0x02.
        if (saveIo) mask |= (1 << 0);
        if (saveMsg) mask |= (1 << 1);
        if (saveInf) mask |= (1 << 2);

        // 前4字节固定为0
        putU4(payload, 0, 0);

        // 后4字节：保存掩码
        putU4(payload, 4, mask);

        return buildMessage(ID_CFG_CFG, payload);
    }

    /**
     * 保存所有配置
     *
     * @return CFG-CFG消息字节数组
     */
    public static byte[] setup_cfg_save_all() {
        // Sets all three mask bits, so the payload is 00 00 00 00 07 00 00 00.
        return setup_cfg_save(true, true, true);
    }

    // ==================== CFG-PWRCTL2配置消息 ====================

    /**
     * 询问CFG-PWRCTL2配置
     *
     * @return CFG-PWRCTL2查询消息字节数组
     */
    public static byte[] pollCfgPwrCtl2() {
        // An empty payload asks for the current CFG-PWRCTL2 setting.
        return buildMessage(ID_CFG_PWRCTL2, new byte[]{});
    }

    /**
     * 设置输出频率
     *
     * @param outputFreq 输出频率（Hz），小于等于0时按1处理
     * @return CFG-PWRCTL2消息字节数组
     */
    public static byte[] setCfgPwrCtl2(int outputFreq) {
        // A zero or negative rate becomes 1 Hz, which also keeps the period division below from
        // dividing by zero.
        if (outputFreq <= 0) outputFreq = 1;

        // Payload layout: two zero bytes, a 16-bit value of 1, the 32-bit rate in Hz, the 32-bit
        // period in ms, then four zero bytes. The period uses integer division of 1000 by the
        // rate: 5 Hz gives 200, 10 Hz gives 100, 3 Hz gives 333.
        byte[] payload = new byte[16];

        payload[0] = 0;
        payload[1] = 0;
        // 字节2-3：固定值1（小端）
        payload[2] = 1;
        payload[3] = 0;
        // 频率（Hz）
        putS4(payload, 4, outputFreq);
        // 周期（ms）
        putU4(payload, 8,  (long) 1000/outputFreq);
        putU4(payload, 12, 0);

        return buildMessage(ID_CFG_PWRCTL2, payload);
    }

    /**
     * 设置输出频率
     *
     * @param outputFreq 输出频率（Hz）
     * @return CFG-PWRCTL2消息字节数组
     */
    public static byte[] setOutputRate(int outputFreq) {
        // Passes straight to setCfgPwrCtl2, so the same rule turns non-positive rates into 1.
        return setCfgPwrCtl2(outputFreq);
    }
    /**
     * 设置NMEA协议版本
     *
     * @param nmeaVersion NMEA版本: 1=NMEA3.01, 2=NMEA4.00, 3=NMEA4.10
     * @return CFG-NMEAVER消息字节数组
     * @throws IllegalArgumentException 如果版本号不在1-3范围内
     */
    public static byte[] setNmeaVersion(int nmeaVersion) {
        // Only 1, 2 and 3 are accepted; any other value throws before a frame is built.
        if (nmeaVersion < NMEA_VERSION_3_01 || nmeaVersion > NMEA_VERSION_4_10) {
            throw new IllegalArgumentException("Unsupported NMEA version: " + nmeaVersion);
        }
        
        // A one-byte payload carries the version code, giving a 9-byte frame.
        byte[] payload = new byte[1];
        putU1(payload, 0, nmeaVersion);  // nmeaVersion: 协议版本
        
        return buildMessage(ID_CFG_NMEAVER, payload);
    }
    /**
     * 设置输出频率为默认1Hz
     * CFG-PWRCTL2 (0x0644)
     *
     * @return CFG-PWRCTL2消息字节数组
     */
    public static byte[] setCfgPwrCtl2Default() {
        // Writes the same payload that setCfgPwrCtl2(1) produces: rate 1 and a period of 1000 ms.
        byte[] payload = new byte[16];

        payload[0] = 0;
        payload[1] = 0;
        payload[2] = 1;
        payload[3] = 0;
        putS4(payload, 4, 1);
        putU4(payload, 8,  1000);
        putU4(payload, 12, 0);

        return buildMessage(ID_CFG_PWRCTL2, payload);
    }

    /**
     * 设置输出频率至5Hz
     * CFG-PWRCTL2 (0x0644)
     *
     * @return CFG-PWRCTL2消息字节数组
     */
    public static byte[] setCfgPwrCtl2_5Hz() {
        // 5 Hz puts a 200 ms period in the payload.
        return setCfgPwrCtl2(5);
    }

    /**
     * 设置输出频率至10Hz
     * CFG-PWRCTL2 (0x0644)
     *
     * @return CFG-PWRCTL2消息字节数组
     */
    public static byte[] setCfgPwrCtl2_10Hz() {
        // 10 Hz puts a 100 ms period in the payload.
        return setCfgPwrCtl2(10);
    }

    // ==================== CFG-MSG消息配置消息 ====================

    /**
     * 设置特定消息类型的输出速率
     * CFG-MSG (0x0601)
     * 完全禁用该消息请将该消息的速率设置为0
     *
     * @param msgClass 消息类别：0xF0=NMEA，0xF8=RTCM，0x01=NAV
     * @param msgId 消息ID
     * @param rate 输出速率，0表示禁用
     * @return CFG-MSG消息字节数组
     */
    public static byte[] setMsg(byte msgClass, byte msgId, byte rate) {
        // The four-byte payload is class, ID, rate and a constant 0xFF, giving a 12-byte frame;
        // e.g. GGA at rate 1 is payload F0 00 01 FF.
        byte[] payload = new byte[4];

        // msgClass: 消息类别
        payload[0] = msgClass;

        // msgid: 消息ID
        payload[1] = msgId;

        // rate: 输出速率
        payload[2] = rate;

        // 固定为0xFF
        payload[3] = (byte)0xFF;

        return buildMessage(ID_CFG_MSG, payload);
    }

    // ==================== CFG-PORT-BAUD配置消息 ====================

    /**
     * 设置波特率
     * CFG-PORT-BAUD (0x0600)
     *
     * @param baudrate 波特率值
     * @return CFG-PORT-BAUD消息字节数组
     */
    public static byte[] setFirmwareBaudRate(int baudrate) {
        // The payload is a zero 32-bit port number followed by the baud rate as an unsigned 32-bit
        // value; 115200 becomes 00 C2 01 00.
        byte[] payload = new byte[8];

        // portId: 端口号，固定为0
        putU4(payload, 0, 0);

        // baudrate: 波特率值
        putU4(payload, 4, baudrate & 0xFFFFFFFFL);

        return buildMessage(ID_CFG_PORT_BAUD, payload);
    }

    /**
     * 设置波特率
     * CFG-PORT-BAUD (0x0600)
     *
     * @param baudrate 波特率值
     * @return CFG-PORT-BAUD消息字节数组
     */
    public static byte[] setCfgPortBaud(int baudrate) {
        // Builds the same bytes as setFirmwareBaudRate for the same argument.
        byte[] payload = new byte[8];

        // portId: 端口号，固定为0
        putU4(payload, 0, 0);

        // baudrate: 波特率值
        putU4(payload, 4, baudrate & 0xFFFFFFFFL);

        return buildMessage(ID_CFG_PORT_BAUD, payload);
    }

    // ==================== CFG-FW-UPDATE配置消息 ====================

    /**
     * 进入固件升级模式
     * CFG-FW-UPDATE (0x0650)
     *
     * @return CFG-FW-UPDATE消息字节数组
     */
    public static byte[] enterFirmwareUpdateMode() {
        // The one-byte payload 0x10 gives a 9-byte frame.
        byte[] payload = new byte[1];

        // updateMode: 模式，固定为0x10，表示进入固件升级模式
        payload[0] = (byte)0x10;

        return buildMessage(ID_CFG_FW_UPDATE, payload);
    }

    /**
     * 热启动
     * CFG-HOT-START (0x0640)
     *
     * @return CFG-HOT-START消息字节数组
     */
    public static byte[] hotStart() {
        // The one-byte payload 0x03 gives a 9-byte frame.
        byte[] payload = new byte[1];

        // 启动模式，固定为0x03
        payload[0] = (byte)0x03;

        return buildMessage(ID_CFG_HOT_START, payload);
    }

    // ==================== CFG-RATE配置消息 ====================

    /**
     * 设置导航和测量速率
     * CFG-RATE (0x0608)
     *
     * @param measRate 测量速率
     * @param navRate 解算速率
     * @param timeRef 时间参考
     * @return CFG-RATE消息字节数组
     */
    public static byte[] setCfgRate(int measRate, int navRate, int timeRef) {
        // Three unsigned 16-bit fields in measRate, navRate, timeRef order; each keeps only its
        // low 16 bits.
        byte[] payload = new byte[6];
        putU2(payload, 0, measRate);  // measRate: 测量速率
        putU2(payload, 2, navRate);   // navRate: 解算速率
        putU2(payload, 4, timeRef);   // timeRef: 时间参考
        return buildMessage(ID_CFG_RATE, payload);
    }

    /**
     * 轮询 CFG-RATE
     *
     * @return CFG-RATE轮询消息字节数组
     */
    public static byte[] pollCfgRate() {
        // An empty payload asks for the current CFG-RATE values.
        return buildMessage(ID_CFG_RATE, new byte[]{});
    }

    /**
     * 轮询波特率配置
     *
     * @return CFG-PORT-BAUD轮询消息字节数组
     */
    public static byte[] pollCfgPortBaud() {
        // An empty payload with ID 0x0600 asks for the current port baud setting.
        return buildMessage(ID_CFG_PORT_BAUD, new byte[]{});
    }

    /**
     * 查询版本信息
     * 发送MON-VERSION消息，回读当前接收机运行固件版本及相关信息
     *
     * @return MON-VERSION查询消息字节数组
     */
    public static byte[] pollVersionInfo() {
        // The empty-payload MON-VERSION frame has no arguments, so every call returns the same 8
        // bytes.
        return buildMessage(ID_MON_VERSION, new byte[]{});
    }

    /**
     * 查询消息速率
     * 发送查询CFG-MSG消息，回读特定消息类型的输出速率
     *
     * @param msgClass 消息类别：0xF0=NMEA，0xF8=RTCM
     * @param msgId 消息ID
     * @return CFG-MSG查询消息字节数组
     */
    public static byte[] pollMsg(byte msgClass, byte msgId) {
        // A two-byte payload of class and ID with no rate, unlike the four-byte payload setMsg
        // builds for the same CFG-MSG ID.
        byte[] payload = new byte[2];
        putU1(payload, 0, msgClass); // msgClass: 消息类别
        putU1(payload, 1, msgId);    // msgid: 消息ID
        return buildMessage(ID_CFG_MSG, payload);
    }

    /**
     * 发送GGA报文
     * CFG-MSG (0x0601)
     */
    public static byte[] enableGGA() {
        // NMEA class 0xF0, GGA ID 0x00, rate 1.
        return setMsg(ID_MSG_NMEA, NmeaMsgId.GGA, (byte)1);
    }
    /**
     * Same class and ID as enableGGA, with rate 0.
     */
    public static byte[] disableGGA() {
        return setMsg(ID_MSG_NMEA, NmeaMsgId.GGA, (byte)0);
    }

    /**
     * 发送NAV-PVT报文
     * CFG-MSG (0x0601)
     */
    public static byte[] enableNavPvt() {
        // Class 0x01 and ID 0xC1 are the two bytes of ID_NAV_PVT, so this sets that frame's output
        // rate to 1.
        return setMsg((byte)0x01, (byte)0xC1, (byte)1);
    }

    /**
     * 禁用NAV-PVT报文
     * CFG-MSG (0x0601)
     */
    public static byte[] disableNavPvt() {
        return setMsg((byte)0x01, (byte)0xC1, (byte)0);
    }

    /**
     * 发送NAV-POSLLH报文
     * CFG-MSG (0x0601)
     */
    public static byte[] enableNavPosLlh() {
        // 0x01 and 0x02 are the two bytes of ID_NAV_POSLLH.
        return setMsg((byte)0x01, (byte)0x02, (byte)1);
    }

    /**
     * 禁用NAV-POSLLH报文
     * CFG-MSG (0x0601)
     */
    public static byte[] disableNavPosLlh() {
        return setMsg((byte)0x01, (byte)0x02, (byte)0);
    }

    /**
     * 发送NAV-POSLLAX报文
     * CFG-MSG (0x0601)
     */
    public static byte[] enableNavPosLlax() {
        // 0x01 and 0x07 are the two bytes of ID_NAV_POSLLAX.
        return setMsg((byte)0x01, (byte)0x07, (byte)1);
    }

    /**
     * 禁用NAV-POSLLAX报文
     * CFG-MSG (0x0601)
     */
    public static byte[] disableNavPosLlax() {
        return setMsg((byte)0x01, (byte)0x07, (byte)0);
    }

    /**
     * 发送RTCM1005报文
     * CFG-MSG (0x0601)
     */
    public static byte[] enableRTCM1005() {
        // RTCM class 0xF8 with ID 0x05, which is 1005 minus 1000.
        return setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1005, (byte)1);
    }

    /**
     * 禁用RTCM1005报文
     * CFG-MSG (0x0601)
     */
    public static byte[] disableRTCM1005() {
        return setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1005, (byte)0);
    }

    /**
     * GSV输出速率设为2
     */
    public static byte[] setGSVRate2Sec() {
        return setMsg(
                ID_MSG_NMEA,
                NmeaMsgId.GSV,
                (byte)2  // 每2次解算输出一次
        );
    }

    /**
     * GLL输出速率设为5
     */
    public static byte[] setGLLRate5Sec() {
        return setMsg(
                ID_MSG_NMEA,
                NmeaMsgId.GLL,
                (byte)5  // 每5个周期输出一次
        );
    }

    /**
     * 设置 RTCM1005 输出速率为5 (每5个周期)
     */
    public static byte[] setRTCM1005Rate5() {
        return setMsg(
                ID_MSG_RTCM,
                RtcmMSM7MsgId.RTCM1005,
                (byte)5  // 每5个周期输出一次
        );
    }

    /**
     * 轮询GGA报文
     * CFG-MSG (0x0601)
     */
    public static byte[] pollGGARate() {
        // Queries the GGA rate with the two-byte pollMsg payload F0 00.
        return pollMsg(ID_MSG_NMEA, NmeaMsgId.GGA);
    }

    /**
     * 设置RTCM报文
     * CFG-MSG (0x0601)
     * @param msgId 消息ID
     * @param rate 输出速率
     */
    public static byte[] setRTCM(byte msgId, byte rate) {
        // msgId is the RTCM number minus 1000, as in RtcmMSM7MsgId and RtcmEphMsgId. Unlike
        // setRTCM_by_4_Digit_ID, this does not check the ID or the rate.
        return setMsg(ID_MSG_RTCM, msgId, rate);
    }

    /**
     * 设置所有NMEA报文
     * CFG-MSG (0x0601)
     * @param rate 输出速率
     */
    public static byte[] setNMEA(byte rate) {
        // Builds one 12-byte CFG-MSG frame per NMEA ID, all with the same rate.
        byte[] msg1 = setMsg(ID_MSG_NMEA, NmeaMsgId.GGA, rate);
        byte[] msg2 = setMsg(ID_MSG_NMEA, NmeaMsgId.GLL, rate);
        byte[] msg3 = setMsg(ID_MSG_NMEA, NmeaMsgId.GRS, rate);
        byte[] msg4 = setMsg(ID_MSG_NMEA, NmeaMsgId.GSA, rate);
        byte[] msg5 = setMsg(ID_MSG_NMEA, NmeaMsgId.GSV, rate);
        byte[] msg6 = setMsg(ID_MSG_NMEA, NmeaMsgId.RMC, rate);
        byte[] msg7 = setMsg(ID_MSG_NMEA, NmeaMsgId.VTG, rate);
        byte[] msg8 = setMsg(ID_MSG_NMEA, NmeaMsgId.ZDA, rate);
        byte[] msg9 = setMsg(ID_MSG_NMEA, NmeaMsgId.GST, rate);
        byte[] msg10 = setMsg(ID_MSG_NMEA, NmeaMsgId.GNTXT, rate);

        // Ten frames of 12 bytes each give a 120-byte result.
        int totalLength = msg1.length + msg2.length + msg3.length + msg4.length +
                msg5.length + msg6.length + msg7.length + msg8.length + msg9.length + msg10.length;
        byte[] result = new byte[totalLength];

        int pos = 0;
        // Copies the frames back to back in the listed order, GGA first and GNTXT last, so one
        // array carries all ten.
        for (byte[] msg : new byte[][]{msg1, msg2, msg3, msg4, msg5, msg6, msg7, msg8, msg9, msg10}) {
            System.arraycopy(msg, 0, result, pos, msg.length);
            pos += msg.length;
        }

        return result;
    }

    /**
     * 禁用所有NMEA报文
     * CFG-MSG (0x0601)
     */
    public static byte[] stopNMEA() {
        // Rate 0 for all ten NMEA IDs.
        return setNMEA((byte)0);
    }
    /**
     * 禁用除GGA报文以外的所有NMEA报文
     * CFG-MSG (0x0601)
     */
    public static byte[] stopNMEA_Except_GGA() {
        // The ten disable frames come first and the GGA enable frame is appended last, so in the
        // 132-byte result GGA's rate-1 frame follows its rate-0 frame.
        byte[] stopAll = stopNMEA();
        byte[] enableGga = enableGGA();

        byte[] finalResult = new byte[stopAll.length + enableGga.length];
        System.arraycopy(stopAll, 0, finalResult, 0, stopAll.length);
        System.arraycopy(enableGga, 0, finalResult, stopAll.length, enableGga.length);

        return finalResult;
    }
    /**
     * 启用所有NMEA报文
     * CFG-MSG (0x0601)
     */
    public static byte[] startNMEA() {
        // Rate 1 for all ten NMEA IDs.
        return setNMEA((byte)1);
    }

    /**
     * 设置单个NMEA报文
     * @param strID ASCII形式的NMEA报文ID（如"GGA"）
     * @param rate 输出速率，负值按0处理
     */
    public static byte[] setNMEA_Msg_by_strID(String strID, byte rate) {
        // Null input returns null rather than a frame.
        if (strID == null) {
            return null;
        }

        byte msgId;
        // Names are upper-cased before matching, so "gga" and "GGA" both select ID 0x00.
        switch (strID.toUpperCase()) {
            case "GGA":
                msgId = NmeaMsgId.GGA;
                break;
            case "GLL":
                msgId = NmeaMsgId.GLL;
                break;
            case "GRS":
                msgId = NmeaMsgId.GRS;
                break;
            case "GSA":
                msgId = NmeaMsgId.GSA;
                break;
            case "GSV":
                msgId = NmeaMsgId.GSV;
                break;
            case "RMC":
                msgId = NmeaMsgId.RMC;
                break;
            case "VTG":
                msgId = NmeaMsgId.VTG;
                break;
            case "ZDA":
                msgId = NmeaMsgId.ZDA;
                break;
            case "GST":
                msgId = NmeaMsgId.GST;
                break;
            case "GNTXT":
                msgId = NmeaMsgId.GNTXT;
                break;
            // Any name outside the ten listed returns null.
            default:
                return null;
        }

        // rate is a signed byte, so -128..-1, which includes 128..255 cast to byte, is sent as 0.
        if (rate < 0) {
            rate = 0;
        }

        return setMsg(ID_MSG_NMEA, msgId, rate);
    }

    /**
     * 禁用所有RTCM_MSM7报文
     * CFG-MSG (0x0601)
     */
    public static byte[] stopRTCM_MSM7() {
        // Rate 0 for the six IDs that setRTCM_MSM7 covers, including 1005.
        return setRTCM_MSM7((byte)0);
    }

    /**
     * 启用所有RTCM_MSM7报文
     * CFG-MSG (0x0601)
     */
    public static byte[] startRTCM_MSM7() {
        // Rate 1 for the same six IDs.
        return setRTCM_MSM7((byte)1);
    }

    /**
     * 禁用所有RTCM_Eph报文
     * CFG-MSG (0x0601)
     */
    public static byte[] stopRTCM_Eph() {
        // Rate 0 for the six ephemeris IDs.
        return setRTCM_Eph((byte)0);
    }

    /**
     * 启用所有RTCM_Eph报文
     * CFG-MSG (0x0601)
     */
    public static byte[] startRTCM_Eph() {
        // Rate 1 for the six ephemeris IDs.
        return setRTCM_Eph((byte)1);
    }

    /**
     * 设置所有RTCM_Eph报文
     * CFG-MSG (0x0601)
     */
    public static byte[] setRTCM_Eph(byte rate) {
        // One 12-byte frame per ephemeris message; the six frames join into 72 bytes in the order
        // 1019, 1020, 1042, 1044, 1045, 1046.
        byte[] msg1 = setMsg(ID_MSG_RTCM, RtcmEphMsgId.RTCM1019, rate);
        byte[] msg2 = setMsg(ID_MSG_RTCM, RtcmEphMsgId.RTCM1020, rate);
        byte[] msg3 = setMsg(ID_MSG_RTCM, RtcmEphMsgId.RTCM1042, rate);
        byte[] msg4 = setMsg(ID_MSG_RTCM, RtcmEphMsgId.RTCM1044, rate);
        byte[] msg5 = setMsg(ID_MSG_RTCM, RtcmEphMsgId.RTCM1045, rate);
        byte[] msg6 = setMsg(ID_MSG_RTCM, RtcmEphMsgId.RTCM1046, rate);

        int totalLength = msg1.length + msg2.length + msg3.length + msg4.length +
                msg5.length + msg6.length;
        byte[] result = new byte[totalLength];

        int pos = 0;
        for (byte[] msg : new byte[][]{msg1, msg2, msg3, msg4, msg5, msg6}) {
            System.arraycopy(msg, 0, result, pos, msg.length);
            pos += msg.length;
        }

        return result;
    }

    /**
     * 设置所有RTCM_MSM7报文
     * CFG-MSG (0x0601)
     */
    public static byte[] setRTCM_MSM7(byte rate) {
        // Covers 1005 plus five MSM7 IDs, joined into 72 bytes in the listed order.
        byte[] msg1 = setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1005, rate);
        byte[] msg2 = setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1077, rate);
        byte[] msg3 = setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1087, rate);
        byte[] msg4 = setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1097, rate);
        byte[] msg5 = setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1117, rate);
        byte[] msg6 = setMsg(ID_MSG_RTCM, RtcmMSM7MsgId.RTCM1127, rate);

        int totalLength = msg1.length + msg2.length + msg3.length + msg4.length +
                msg5.length + msg6.length;
        byte[] result = new byte[totalLength];

        int pos = 0;
        for (byte[] msg : new byte[][]{msg1, msg2, msg3, msg4, msg5, msg6}) {
            System.arraycopy(msg, 0, result, pos, msg.length);
            pos += msg.length;
        }

        return result;
    }

    /**
     * 设置单个支持的RTCM报文
     * @param messageNumber 4位数字形式的RTCM报文ID（如1005）
     * @param rate 输出速率，仅接受 valid_output_rate 中的值
     */
    public static byte[] setRTCM_by_4_Digit_ID(int messageNumber, byte rate) {
        // Searches the 23 allowed numbers one by one; any other number logs a warning and returns
        // null.
        boolean isValidID = false;
        for (int id : valid_rtcm_id_supported) {
            if (id == messageNumber) {
                isValidID = true;
                break;
            }
        }

        if (!isValidID) {
            AppLogger.w("ALS", "Invalid RTCM ID: " + messageNumber);
            return null;
        }

        // The rate must be exactly 0, 1, 5 or 10; e.g. 2 logs a warning and returns null.
        boolean isValidRate = false;
        for (byte r : valid_output_rate) {
            if (r == rate) {
                isValidRate = true;
                break;
            }
        }

        if (!isValidRate) {
            AppLogger.w("ALS", "Invalid output rate: " + rate);
            return null;
        }

        // The ID byte is the number minus 1000, so 1077 becomes 77 (0x4D), matching
        // RtcmMSM7MsgId.RTCM1077. The largest allowed number, 1127, gives 127, which still fits a
        // signed byte.
        return setMsg(ID_MSG_RTCM, (byte)(messageNumber - 1000), rate);
    }

    // ==================== NMEA协议版本常量 ====================

    /**
     * NMEA版本: NMEA3.01
     */
    public static final int NMEA_VERSION_3_01 = 1;

    /**
     * NMEA版本: NMEA4.00
     */
    public static final int NMEA_VERSION_4_00 = 2;

    /**
     * NMEA版本: NMEA4.10
     */
    public static final int NMEA_VERSION_4_10 = 3;

    // ==================== 基站固定定位设置指令 ====================

    /**
     * Survey-In配置
     * CFG-SURVEYIN (0x0612)
     */
    private static final short ID_CFG_SURVEYIN = 0x0612;

    /**
     * 设置基站位置（纬度，经度，高度，整数）
     * CFG-FIXEDLLA (0x0613)
     */
    private static final short ID_CFG_FIXEDLLA = 0x0613;

    /**
     * 设置基站位置
     * CFG-FIXEDLLHX (0x0623)
     */
    private static final short ID_CFG_FIXEDLLHX = 0x0623;

    /**
     * 设置基站位置（ECEF坐标，整数）
     * CFG-FIXEDECEF (0x0614)
     */
    private static final short ID_CFG_FIXEDECEF = 0x0614;

    /**
     * 设置基站位置（ECEF坐标）
     * CFG-FIXEDECEFX (0x0624)
     */
    private static final short ID_CFG_FIXEDECEFX = 0x0624;

    // ==================== NMEA消息ID ====================

    /**
     * NMEA消息ID定义
     */
    public static class NmeaMsgId {
        /**
         * NMEA IDs used under class 0xF0: GGA through GST run 0x00 to 0x08, and GNTXT is 0x20.
         */
        public static final byte GGA = 0x00;     // 全球定位数据
        public static final byte GLL = 0x01;     // 大地坐标信息
        public static final byte GSA = 0x02;     // 当前卫星信息
        public static final byte GRS = 0x03;     // GPS范围残差
        public static final byte GSV = 0x04;     // 可见卫星状态
        public static final byte RMC = 0x05;     // 推荐定位信息
        public static final byte VTG = 0x06;     // 地面速度信息
        public static final byte ZDA = 0x07;     // UTC日期和时间信息
        public static final byte GST = 0x08;     // 位置误差统计
        public static final byte GNTXT = 0x20;   // ASCII文本信息
    }

    // ==================== RTCM消息ID ====================

    /**
     * RTCM MSM7消息ID定义
     */
    public static class RtcmMSM7MsgId {
        /**
         * Each ID is the RTCM number minus 1000 written in hex, e.g. 0x7F is 127 for 1127.
         */
        public static final byte RTCM1005 = 0x05;    // 基站坐标信息
        public static final byte RTCM1077 = 0x4D;    // GPS MSM7
        public static final byte RTCM1087 = 0x57;    // GLONASS MSM7
        public static final byte RTCM1097 = 0x61;    // Galileo MSM7
        public static final byte RTCM1117 = 0x75;    // QZSS MSM7
        public static final byte RTCM1127 = 0x7F;    // Beidou MSM7
    }

    /**
     * RTCM Eph消息ID定义
     */
    public static class RtcmEphMsgId {
        /**
         * Same minus-1000 rule: 0x13 is 19 for 1019, and 0x2E is 46 for 1046.
         */
        public static final byte RTCM1019 = 0x13;    // GPS广播星历
        public static final byte RTCM1020 = 0x14;    // GLONASS广播星历
        public static final byte RTCM1042 = 0x2A;    // BDS广播星历
        public static final byte RTCM1044 = 0x2C;    // QZSS广播星历
        public static final byte RTCM1045 = 0x2D;    // Galileo F/NAV卫星星历
        public static final byte RTCM1046 = 0x2E;    // Galileo I/NAV卫星星历
    }

    /**
     * 有效的RTCM消息ID列表
     */
    private static final int[] valid_rtcm_id_supported = {
            1005, 1033, 1019, 1020, 1042, 1044, 1045, 1046,
            1077, 1087, 1097, 1117, 1127, 1075, 1085, 1095,
            1115, 1125, 1074, 1084, 1094, 1114, 1124
    };

    /**
     * 有效的输出频率列表
     */
    private static final byte[] valid_output_rate = {0, 1, 5, 10};
}
