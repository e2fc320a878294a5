/*
 * Splits a raw receiver byte stream into RTCM3, binary ALS/DGS and NMEA frames, decodes them and
 * reports the results through a GNSSDataListener. parseMessage first hands every chunk to a native
 * RTCM parser, then appends it to a 32 KB reassembly buffer that processBuffer scans for
 * preambles, checks and cuts into frames: RTCM frames are only skipped there, ALS packets go to
 * als_queue and checksummed NMEA lines go to nmea_queue. Worker threads created by start() drain
 * those queues with 100 ms polls and run the per-type decoders. NMEA and ALS callbacks therefore
 * arrive on the worker threads, while RTCM callbacks arrive on the thread that calls parseMessage.
 * The nested NMEA classes share the static rtkLoc and nmea_gps_quality: each GGA replaces rtkLoc,
 * and later GSA, RMC and GST sentences write DOP, speed and error values into it. stop()
 * interrupts the workers, empties the queues and closes both native parsers, and a later start()
 * builds new threads and parsers.
 */
package com.dravenix.rtk.bridge;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.dravenix.rtk.bridge.utils.AlsSignalTable;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class GNSSData {
    private static final String TAG = "GNSSData";
    public static final String STREAM_ROLE_INPUT = "input";
    public static final String STREAM_ROLE_CORRECTION = "correction";
    private static final boolean output_debug = false;

    /**
     * Lookup table that normalizeQzssId consults first. Keys are receiver-reported PRNs and values
     * are the short QZSS numbers; PRNs that are not listed fall back to the range arithmetic in
     * that method.
     */
    private static final SparseIntArray QZSS_PRN_TO_J = new SparseIntArray();
    /**
     * Minimum gap between two high-usage warnings for the same queue in monitorQueueStatus, so a
     * queue that stays backed up logs at most once every two seconds.
     */
    private static final long QUEUE_WARN_INTERVAL_MS = 2000;
    /**
     * Usage must strictly exceed this percentage. With the NMEA capacity of 120, 97 queued items
     * give 80% and stay silent, while 98 give 81% and trigger a warning.
     */
    private static final int QUEUE_MONITOR_THRESHOLD = 80; // 队列使用率阈值（%）
    static {
        // Several PRNs map onto the same short number, so the mapping can only be used from PRN to
        // short number, never in reverse.
        QZSS_PRN_TO_J.put(184, 2); QZSS_PRN_TO_J.put(194, 2); QZSS_PRN_TO_J.put(204, 2);
        QZSS_PRN_TO_J.put(189, 3); QZSS_PRN_TO_J.put(199, 3); QZSS_PRN_TO_J.put(209, 3);
        QZSS_PRN_TO_J.put(185, 4); QZSS_PRN_TO_J.put(195, 4); QZSS_PRN_TO_J.put(205, 4);
        
        // QZSS
        QZSS_PRN_TO_J.put(186, 5);  // J05
        QZSS_PRN_TO_J.put(196, 5);  // J05 (alternative)
        QZSS_PRN_TO_J.put(206, 5);  // J05 (alternative)
        QZSS_PRN_TO_J.put(203, 5);  // J05 (alternative)
        QZSS_PRN_TO_J.put(200, 7);  // J07
        QZSS_PRN_TO_J.put(210, 7);  // J07 (alternative)
    }

    /**
     * Per-type counts keyed by labels such as "RTCM", "DGS", "GGA" or an RTCM type number written
     * as text. The map is written from the parseMessage caller and from both worker threads, hence
     * the concurrent map, and updateStatistics reports it as a HashMap snapshot.
     */
    private final Map<String, Integer> messageCounters = new ConcurrentHashMap<>();
    /**
     * Starts true, so parseMessage already frames and queues bytes before start() has run. It is
     * volatile because the worker loops and processBuffer read it across threads in order to stop
     * promptly.
     */
    private volatile boolean isRunning = true;
    /**
     * Reassembly buffer holding the unconsumed bytes from index 0 up to bufferPosition. Every
     * consumed or discarded prefix is removed by shifting the rest down, so the frame being
     * examined always starts at index 0.
     */
    private final byte[] buffer = new byte[32768];
    /**
     * Number of valid bytes in buffer. It is only touched inside the synchronized parseMessage and
     * clearPendingInput, so the scanning code needs no further locking.
     */
    private int bufferPosition = 0;

    /**
     * Pairing flags for onStatusChanged. hasGGA is overwritten by every GGA and hasRMC by every
     * RMC, and both are cleared only after the pair has been reported.
     */
    private boolean hasGGA = false;
    private boolean hasRMC = false;
    private boolean hasGST = false;
    private boolean hasGSA = false;
    private boolean hasGSV = false;
    private Location fixLoc = null;
    /**
     * Quality value from the most recent GGA that passed the format and checksum checks. It is
     * static and therefore shared by every GNSSData instance, and generateGstData reads it to
     * decide whether a GST line is rewritten.
     */
    private static int nmea_gps_quality = 0;
    /**
     * Static location shared by all instances and by the nested parsers. Each well-formed GGA
     * replaces it, and the GSA, RMC and GST constructors write into whichever object is current,
     * so its contents depend on the order in which sentences arrive.
     */
    private static RTKLocation rtkLoc;

    /**
     * True between the first and the last sentence of a GSV group. processNMEASentence uses it to
     * emit a closing onGSVReceived(null, true) when a group is cut short.
     */
    private boolean gsvReceiving = false;
    private boolean gsaReceiving = false;

    /**
     * Bounded hand-off from the framing code to the worker threads. offer() never blocks the
     * parseMessage caller, so when a queue is full the new item is dropped with a warning instead
     * of stalling the input.
     */
    private ArrayBlockingQueue<String> nmea_queue = new ArrayBlockingQueue<String>(NMEA_QUEUE_SIZE);
    private ArrayBlockingQueue<byte[]> als_queue = new ArrayBlockingQueue<byte[]>(ALS_QUEUE_SIZE);
    private ArrayBlockingQueue<byte[]> other_queue = new ArrayBlockingQueue<byte[]>(OTHER_QUEUE_SIZE);
    // 队列容量配置
    private static final int NMEA_QUEUE_SIZE = 120;
    private static final int ALS_QUEUE_SIZE = 80;
    private static final int OTHER_QUEUE_SIZE = 20;
    private static final int RTCM_QUEUE_SIZE = 30;
    /**
     * Time of the last warning for each queue. These fields are volatile because both worker
     * threads call monitorQueueStatus and must see each other's updates.
     */
    private volatile long lastNmeaQueueWarnMs = 0;
    private volatile long lastAlsQueueWarnMs = 0;
    private volatile long lastOtherQueueWarnMs = 0;
    /**
     * Running GPS time used to turn the partial MSM epoch fields into a full time. It is kept
     * between messages and guarded by synchronizing on this object.
     */
    private final RtcmDisplayTimeState rtcmDisplayTimeState = new RtcmDisplayTimeState();

    /**
     * Created lazily by init() and set back to null by stop(), so each start() that follows a
     * stop() gets new Thread objects.
     */
    private Thread nmeaThread = null;
    private Thread alsThread = null;
    private Thread otherThread = null;

    // RTCM 消息类型常量
    public static final int MSG_1005 = 1005;
    public static final int MSG_1006 = 1006;
    public static final int MSG_1019 = 1019;
    public static final int MSG_1020 = 1020;
    public static final int MSG_1033 = 1033;
    public static final int MSG_1042 = 1042;
    public static final int MSG_1044 = 1044;
    public static final int MSG_1045 = 1045;
    public static final int MSG_1046 = 1046;
    public static final int MSG_1077 = 1077;
    public static final int MSG_1087 = 1087;
    public static final int MSG_1097 = 1097;
    public static final int MSG_1117 = 1117;
    public static final int MSG_1127 = 1127;
    /**
     * First byte of an RTCM3 frame, and the two sync bytes that open an ALS/DGS packet.
     * findNextPreamble and processBuffer use these, together with '$', to find where frames start.
     */
    public static final int RTCM3PREAMB = 0xD3;
    public static final int ALSPREAMB0 = 0xF1;
    public static final int ALSPREAMB1 = 0xD9;


    private final int mockStatus;
    private final String streamRole;
    private final GNSSDataListener listener;
    /**
     * Native helpers are created on demand by the ensure methods and are closed and set to null by
     * the reset methods. After stop() or clearPendingInput(), the next use therefore builds a
     * parser with empty state.
     */
    private DgsNativeParser dgsNativeParser;
    private RtcmNativeParser rtcmNativeParser;

    /**
     * Maps a two-letter NMEA talker to a one-letter system code and to the satellite id range that
     * isComplete and getDisplaySatelliteId rely on. BEIDOU/BDS and QZSS/QZSS1 are twin entries so
     * that both talker spellings resolve.
     */
    public enum GNSSSystem {
        GPS("GP", 'G', 1, 32),
        GLONASS("GL", 'R', 65, 96),
        GALILEO("GA", 'E', 1, 36),
        BEIDOU("GB", 'C', 1, 63),
        BDS("BD", 'C', 1, 63),
        QZSS("GQ", 'J', 193, 212),
        QZSS1("QZ", 'J', 193, 212),
        IRNSS("IR", 'I', 1, 18),
        SBAS("SB", 'S', 40, 54),
        UNKNOWN("UN", 'U', 0, 0);

        private final String talker;
        private final char sysId;
        private final int minSvid;
        private final int maxSvid;

        GNSSSystem(String talker, char sysId, int minSvid, int maxSvid) {
            this.talker = talker;
            this.sysId = sysId;
            this.minSvid = minSvid;
            this.maxSvid = maxSvid;
        }

        public String getTalker() { return talker; }
        public char getSysId() { return sysId; }
        public int getMinSvid() { return minSvid; }
        public int getMaxSvid() { return maxSvid; }

        /**
         * Scans the entries in declaration order looking for an exact, case-sensitive match.
         * Anything unlisted, including the combined talker "GN", yields UNKNOWN, whose id range of
         * 0..0 makes isComplete reject every satellite.
         */
        public static GNSSSystem fromTalker(String talker) {
            for (GNSSSystem system : values()) {
                if (system.talker.equals(talker)) {
                    return system;
                }
            }
            return UNKNOWN;
        }

        /**
         * Both ends are inclusive: for GLONASS, 65 and 96 pass while 64 and 97 fail.
         */
        public boolean isValidSvid(int svid) {
            return svid >= minSvid && svid <= maxSvid;
        }
    }
    /**
     * Turns a QZSS PRN into its short number. The explicit table wins, then three ranges are
     * shifted down, and any other value is returned unchanged. Traces: 184 hits the table and
     * gives 2; 187 misses it, falls in 183..189 and gives 5; 193 gives 1; 201 gives 8; 7 comes
     * back as 7. Table entries can differ from the range rule: 186 gives 5 from the table, where
     * the range rule would give 4.
     */
    public static int normalizeQzssId(int prn) {
        // SparseIntArray.get returns -1 here for a missing key, and no table value is below 2, so
        // this test only separates hits from misses.
        int mapped = QZSS_PRN_TO_J.get(prn, -1);
        if (mapped > 0) return mapped;

        // The ranges are reached only on a table miss. For 200..210 the result is the PRN minus
        // 193, so 205 gives 4 from the table while 207 gives 14 from the range.
        if (prn >= 183 && prn <= 189) return prn - 182; 
        if (prn >= 193 && prn <= 199) return prn - 192; 
        if (prn >= 200 && prn <= 210) return prn - 193; 

        return prn;
    }

    /**
     * Appends "*HH", where HH is the XOR of every character after the leading '$' up to the first
     * '*' or the end, written as two upper-case hex digits. Null or empty input gives an empty
     * string, and text without a leading '$' comes back unchanged. Callers must pass a body
     * without '*', because the whole input is kept and "*HH" is appended after it.
     */
    private static String addChecksum(String nmeaBody) {
        if (nmeaBody == null || nmeaBody.isEmpty()) return "";
        if (!nmeaBody.startsWith("$")) return nmeaBody;

        try {
            int checksum = 0;
            int i = 1;
            while(i < nmeaBody.length()) {
                char c = nmeaBody.charAt(i);
                if (c == '*') break;
                checksum ^= c;
                i++;
            }

            return nmeaBody + "*" + String.format("%02X", checksum);
        } catch (Exception e) {
            return nmeaBody;
        }
    }

    /**
     * Defaults the stream role to input. The role appears only in log lines about the native
     * parsers.
     */
    public GNSSData(GNSSDataListener listener) {
        this(STREAM_ROLE_INPUT, listener);
    }

    /**
     * Creates no threads and no parsers; nothing is consumed from the queues until start() runs
     * init().
     */
    public GNSSData(String streamRole, GNSSDataListener listener) {
        this.mockStatus = 0;
        this.streamRole = streamRole;
        this.listener = listener;

    }

    /**
     * Each member is created only when it is null, so calling this again keeps the existing queues
     * and threads. The parsers are built eagerly here, although the dispatch paths would also
     * create them on demand.
     */
    private void init() {
        if (nmea_queue == null) nmea_queue = new ArrayBlockingQueue<String>(NMEA_QUEUE_SIZE);
        if (als_queue == null) als_queue = new ArrayBlockingQueue<byte[]>(ALS_QUEUE_SIZE);
        if (other_queue == null) other_queue = new ArrayBlockingQueue<byte[]>(OTHER_QUEUE_SIZE);
        if (nmeaThread == null) nmeaThread = new Thread(this::loopForNMEA);
        if (alsThread == null) alsThread = new Thread(this::loopForALS);
        if (otherThread == null) otherThread = new Thread(this::loopForOther);
        ensureRtcmNativeParser();
        ensureDgsNativeParser();
    }

    /**
     * Sets isRunning before the threads exist so that their loops do not exit at once. Calling
     * start twice without a stop in between reaches Thread.start on threads that have already
     * started, which throws IllegalThreadStateException, so each start must be paired with a stop.
     */
    public void start() {
        this.isRunning = true;
        init();
        if (nmeaThread != null) nmeaThread.start();
        if (alsThread != null) alsThread.start();
        if (otherThread != null) otherThread.start();
    }

    /**
     * Clearing isRunning makes the loops end after their current 100 ms poll, and the interrupt
     * wakes a blocked poll sooner. Queued items are discarded rather than processed. The
     * reassembly buffer keeps its bytes, but parseMessage ignores all input until the next start.
     */
    public synchronized void stop() {
        this.isRunning = false;

        // 中断线程
        if (nmeaThread != null) {
            nmeaThread.interrupt();
            nmeaThread = null;
        }
        if (alsThread != null) {
            alsThread.interrupt();
            alsThread = null;
        }
        if (otherThread != null) {
            otherThread.interrupt();
            otherThread = null;
        }

        if (nmea_queue != null) nmea_queue.clear();
        if (als_queue != null) als_queue.clear();
        if (other_queue != null) other_queue.clear();
        resetRtcmNativeParser();
        resetDgsNativeParser();
    }

    /**
     * Drops everything received so far without stopping the workers: queued items, partial bytes
     * in the buffer and the state of both native parsers, so the next chunk is framed from
     * scratch. It is synchronized with parseMessage, so it never runs in the middle of a scan.
     */
    public synchronized void clearPendingInput() {
        if (nmea_queue != null) nmea_queue.clear();
        if (als_queue != null) als_queue.clear();
        if (other_queue != null) other_queue.clear();
        bufferPosition = 0;
        resetRtcmNativeParser();
        resetDgsNativeParser();
    }

    /**
     * Feeds the first length bytes of buff into both paths. The whole chunk goes to the native
     * RTCM parser first, then it is copied into the reassembly buffer in pieces no larger than the
     * free space, with processBuffer run after each piece. Example: with 32000 bytes buffered and
     * a 2000-byte chunk, 768 bytes are copied and scanned first, and the remaining 1232 bytes
     * follow once room is free.
     */
    public synchronized void parseMessage(byte[] buff, int length) {
        // 把input分割，放入不同的队列
        if (!this.isRunning || buff == null || length <= 0) return;
        // RTCM frames are decoded only by this native call. The scan in processBuffer validates
        // RTCM frames only to skip past them, so each frame is reported once.
        dispatchRtcmBytesToNative(buff, 0, length);
        int offset = 0;
        while (offset < length && this.isRunning) {
            int availableSpace = this.buffer.length - this.bufferPosition;
            // A full buffer means processBuffer found nothing it could complete. The bytes from
            // the next preamble after index 0 are kept, or everything is dropped when there is
            // none, so a stuck partial frame cannot block new input forever.
            if (availableSpace == 0) {
                // The search starts at 1 so that the frame stuck at index 0 is abandoned.
                int nextPreambleIndex = findNextPreamble(1);
                if (nextPreambleIndex > 0) {
                    shiftBufferToStart(nextPreambleIndex);
                } else {
                    this.bufferPosition = 0;
                }
                availableSpace = this.buffer.length - this.bufferPosition;
                // Acts as a stop for the copy loop, because copying zero bytes here would never
                // advance offset.
                if (availableSpace == 0) {
                    return;
                }
            }
            int copyLength = Math.min(length - offset, availableSpace);
            System.arraycopy(buff, offset, this.buffer, this.bufferPosition, copyLength);
            this.bufferPosition += copyLength;
            offset += copyLength;
            processBuffer();
        }

    }

    /**
     * Lazy creation shared by init() and dispatchRtcmBytesToNative, so input that arrives after
     * clearPendingInput() gets a new parser.
     */
    private void ensureRtcmNativeParser() {
        if (rtcmNativeParser == null) {
            rtcmNativeParser = new RtcmNativeParser();
            AppLogger.d(TAG, "Created native RTCM parser for streamRole=" + streamRole);
        }
    }

    /**
     * Calls close() before dropping the reference. Setting the field to null makes the next ensure
     * call build a parser that carries over no partial frame.
     */
    private void resetRtcmNativeParser() {
        if (rtcmNativeParser != null) {
            rtcmNativeParser.close();
            rtcmNativeParser = null;
            AppLogger.d(TAG, "Reset native RTCM parser for streamRole=" + streamRole);
        }
    }

    private void ensureDgsNativeParser() {
        if (dgsNativeParser == null) {
            dgsNativeParser = new DgsNativeParser();
            AppLogger.d(TAG, "Created native DGS parser for streamRole=" + streamRole);
        }
    }

    private void resetDgsNativeParser() {
        if (dgsNativeParser != null) {
            dgsNativeParser.close();
            dgsNativeParser = null;
            AppLogger.d(TAG, "Reset native DGS parser for streamRole=" + streamRole);
        }
    }

    /**
     * Each summary returned for this chunk is handled in order on the caller's thread. Any
     * exception is logged and the rest of this chunk's summaries are skipped, while parseMessage
     * still frames the same bytes for NMEA and ALS.
     */
    private void dispatchRtcmBytesToNative(byte[] data, int offset, int length) {
        try {
            ensureRtcmNativeParser();
            RtcmNativeParser.Summary[] summaries = rtcmNativeParser.consume(data, offset, length);
            for (RtcmNativeParser.Summary summary : summaries) {
                handleRtcmSummary(summary);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Error consuming RTCM stream in native parser: " + e.getMessage());
        }
    }

    /**
     * Counting happens before the listener check, so statistics grow even when there is no
     * listener; Map.merge needs API level 24, so older devices keep no RTCM counts. The listener
     * then receives, in order: the raw frame; a decoded 1005/1006 or 1033 object when decoding
     * succeeds; and one text line. That line is the native text if there is any, otherwise a
     * fallback such as "RTCM1077(123 B)" built from the type and the packet length.
     */
    private void handleRtcmSummary(RtcmNativeParser.Summary summary) {
        if (summary == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageCounters.merge("RTCM", 1, Integer::sum);
            if (summary.messageType > 0) {
                messageCounters.merge(Integer.toString(summary.messageType), 1, Integer::sum);
            }
        }

        if (listener == null) return;

        if (summary.frame.length > 0) {
            listener.onRTCMDataRaw(summary.frame);
        }

        // The frame is decoded from index 0, so the decoders' fixed bit positions count from the
        // preamble byte.
        if ((summary.messageType == MSG_1005 || summary.messageType == MSG_1006) && summary.frame.length > 0) {
            Type1005Data typeData = decodeBaseStationPosition(summary.frame, 0, summary.frame.length, summary.messageType);
            if (typeData != null) {
                if (summary.messageType == MSG_1005) {
                    listener.onType1005Received(typeData);
                } else {
                    listener.onType1006Received(typeData);
                }
            }
        }

        if (summary.messageType == MSG_1033 && summary.frame.length > 0) {
            Type1033Data typeData = decodeType1033(summary.frame, 0, summary.frame.length);
            if (typeData != null) {
                listener.onType1033Received(typeData);
            }
        }

        // A summary with empty text and a message type of 0 produces no text callback at all.
        if (!summary.messageText.isEmpty()) {
            listener.onRTCMDataReceived(summary.messageText);
        } else if (summary.messageType > 0) {
            listener.onRTCMDataReceived(String.format(Locale.US, "RTCM%d(%3d B)",
                    summary.messageType, summary.packetLength));
        }
    }
    /**
     * Loops until the buffer is empty or a frame is incomplete, always examining index 0. Stray
     * bytes before the next preamble are discarded. A frame that fails its checks loses only its
     * first byte, so the scan can resynchronise on a preamble inside it. A complete frame is
     * consumed whole. Returning while bytes remain leaves a partial frame for the next
     * parseMessage call.
     */
    private void processBuffer() {
        while (this.bufferPosition > 0 && this.isRunning) {
            final int preambleIndex = findNextPreamble(0);
            // No preamble anywhere means nothing buffered can ever start a frame, so all bytes are
            // dropped.
            if (preambleIndex == -1) {
                this.bufferPosition = 0;
                return;
            }

            if (preambleIndex > 0) {
                // 丢弃无效数据
                shiftBufferToStart(preambleIndex);
                continue;
            }
            int packetLength = 0;
            // ALS/DGS packet. It is queued only if the second sync byte follows,
            // ALS.getPacketLength gives a positive length, the whole packet is present and the ALS
            // checksum matches.
            if((this.buffer[0] & 0xFF) == ALSPREAMB0) {
                // Only one byte has arrived so far and the second sync byte may still come, so
                // wait instead of discarding.
                if (this.bufferPosition < 2) return;
                if((this.buffer[1] & 0xFF) != ALSPREAMB1) {
                    shiftBufferToStart(1);
                    continue;
                }
                // The length rule lives in ALS.getPacketLength. Zero or a negative value means the
                // header cannot describe a packet, so only the sync byte is dropped.
                packetLength = ALS.getPacketLength(this.buffer, 0);
                if(packetLength <= 0) {
                    byte[] headDump = Arrays.copyOfRange(
                            this.buffer,
                            0,
                            Math.min(this.bufferPosition, 48));
                    AppLogger.w(TAG, String.format(Locale.US,
                            "ALS dropped: invalid packetLength=%d bufferPos=%d headHex=%s",
                            packetLength,
                            this.bufferPosition,
                            TextUtil.toHexString(headDump)));
                    shiftBufferToStart(1);
                    continue;
                }
                // The packet has not been fully received. The prefix is logged and kept, and the
                // next parseMessage call resumes at the same preamble.
                if (packetLength > this.bufferPosition) {
                    int preview = Math.min(this.bufferPosition, 48);
                    byte[] headDump = Arrays.copyOfRange(
                            this.buffer,
                            0,
                            preview);

                            AppLogger.d(TAG, String.format(Locale.US,
                                    "DGS pending: need=%d available=%d headHex=%s",
                                    packetLength,
                                    this.bufferPosition,
                                    TextUtil.toHexString(headDump)));

                    return; // 等待更多数据
                }

                if (!ALS.verifyChecksum(this.buffer, 0, packetLength)) {
                    // 校验失败：不要把整包当作有效一帧消费，否则会吞掉后续真实数据
                    int preview = Math.min(packetLength, Math.min(this.bufferPosition, 96));
                    byte[] frameDump = Arrays.copyOfRange(this.buffer, 0, preview);
                    AppLogger.w(TAG, String.format(Locale.US,
                            "ALS dropped: checksum fail packetLen=%d bufferPos=%d frameHex=%s",
                            packetLength,
                            this.bufferPosition,
                            TextUtil.toHexString(frameDump)));
                    shiftBufferToStart(1);
                    continue;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageCounters.merge("DGS", 1, Integer::sum);
                }

                // A copy is queued because later shifts overwrite buffer. Statistics are pushed
                // only when the queue accepted the packet.
                byte[] packet = Arrays.copyOfRange(this.buffer, 0, packetLength);
                if (!als_queue.offer(packet)) {
                    AppLogger.w(TAG, "DGS queue full, dropping packet");
                } else {
                    updateStatistics();
                }

                shiftBufferToStart(packetLength);
            }else if((this.buffer[0] & 0xFF) == RTCM3PREAMB) {
                if (this.bufferPosition < 3) return;
                if ((this.buffer[1] & 0xFC) != 0) {
                    shiftBufferToStart(1);
                    continue;
                }

                int payloadLen = ((this.buffer[1] & 0x03) << 8) | (this.buffer[2] & 0xFF);
                packetLength = 3 + payloadLen + 3; // header + payload + crc
                // The header is known but the frame is incomplete, so wait for more bytes without
                // dropping anything.
                if (this.bufferPosition < packetLength) return;

                // A bad CRC costs one byte, not the whole claimed length, because the length
                // itself may come from noise that merely looked like a preamble.
                if (!RTCM.validateCRC(this.buffer, 0, packetLength)) {
                    shiftBufferToStart(1);
                    continue;
                }

                // Valid frames are only skipped here; their content was already reported through
                // dispatchRtcmBytesToNative.
                shiftBufferToStart(packetLength);
            } else if (this.buffer[0] == '$') {
                int asteriskIndex = -1;
                int nextPreamble = -1;
                int newlineIndex = -1;
                boolean foundNextPreamble = false;

                // 查找 '*'、行尾或下一个 '$'，以先出现者为准
                for (int i = 1; i < this.bufferPosition; i++) {
                    byte b = this.buffer[i];
                    if (b == '*') {
                        asteriskIndex = i;
                        break;
                    }
                    if (b == '$') {
                        nextPreamble = i;
                        foundNextPreamble = true;
                        break;
                    }
                    if (b == '\n' || b == '\r') {
                        newlineIndex = i;
                        break;
                    }
                }

                if (foundNextPreamble) {
                    // 行尾被下一个前导截断，先向前对齐
                    shiftBufferToStart(nextPreamble);
                    continue;
                }

                // 缺失 * 校验码时，交给 Other 消息处理
                if (asteriskIndex == -1) {
                    if (newlineIndex == -1) {
                        // 等待后续字节补齐一整行
                        return;
                    }
                    // The line and all the CR/LF bytes after it are consumed whether or not it
                    // decodes. Only a printable "$PINFO," line reaches onOtherReceived, and it
                    // does so directly on this thread rather than through a queue.
                    int lineEndInclusive = consumeLineTerminators(newlineIndex);
                    String oddNmea = decodeUncheckedAsciiLine(this.buffer, 0, newlineIndex);
                    if (oddNmea != null && this.listener != null) {
                        this.listener.onOtherReceived(new OtherData(oddNmea));
                    }
                    shiftBufferToStart(lineEndInclusive);
                    continue;
                }

                // 等待两位校验码到齐
                if (asteriskIndex + 2 >= this.bufferPosition) {
                    return;
                }

                // packetLength runs through the two checksum digits. With '*' at index 10, the
                // sentence is bytes 0..12 (13 bytes), and the check above waited until all 13
                // bytes were present.
                packetLength = asteriskIndex + 3;

                // Trailing CR and LF bytes already in the buffer are kept with the queued
                // sentence. Any that arrive in a later chunk are left behind and later skipped as
                // stray bytes by the scan.
                int lineWithTerminators = packetLength;
                while (lineWithTerminators < this.bufferPosition
                        && (this.buffer[lineWithTerminators] == '\r' || this.buffer[lineWithTerminators] == '\n')) {
                    lineWithTerminators++;
                }

                // On a checksum mismatch only the '$' is dropped, so a later '$' in the same bytes
                // can still start a sentence.
                if (validateChecksum(this.buffer, 0, packetLength)) {
                    byte[] sentenceBytes = Arrays.copyOf(this.buffer, lineWithTerminators);
                    String nmeaOutput = new String(sentenceBytes, StandardCharsets.US_ASCII);
                    // offer() fails once 120 sentences are queued. The sentence is still consumed
                    // from the buffer below, so it is lost rather than retried.
                    if (!nmea_queue.offer(nmeaOutput)) {
                        AppLogger.w(TAG, "NMEA queue full, dropping sentence");
                    } else {
                        updateStatistics();
                    }

                    shiftBufferToStart(lineWithTerminators);
                } else {
                    shiftBufferToStart(1);
                }
            } else {
                shiftBufferToStart(1);
            }
        }
    }

    /**
     * Polls with a 100 ms timeout so that a cleared isRunning is noticed even when no data
     * arrives, and every pass, including empty ones, also checks queue usage. An interrupt
     * restores the interrupt flag and ends the loop; any other exception is logged and the loop
     * continues with the next sentence.
     */
    private void loopForNMEA() {
        while(this.isRunning) {
            try {
                String sentence = nmea_queue.poll(100, TimeUnit.MILLISECONDS);
                if (sentence != null) {
                    processNMEASentence(sentence);
                }
                // 监控队列使用率
                monitorQueueStatus();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                AppLogger.e(TAG, "Error processing NMEA data: " + e.getMessage());
            }
        }
    }
    /**
     * Same shape as the NMEA loop, but handling ALS packets. The two loops run concurrently, so
     * listener callbacks for NMEA and ALS data can interleave.
     */
    private void loopForALS() {
        while(this.isRunning) {
            try {
                byte[] packet = als_queue.poll(100, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    processALSMessage(packet, 0, packet.length);
                }
                // 监控队列使用率
                monitorQueueStatus();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                AppLogger.e(TAG, "Error processing ALS data: " + e.getMessage());
            }
        }
    }
    /**
     * Unlike the other loops it never waits: it returns as soon as other_queue is empty.
     */
    private void loopForOther() {
        while(this.isRunning) {
            if (other_queue.isEmpty()) break;
            processOtherMessage(other_queue.poll());
        }
    }

    /**
     * Removes the first bytesToRemove bytes by copying the tail down to index 0; asking to remove
     * as many bytes as are held, or more, just empties the buffer. Example: with 100 bytes held,
     * removing 25 leaves 75 bytes starting at index 0.
     */
    private void shiftBufferToStart(int bytesToRemove) {
        if (bytesToRemove >= this.bufferPosition) {
            this.bufferPosition = 0;
            return;
        }
        int remaining = this.bufferPosition - bytesToRemove;
        System.arraycopy(this.buffer, bytesToRemove, this.buffer, 0, remaining);
        this.bufferPosition = remaining;
    }


    /**
     * Returns the index of the first byte at or after start that can open a frame: '$', the RTCM
     * preamble, or the first ALS sync byte. That sync byte counts when the second sync byte
     * follows it, or when it is the last byte held, since the second may still arrive. Returns -1
     * when no such byte is found.
     */
    private int findNextPreamble(int start) {
        int i = start;
        while (i < this.bufferPosition) {
            byte b = this.buffer[i];
            int ub = b & 0xFF;

            // '$' is matched on the signed byte, which works because it is below 0x80; the two
            // binary preambles are compared as unsigned values.
            if (b == '$') return i;
            if (ub == RTCM3PREAMB) return i;

            if (ub == ALSPREAMB0) {
                if (i + 1 >= this.bufferPosition) {
                    return i;
                }
                int sync2 = this.buffer[i + 1] & 0xFF;
                if (sync2 == ALSPREAMB1) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the index just past a run of CR/LF bytes starting at newlineIndex, so for
     * "...\r\n$GP" the consumed range ends at the '$'.
     */
    private int consumeLineTerminators(int newlineIndex) {
        int i = newlineIndex;
        while (i < this.bufferPosition && (this.buffer[i] == '\r' || this.buffer[i] == '\n')) {
            i++;
        }
        return i;
    }

    /**
     * Accepts only lines longer than seven bytes that start with "$PINFO," and contain nothing but
     * printable ASCII or tabs, with no '*'; anything else returns null. It is package-private and
     * static, so it can be used without a GNSSData instance.
     */
    static String decodeUncheckedAsciiLine(byte[] source, int offset, int length) {
        if (source == null || offset < 0 || length <= 7) {
            return null;
        }
        int lineEnd = offset + length;
        // matchesAsciiPrefix also rejects a range that runs past the array, and lineEnd has just
        // been checked against the array length, so the loop below cannot index out of bounds.
        if (lineEnd > source.length || !matchesAsciiPrefix(source, offset, length, "$PINFO,")) {
            return null;
        }
        for (int i = offset; i < lineEnd; i++) {
            int value = source[i] & 0xFF;
            if (value == '\t') {
                continue;
            }
            // Control characters other than tab, and bytes outside printable ASCII, reject the
            // whole line.
            if (value < 32 || value > 126 || value == '*') {
                return null;
            }
        }
        return new String(source, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Accepts a sentence of at least seven characters that starts with '$', contains '*' and has
     * the talker GP, GN, GB, BD or GL. Other talkers, such as GA or GQ, are rejected.
     */
    private boolean isValidNMEAFormat(String nmea) {
        if (nmea.length() < 7) return false; // 最小长度验证

        if (!nmea.startsWith("$")) return false;
        if (!nmea.contains("*")) return false;
        String prefix = nmea.substring(1, 3);
        return prefix.equals("GP") || prefix.equals("GN") || prefix.equals("GB") || prefix.equals("BD") || prefix.equals("GL");

    }

    /**
     * lineEnd is the frame length from offset, and the frame ends with '*' and two hex digits. The
     * XOR runs from offset+1 up to the '*' at offset+lineEnd-3 and is compared with the last two
     * characters parsed as hex. Example: "$A*41" XORs only 'A' (0x41) and passes. Bytes above 0x7F
     * are sign-extended, so lines that contain them never match. Non-hex digits throw inside the
     * try and count as a failure.
     */
    static boolean validateChecksum(byte[] buff, int offset, int lineEnd) {
        if (lineEnd < 4) return false;

        try {
            int checksum = 0;
            int i = offset + 1;
            int asteriskPos = offset + lineEnd - 3;
            while (i < asteriskPos) {
                checksum ^= buff[i];
                i++;
            }

            // The two characters just before lineEnd are parsed in base 16, so "5c" and "5C" both
            // match.
            String receivedStr = new String(buff, offset + lineEnd - 2, 2, StandardCharsets.US_ASCII);
            int receivedChecksum = Integer.parseInt(receivedStr, 16);
            if (checksum == receivedChecksum) {
                return true;
            }

            // $PINFO may carry a checksum computed over the body after the prefix only; accept that as well.
            if (!matchesAsciiPrefix(buff, offset, lineEnd, "$PINFO,")) {
                return false;
            }
            int infoBodyChecksum = 0;
            // The alternate sum starts right after "$PINFO," and stops at the same '*'.
            for (int j = offset + "$PINFO,".length(); j < asteriskPos; j++) {
                infoBodyChecksum ^= buff[j];
            }
            return infoBodyChecksum == receivedChecksum;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares the bytes as unsigned values against the prefix characters. Returns false instead
     * of throwing when the range is shorter than the prefix or runs past the array.
     */
    private static boolean matchesAsciiPrefix(byte[] source, int offset, int length, String prefix) {
        if (source == null || offset < 0 || length < prefix.length() || offset + length > source.length) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if ((source[offset + i] & 0xFF) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the 12-bit type that follows the 3-byte header, always starting at index 3 of frame.
     * For example, bytes 0x3E and 0xD0 at indexes 3 and 4 give 0x3E << 4 | 0xD = 1005.
     */
    private int getRTCMMessageType(byte[] frame) {
        return ((frame[3] & 0xFF) << 4) | ((frame[4] & 0xF0) >> 4);
    }
    /**
     * Java-side RTCM report: sends the raw frame, counts the type, builds one text line for each
     * recognised type and passes it to onRTCMDataReceived. Returns true for recognised types and
     * false for other types or on an exception. With no listener it only increments the "RTCM"
     * count.
     */
    private boolean processRTCM(byte[] buff, int offset, int lineEnd) {
        try {
            // lineEnd is used as a length here, so the copy covers lineEnd bytes starting at
            // offset.
            byte[] bytesOutput = Arrays.copyOfRange(buff, offset, offset + lineEnd);
            // 只在listener存在时发送数据
            if (this.listener != null) {
                this.listener.onRTCMDataRaw(bytesOutput);
            }

            int messageType = getRTCMMessageType(buff);
            String outputInfo;

            // 只在listener存在时处理消息类型和回调
            if (this.listener != null) {
                switch (messageType) {
                    case MSG_1005:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // getOrDefault needs API level 24; on older levels the per-type counts
                            // are not kept.
                            Integer count = messageCounters.getOrDefault("1005", 0);
                            if (count != null) {
                                messageCounters.put("1005", count + 1);
                            } else {
                                messageCounters.put("1005", 1);
                            }
                        }

                        // 解析1005消息获取天线位置
                        Type1005Data type1005 = decodeType1005(buff, offset, lineEnd);
                        if (type1005 != null) {
                            this.listener.onType1005Received(type1005);
                        }

                        outputInfo = formatType1005Message(type1005, lineEnd);
                        break;

                    case MSG_1019:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1019", 0);
                            if (count != null) {
                                messageCounters.put("1019", count + 1);
                            } else {
                                messageCounters.put("1019", 1);
                            }
                        }
                        outputInfo = String.format(Locale.US, "RTCM1019(%3d B): GPS Ephemeris", lineEnd);
                        break;

                    case MSG_1020:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1020", 0);
                            if (count != null) {
                                messageCounters.put("1020", count + 1);
                            } else {
                                messageCounters.put("1020", 1);
                            }
                        }
                        outputInfo = String.format(Locale.US, "RTCM1020(%3d B): GLO Ephemeris", lineEnd);
                        break;

                    case MSG_1033:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1033", 0);
                            if (count != null) {
                                messageCounters.put("1033", count + 1);
                            } else {
                                messageCounters.put("1033", 1);
                            }
                        }

                        // When 1033 decoding fails, the method returns true without sending any
                        // text line for this frame.
                        Type1033Data type1033 = decodeType1033(buff, offset, lineEnd);
                        if (type1033 == null || this.listener == null) {
                            return true;
                        }
                        outputInfo = String.format(Locale.US, "RTCM1033(%3d B): ID=%d Ant=%s Rcv=%s",
                                lineEnd, type1033.stationId, type1033.antennaDescriptor, type1033.receiverType);
                        break;

                    case MSG_1042:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1042", 0);
                            if (count != null) {
                                messageCounters.put("1042", count + 1);
                            } else {
                                messageCounters.put("1042", 1);
                            }
                        }
                        outputInfo = String.format(Locale.US, "RTCM1042(%3d B): BDS Ephemeris", lineEnd);
                        break;

                    case MSG_1044:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1044", 0);
                            if (count != null) {
                                messageCounters.put("1044", count + 1);
                            } else {
                                messageCounters.put("1044", 1);
                            }
                        }
                        outputInfo = String.format(Locale.US, "RTCM1044(%3d B): QZSS Ephemeris", lineEnd);
                        break;

                    case MSG_1045:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1045", 0);
                            if (count != null) {
                                messageCounters.put("1045", count + 1);
                            } else {
                                messageCounters.put("1045", 1);
                            }
                        }
                        outputInfo = String.format(Locale.US, "RTCM1045(%3d B): GAL Ephemeris", lineEnd);
                        break;

                    case MSG_1046:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1046", 0);
                            if (count != null) {
                                messageCounters.put("1046", count + 1);
                            } else {
                                messageCounters.put("1046", 1);
                            }
                        }
                        outputInfo = String.format(Locale.US, "RTCM1046(%3d B): GAL Ephemeris", lineEnd);
                        break;

                    case MSG_1077:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1077", 0);
                            if (count != null) {
                                messageCounters.put("1077", count + 1);
                            } else {
                                messageCounters.put("1077", 1);
                            }
                        }
                        // MSM types get a summary line with the station, epoch time and satellite,
                        // signal and cell counts, built by formatMsmMessage.
                        outputInfo = formatMsmMessage(buff, MSG_1077, lineEnd);
                        break;

                    case MSG_1087:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1087", 0);
                            if (count != null) {
                                messageCounters.put("1087", count + 1);
                            } else {
                                messageCounters.put("1087", 1);
                            }
                        }
                        outputInfo = formatMsmMessage(buff, MSG_1087, lineEnd);
                        break;

                    case MSG_1097:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1097", 0);
                            if (count != null) {
                                messageCounters.put("1097", count + 1);
                            } else {
                                messageCounters.put("1097", 1);
                            }
                        }
                        outputInfo = formatMsmMessage(buff, MSG_1097, lineEnd);
                        break;

                    case MSG_1117:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1117", 0);
                            if (count != null) {
                                messageCounters.put("1117", count + 1);
                            } else {
                                messageCounters.put("1117", 1);
                            }
                        }
                        outputInfo = formatMsmMessage(buff, MSG_1117, lineEnd);
                        break;

                    case MSG_1127:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Integer count = messageCounters.getOrDefault("1127", 0);
                            if (count != null) {
                                messageCounters.put("1127", count + 1);
                            } else {
                                messageCounters.put("1127", 1);
                            }
                        }
                        outputInfo = formatMsmMessage(buff, MSG_1127, lineEnd);
                        break;

                    // Unrecognised types still produce a line that gives only the size, but the
                    // method returns false.
                    default:
                        outputInfo = String.format("RTCM%d(%3d B)", messageType, lineEnd);
                        this.listener.onRTCMDataReceived(outputInfo);
                        return false;
                }

                if (this.listener != null) {
                    this.listener.onRTCMDataReceived(outputInfo);
                }
            } else {
                // 无 listener 时只统计数据
                messageCounters.merge("RTCM", 1, Integer::sum);
            }

            return true;

        } catch (Exception e) {
            AppLogger.e(TAG, "Error processing RTCM data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Works on a copy of the packet. The label starts as the group/sub name from ALS and is
     * replaced by the native parser's text when that text is non-empty. For group 0x01 with sub
     * 0xC1, 0x07 or 0x02 it is replaced again by the Java decode of the payload, so the Java text
     * wins for those three. ACK/NAK packets also fire onAckReceived or onNakReceived, and every
     * packet ends with onALSDataReceived.
     */
    private void processALSMessage(byte[] buff, int offset, int length) {
        try {
            byte[] packet = Arrays.copyOfRange(buff, offset, offset + length);
            int groupId = ALS.getGroupId(packet, 0);
            int subId = ALS.getSubId(packet, 0);
            String alsMsgType = toDgsLabel(ALS.getMessageLabel(groupId, subId));

            try {
                ensureDgsNativeParser();
                // Native parse failures are only logged; the packet is still reported with the
                // Java label.
                DgsNativeParser.Summary summary = dgsNativeParser.parseFrame(packet);
                if (summary != null && !summary.messageText.isEmpty()) {
                    alsMsgType = summary.messageText;
                }
            } catch (Exception e) {
                AppLogger.e(TAG, "Error parsing DGS frame in native parser: " + e.getMessage());
            }

            if (!ALS.isAckMessage(packet, 0)) {
                if (groupId == 0x01) {
                    AppLogger.d(TAG, String.format("NAV Message received: Group=0x%02X Sub=0x%02X Len=%d",
                            groupId, subId, packet.length));
                }

                if (groupId == 0x01 && subId == 0xC1) {
                    int payloadLen = ALS.getMessageLength(packet, 0);
                    AppLogger.d(TAG, String.format("NAV-PVT packet detected! PayloadLen=%d, TotalPacketLen=%d", payloadLen, packet.length));

                    // The payload starts after six header bytes, and the packet must hold two more
                    // bytes after it, so a 92-byte payload needs a packet of at least 100 bytes.
                    if (payloadLen > 0 && packet.length >= payloadLen + 8) {
                        byte[] payload = new byte[payloadLen];
                        System.arraycopy(packet, 6, payload, 0, payloadLen);
                        NavPvtData navPvt = new NavPvtData(payload);
                        alsMsgType = navPvt.toString();
                        AppLogger.d(TAG, "NAV-PVT parsed result: " + alsMsgType);
                    } else {
                        AppLogger.w(TAG, "NAV-PVT parsing failed: invalid length");
                    }
                } else if (groupId == 0x01 && subId == 0x07) {
                    int payloadLen = ALS.getMessageLength(packet, 0);
                    if (payloadLen > 0 && packet.length >= payloadLen + 8) {
                        byte[] payload = new byte[payloadLen];
                        System.arraycopy(packet, 6, payload, 0, payloadLen);
                        alsMsgType = new NavPosLlaxData(payload).toString();
                    }
                } else if (groupId == 0x01 && subId == 0x02) {
                    int payloadLen = ALS.getMessageLength(packet, 0);
                    if (payloadLen > 0 && packet.length >= payloadLen + 8) {
                        byte[] payload = new byte[payloadLen];
                        System.arraycopy(packet, 6, payload, 0, payloadLen);
                        alsMsgType = new NavPosLlhData(payload).toString();
                    }
                }
            }

            // The ACK test is evaluated again here. ACK packets skip the payload decoding above
            // but still reach onALSDataReceived below.
            boolean isAckMessage = ALS.isAckMessage(packet, 0);

            if (isAckMessage) {
                int ackedGroupId = ALS.getAckedGroupId(packet, 0);
                int ackedSubId = ALS.getAckedSubId(packet, 0);

                if (ALS.isAckAck(packet, 0)) {
                    if (this.listener != null) {
                        this.listener.onAckReceived(ackedGroupId, ackedSubId);
                    }
                    messageCounters.merge("ACK", 1, Integer::sum);
                } else if (ALS.isAckNak(packet, 0)) {
                    if (this.listener != null) {
                        this.listener.onNakReceived(ackedGroupId, ackedSubId);
                    }
                    messageCounters.merge("NAK", 1, Integer::sum);
                }
            }

            if (this.listener != null) {
                this.listener.onALSDataReceived(alsMsgType, packet);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "Error processing DGS message: " + e.getMessage());
        }
    }

    /**
     * Renames ALS labels to DGS labels: "ALS-XYZ" becomes "DGS-XYZ"; "ALS", null and empty text
     * become "DGS"; any other text passes through unchanged.
     */
    private static String toDgsLabel(String alsLabel) {
        if (alsLabel == null || alsLabel.isEmpty()) {
            return "DGS";
        }
        if (alsLabel.startsWith("ALS-")) {
            return "DGS-" + alsLabel.substring(4);
        }
        if ("ALS".equals(alsLabel)) {
            return "DGS";
        }
        return alsLabel;
    }

    /**
     * Strips one trailing CRLF or LF, then removes every remaining CR, before calling
     * onNMEAReceived. Because processNMEASentence appends "\r\n" to a sentence that may already
     * end in CRLF, "...*5C\r\n\r\n" becomes "...*5C\n". Any line containing "GST" anywhere is
     * replaced by the output of generateGstData, which is an empty string unless the last GGA
     * quality was 4 or 5.
     */
    private void send_data_for_broadcast(String nmea) {
        if (this.listener != null) {
            // 输出时不包含换行符
            String cleanNmea = nmea;
            // 移除末尾的换行符（\r\n 或 \n）
            if (cleanNmea.endsWith("\r\n")) {
                cleanNmea = cleanNmea.substring(0, cleanNmea.length() - 2);
            } else if (cleanNmea.endsWith("\n")) {
                cleanNmea = cleanNmea.substring(0, cleanNmea.length() - 1);
            }
            // 进一步移除任何剩余的 \r 字符
            cleanNmea = cleanNmea.replace("\r", "");
            
            if (nmea.contains("GST")) {
                GstData gst = new GstData(cleanNmea);
                String gstData = gst.generateGstData();
                this.listener.onNMEAReceived(gstData);
            } else {
                this.listener.onNMEAReceived(cleanNmea);
            }
        }
    }

    /**
     * Each sentence is broadcast first and then dispatched. PHDANT and $PALYSBLS are handled
     * separately and return early; everything else goes through the switch on the three characters
     * after the talker. Exceptions from any parser, including the GstData constructor, silently
     * end processing of that sentence.
     */
    private void processNMEASentence(String nmeaSentence) {
        try {

            // Sentences of six characters or fewer are dropped without being broadcast.
            if (nmeaSentence.length() > 6) {
                // For "$GPGGA,..." messageType is "GGA" and port is "GPGGA,". port catches
                // six-letter proprietary names such as PHDANT.
                String messageType = nmeaSentence.substring(3, 6);
                String port = nmeaSentence.substring(1, 7);

                String broadcastNmea = nmeaSentence + "\r\n";
                send_data_for_broadcast(broadcastNmea);

                // PHDANT is broadcast but neither counted nor passed to a typed callback.
                if (port.equals("PHDANT")) {
                    parsePHDANT(nmeaSentence);
                    return;
                }

                // $PALYSBLS is matched on the whole first field, so talker variants of it fall
                // through to the switch.
                if (nmeaSentence.split(",")[0].equals("$PALYSBLS")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        messageCounters.put("PALYSBLS", messageCounters.getOrDefault("PALYSBLS", 0) + 1);
                    }
                    PalySblsData palysblsData = new PalySblsData(nmeaSentence);
                    if (this.listener != null) {
                        this.listener.onPALYSBLSReceived(palysblsData);
                    }
                    return;
                }

                // A non-GSV sentence ends an open GSV group: the listener gets onGSVReceived(null,
                // true), which closes the group even though its last part never arrived.
                if (gsvReceiving && !"GSV".equals(messageType)) {
                    if (this.listener != null) {
                        this.listener.onGSVReceived(null, true);
                    }
                    gsvReceiving = false;
                }

                switch (messageType) {
                    case "GGA":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageCounters.put("GGA", messageCounters.getOrDefault("GGA", 0) + 1);
                        }
                        GgaData ggaData = new GgaData(nmeaSentence);
                        if (this.listener != null) {
                            this.listener.onGGAReceived(ggaData);
                        }
                        // Each GGA overwrites hasGGA, so an invalid GGA cancels a valid one that
                        // is still waiting for its RMC.
                        this.hasGGA = ggaData.isValid();
                        if (this.hasGGA) {
                            AppLogger.d("pushLocation()", "pushLocation(), received GGA");
                        }
                        break;

                    case "RMC":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageCounters.put("RMC", messageCounters.getOrDefault("RMC", 0) + 1);
                        }
                        RmcData rmcData = new RmcData(nmeaSentence);
                        if (this.listener != null) {
                            this.listener.onRMCReceived(rmcData);
                        }
                        this.hasRMC = rmcData.isValid();
                        if (this.hasRMC) {
                            AppLogger.d("pushLocation()", "pushLocation(), received RMC");
                        }

                        // onStatusChanged fires on a valid RMC that follows a valid GGA. An RMC
                        // that came first does not complete the pair once the GGA arrives, because
                        // only this branch checks it. The flags are reset only when a listener
                        // exists.
                        if (this.hasGGA && this.hasRMC) {
                            if (this.listener != null) {
                                this.listener.onStatusChanged(rtkLoc);
                                this.hasGGA = false;
                                this.hasRMC = false;
                                AppLogger.d("pushLocation()", "pushLocation(), set hasGGA and hasRMC to false");
                            }
                        }
                        break;

                    case "GST":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageCounters.put("GST", messageCounters.getOrDefault("GST", 0) + 1);
                        }
                        GstData gstData = new GstData(nmeaSentence);
                        if (this.listener != null) {
                            this.listener.onGSTReceived(gstData);
                        }
                        break;

                case "GSV":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageCounters.put("GSV", messageCounters.getOrDefault("GSV", 0) + 1);
                        }
                        // If a first part arrives while a group is open, the old group is closed
                        // with onGSVReceived(null, true) before the new one starts. A single-part
                        // group (1 of 1) is both first and last, so it opens and closes in one
                        // call.
                        GsvData gsvData = new GsvData(nmeaSentence);
                        boolean isFirstGSV = gsvData.isFirstGSV();
                        boolean isLastGSV = gsvData.isLastGSV();
                        if (isFirstGSV) {
                            if (gsvReceiving) {
                                if (this.listener != null) {
                                    this.listener.onGSVReceived(null, true);
                                }
                            }
                            gsvReceiving = true;
                        }
                        if (this.listener != null) {
                            this.listener.onGSVReceived(gsvData, isLastGSV);
                        }
                        if (isLastGSV) {
                            gsvReceiving = false;
                        }
                        break;

                    case "GSA":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageCounters.put("GSA", messageCounters.getOrDefault("GSA", 0) + 1);
                        }
                        GsaData gsaData = new GsaData(nmeaSentence);
                        if (this.listener != null) {
                            this.listener.onGSAReceived(gsaData, false);
                        }
                        gsaReceiving = true;
                        break;

                    default:
                        // Other sentences are wrapped with alreadyBroadcastAsNmea set to true,
                        // since they already went out through onNMEAReceived. getError is always
                        // null for OtherData, so every such sentence is passed on.
                        OtherData otherData = new OtherData(nmeaSentence, true);
                        if (this.listener != null && otherData.getError() == null) {
                            this.listener.onOtherReceived(otherData);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Silent exception handling
        }
    }

    /**
     * Clears the counts without notifying the listener; the next updateStatistics call reports the
     * restarted totals.
     */
    public void resetCounters() {
        messageCounters.clear();
    }

    /**
     * Sends a HashMap copy so that later changes never show up in what the listener holds. It is
     * called once for each queued NMEA sentence or DGS packet, which means one map copy per frame.
     */
    private void updateStatistics() {
        if (this.listener != null) {
            this.listener.onStatisticsUpdate(new HashMap<>(messageCounters));
        }
    }

    /**
     * Table-driven CRC-24Q over all bytes except the last three, compared with the big-endian
     * 24-bit value stored in those three bytes.
     */
    private boolean validateRTCMChecksum(byte[] buff, int len) {
        if (len < 6) return false;

        long crc = 0;
        for (int i = 0; i < len - 3; i++) {
            crc = (crc << 8) & 0xFFFFFF ^ Constants.tbl_CRC24Q[((int)(crc >> 16) ^ (buff[i] & 0xFF))];
        }
        int calculated = ((buff[len - 3] & 0xFF) << 16) |
                ((buff[len - 2] & 0xFF) << 8) |
                (buff[len - 1] & 0xFF);
        return (int)crc == calculated;
    }

    private void parsePHDANT(String nmeaSentence) {
        try {
            String[] parts = nmeaSentence.split(",");
            if (parts.length >= 8) {
                String accR = parts[4];
                String accP = parts[5];
                String accY = parts[6];
                String check = parts[7];
            }
        } catch (Exception e) {
            // 静默处理
        }
    }

    private void parseGST(String nmeaSentence) {
        String[] parts = nmeaSentence.split(",");
        if (parts.length >= 8) {
            try {
                double latError = 0.0, lonError = 0.0;

                if (!parts[6].isEmpty()) latError = Double.parseDouble(parts[6]);
                if (!parts[7].isEmpty()) lonError = Double.parseDouble(parts[7]);

            } catch (NumberFormatException e) {
                // 静默处理
            }
        }
    }

    /**
     * Parses a GSA sentence of at least 18 comma-separated fields: mode, fix type, up to twelve
     * satellite ids, then PDOP, HDOP and VDOP, with VDOP cut at '*'. A successfully parsed
     * sentence also writes the three DOPs into the shared rtkLoc when one exists.
     */
    public static class GsaData implements NmeaData {
        private String originNmea;
        private String mode1;
        private int mode2;
        private double pdop;
        private double hdop;
        private double vdop;
        private List<String> satellites;
        private GNSSSystem system;

        private String error;
        boolean valid = false;

        public GsaData(String nmeaSentence) {
            this.system = GNSSSystem.UNKNOWN;
            this.satellites = new ArrayList<>();

            String[] parts = nmeaSentence.split(",");
            // With fewer than 18 fields, originNmea stays null and the system stays UNKNOWN.
            if (parts.length < 18) {
                error = "Invalid GSA data format";
                valid = false;
                return;
            }

            originNmea = nmeaSentence;
            try {
                mode1 = parts[1];
                // A non-numeric fix type throws into the catch block, leaving valid false.
                mode2 = Integer.parseInt(parts[2]);
                satellites = new ArrayList<>();

                // Fields 3..14 hold up to twelve ids and empty ones are skipped, so a sentence
                // listing five ids gives a list of five strings.
                for (int i = 3; i < 15; i++) {
                    String satId = parts[i];
                    if (!satId.isEmpty()) {
                        satellites.add(satId);
                    }
                }

                pdop = parts[15].isEmpty() ? 0.0 : Double.parseDouble(parts[15]);
                hdop = parts[16].isEmpty() ? 0.0 : Double.parseDouble(parts[16]);
                String vdopStr = parts[17];
                int vdopStar = vdopStr.indexOf('*');
                if (vdopStar >= 0) vdopStr = vdopStr.substring(0, vdopStar);
                vdop = vdopStr.isEmpty() ? 0.0 : Double.parseDouble(vdopStr);
                // Field 18, when present, carries a numeric system id. Without it the system is
                // taken from the talker, so "$GNGSA" with no such field gives UNKNOWN.
                if (parts.length > 18) {
                    system = parseSystemFromField(parts[18]);
                } else {
                    system = GNSSSystem.fromTalker(talkerFromSentence(nmeaSentence));
                }

                valid = true;
                // The DOPs land on the rtkLoc created by the most recent GGA; a later GGA starts a
                // new object without them.
                if (rtkLoc != null) {
                    rtkLoc.setHdop((float)hdop);
                    rtkLoc.setVdop((float)vdop);
                    rtkLoc.setPdop((float)pdop);
                }
            } catch (Exception e) {
                error = "GSA parsing error: " + e.getMessage();
                valid = false;
            }
        }

        public String getMode1() { return mode1; }
        public int getMode2() { return mode2; }
        public double getPdop() { return pdop; }
        public double getHdop() { return hdop; }
        public double getVdop() { return vdop; }
        public List<String> getSatellites() { return satellites; }
        public GNSSSystem getSystem() { return system; }
        public String getError() { return error; }

        public boolean isValid() {
            return valid;
        }

        @Override
        public String originNmea() {
            return originNmea;
        }

        /**
         * Maps ids 1..6 to GPS, GLONASS, Galileo, BeiDou, QZSS and IRNSS after removing any "*HH"
         * suffix. An empty, non-numeric or other id falls back to the talker. Example: "4*3A"
         * gives BEIDOU.
         */
        private GNSSSystem parseSystemFromField(String systemField) {
            if (systemField == null) {
                return GNSSSystem.fromTalker(talkerFromSentence(originNmea));
            }

            int starIndex = systemField.indexOf('*');
            String cleaned = (starIndex >= 0) ? systemField.substring(0, starIndex) : systemField;
            if (cleaned.isEmpty()) {
                return GNSSSystem.fromTalker(talkerFromSentence(originNmea));
            }

            try {
                int id = Integer.parseInt(cleaned);
                switch (id) {
                    case 1:
                        return GNSSSystem.GPS;
                    case 2:
                        return GNSSSystem.GLONASS;
                    case 3:
                        return GNSSSystem.GALILEO;
                    case 4:
                        return GNSSSystem.BEIDOU;
                    case 5:
                        return GNSSSystem.QZSS;
                    case 6:
                        return GNSSSystem.IRNSS;
                    default:
                        return GNSSSystem.fromTalker(talkerFromSentence(originNmea));
                }
            } catch (NumberFormatException e) {
                return GNSSSystem.fromTalker(talkerFromSentence(originNmea));
            }
        }

        /**
         * Returns the two characters after '$', or "GP" when the sentence is null, too short or
         * has no leading '$'.
         */
        private String talkerFromSentence(String nmeaSentence) {
            if (nmeaSentence != null && nmeaSentence.length() >= 3 && nmeaSentence.charAt(0) == '$') {
                return nmeaSentence.substring(1, 3);
            }
            return "GP";
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("GSA: ").append(mode1 != null ? mode1 : "?").append(", ");
            sb.append(mode2).append(", ");
            sb.append("PDOP=").append(String.format(Locale.US, "%.1f", pdop)).append(", ");
            sb.append("HDOP=").append(String.format(Locale.US, "%.1f", hdop)).append(", ");
            sb.append("VDOP=").append(String.format(Locale.US, "%.1f", vdop)).append(", ");
            sb.append("Satellites=[");
            if (satellites != null && !satellites.isEmpty()) {
                sb.append(String.join(",", satellites));
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Parses one GSV part. After the header fields, satellites come in groups of four tokens (id,
     * elevation, azimuth, SNR), optionally followed by one hex signal id. The parser first
     * estimates how many groups this part should carry from its index and the total in view, falls
     * back to as many whole groups as the tokens allow, and keeps only satellites that pass
     * isComplete.
     */
    public static class GsvData implements NmeaData {
        private boolean lastGSV = false;
        private boolean firstGSV = true;
        private List<SatelliteInfo> satellites;
        private GNSSSystem system;
        private String originNmea;

        private String error;
        boolean valid = false;

        public GsvData(String nmeaSentence) {
            this.satellites = new ArrayList<>();
            this.system = GNSSSystem.UNKNOWN;

            // The checksum is cut off before splitting, and split with -1 keeps empty trailing
            // fields, so a missing SNR stays as an empty token and the group count stays correct.
            int starIndex = nmeaSentence.indexOf('*');
            String body = starIndex > 0 ? nmeaSentence.substring(0, starIndex) : nmeaSentence;

            String[] parts = body.split(",", -1);
            if (parts.length < 4) {
                error = "Invalid GSV data format";
                valid = false;
                return;
            }

            originNmea = nmeaSentence;
            int gsvIndex = 0;
            // The talker is the two characters after '$' in the first field, so "$GLGSV" gives
            // GLONASS and "$GNGSV" gives UNKNOWN.
            String talker = parts[gsvIndex].length() >= 3 ? parts[gsvIndex].substring(1, 3) : parts[gsvIndex];
            system = GNSSSystem.fromTalker(talker);

            try {
                int totalMessages = Integer.parseInt(parts[gsvIndex + 1]);
                int messageNumber = Integer.parseInt(parts[gsvIndex + 2]);
                // lastGSV and firstGSV come only from the part numbers: part 3 of 3 is last, part
                // 1 of 3 is first, and 1 of 1 is both.
                lastGSV = (messageNumber == totalMessages);
                firstGSV = (messageNumber == 1);

                int totalSvsInView = 0;
                // An empty total-in-view is treated as unknown, which makes estimateSatelliteCount
                // count tokens instead.
                if(parts.length > gsvIndex + 3 && !parts[gsvIndex + 3].isEmpty()) {
                     totalSvsInView = Integer.parseInt(parts[gsvIndex + 3]);
                }

                List<String> tokens = new ArrayList<>();
                for (int i = gsvIndex + 4; i < parts.length; i++) {
                    String field = parts[i];
                    tokens.add(field != null ? field : "");
                }

                // Example: part 3 of a group with 11 satellites in view and 13 tokens expects 11 -
                // 2*4 = 3 satellites. One layout of three 4-token groups is tried, and the 13th
                // token is read as the signal id.
                int estimatedSatellites = estimateSatelliteCount(messageNumber, totalSvsInView, tokens.size());
                List<int[]> layouts = buildSatelliteLayouts(estimatedSatellites, tokens.size());

                List<SatelliteInfo> parsed = null;
                for (int[] layout : layouts) {
                    parsed = parseSatellitesWithLayout(tokens, layout);
                    if (parsed != null) {
                        break;
                    }
                }

                // Reached when no layout was built or the estimated layout was rejected. A part
                // with fewer than four tokens gets an empty layout, which yields an empty list, so
                // valid is true but isValid() is false.
                if (parsed == null) {
                    int[] fallbackLayout = buildFallbackLayout(tokens.size());
                    parsed = parseSatellitesWithLayout(tokens, fallbackLayout);
                }

                if (parsed != null) {
                    // Incomplete satellites, such as one with an empty id, are dropped here while
                    // the part still counts as parsed.
                    this.satellites.clear();
                    for (SatelliteInfo satellite : parsed) {
                        if (satellite != null && satellite.isComplete()) {
                            this.satellites.add(satellite);
                        }
                    }
                    valid = true;
                } else {
                    error = "GSV parsing error: unable to interpret satellite fields";
                    valid = false;
                }
            } catch (Exception e) {
                error = "GSV parsing error: " + e.getMessage();
                valid = false;
            }
        }

        /**
         * Assumes four satellites in each earlier part. When totalSvs is known it returns the
         * satellites left for this part, capped at four; otherwise it counts one per started group
         * of four tokens. The estimate is then lowered until the tokens hold that many full
         * groups. Example: part 2 with 6 satellites in view leaves 6 - 4 = 2, and with only 5
         * tokens that drops to 1.
         */
        private int estimateSatelliteCount(int msgNum, int totalSvs, int tokenCount) {
            int slotsRemaining = 0;
            if (totalSvs > 0) {
                int satellitesAfterPrevious = Math.max(0, totalSvs - Math.max(0, msgNum - 1) * 4);
                slotsRemaining = Math.min(4, satellitesAfterPrevious);
            }
            int estimate = slotsRemaining;
            if (estimate == 0 && tokenCount > 0) {
                estimate = Math.min(4, (tokenCount + 3) / 4);
            }
            while (estimate > 0 && tokenCount < estimate * 4) {
                estimate--;
            }
            return Math.max(0, estimate);
        }

        /**
         * Builds at most one layout, for the largest count not above the estimate whose groups fit
         * in the tokens; an estimate of zero gives an empty list.
         */
        private List<int[]> buildSatelliteLayouts(int estimated, int tokenCount) {
            List<int[]> layouts = new ArrayList<>();
            int maxSatellites = Math.max(0, estimated);
            for (int count = maxSatellites; count > 0; count--) {
                if (tokenCount >= count * 4) {
                    int[] layout = new int[count];
                    Arrays.fill(layout, 4);
                    layouts.add(layout);
                    break;
                }
            }
            return layouts;
        }

        /**
         * Uses as many whole 4-token groups as fit, capped at four, so 10 tokens give two groups.
         * Fewer than four tokens give an empty layout.
         */
        private int[] buildFallbackLayout(int tokenCount) {
            if (tokenCount < 4) {
                return new int[0];
            }
            int maxSatellites = Math.min(4, tokenCount / 4);
            if (maxSatellites == 0) {
                return new int[0];
            }
            int[] layout = new int[maxSatellites];
            Arrays.fill(layout, 4);
            return layout;
        }

        /**
         * Reads one satellite per 4-token group, then takes the next token, if any, as a hex
         * signal id (default 1) and stores each satellite's SNR under that signal. Returns null,
         * rejecting the layout, when a group size is not four, the tokens run out, an SNR is
         * outside 0..99 or a number fails to parse. An out-of-range elevation or azimuth only
         * leaves that value unset.
         */
        private List<SatelliteInfo> parseSatellitesWithLayout(List<String> tokens, int[] layout) {
            if (layout == null || layout.length == 0) {
                return new ArrayList<>();
            }

            List<SatelliteInfo> parsed = new ArrayList<>();
            // SNRs are held back until the whole part is read, because the signal id that applies
            // to all of them comes after the last group.
            int[] trailingSnr = new int[layout.length];
            int pointer = 0;

            try {
                for (int i = 0; i < layout.length; i++) {
                    int chunkSize = layout[i];
                    if (chunkSize != 4) {
                        return null;
                    }
                    if (pointer + chunkSize > tokens.size()) {
                        return null;
                    }

                    String idStr = tokens.get(pointer++);
                    String elevStr = tokens.get(pointer++);
                    String azimStr = tokens.get(pointer++);
                    String snrStr = tokens.get(pointer++);

                    SatelliteInfo satellite = new SatelliteInfo();
                    satellite.setSystem(system);

                    // Non-positive ids are left at 0, which later fails isComplete. QZSS ids are
                    // shortened here through normalizeQzssId.
                    int satelliteId = parseIntegerSafe(idStr, -1);
                    if (satelliteId > 0) {
                        satellite.setSatelliteId(satelliteId);
                        satellite.normalizeSatelliteId();
                    }

                    // An elevation in -90..90 is accepted, but setElevation clamps negatives to 0.
                    // An azimuth of 360 is accepted and stored as 0.
                    Integer elevation = parseBoundedInteger(elevStr, -90, 90);
                    if (elevation != null) {
                        satellite.setElevation(elevation);
                    }

                    Integer azimuth = parseBoundedInteger(azimStr, 0, 360);
                    if (azimuth != null) {
                        satellite.setAzimuth(azimuth);
                    }

                    // An empty SNR field counts as 0 and is still stored, so the satellite keeps a
                    // populated slot with an SNR of 0.
                    int snr = 0;
                    if (snrStr != null && !snrStr.isEmpty()) {
                        snr = parseIntegerSafe(snrStr, -1);
                        if (snr < 0 || snr > 99) {
                            return null;
                        }
                    }
                    trailingSnr[i] = snr;
                    parsed.add(satellite);
                }

                int signalId = 1;
                if (pointer < tokens.size()) {
                    String signalStr = tokens.get(pointer++);
                    if (signalStr != null && !signalStr.isEmpty()) {
                        // The signal id is hexadecimal, so "A" gives 10. A non-hex token throws
                        // and rejects the whole layout.
                        int parsedSignal = parseSignalIdHex(signalStr, -1);
                        if (parsedSignal > 0) {
                            signalId = parsedSignal;
                        }
                    }
                }

                for (int i = 0; i < parsed.size(); i++) {
                    parsed.get(i).addSnr(signalId, trailingSnr[i]);
                }
            } catch (NumberFormatException e) {
                return null;
            }

            return parsed;
        }

        /**
         * Returns null for empty or out-of-range input. A non-numeric token throws
         * NumberFormatException, which the caller treats as a rejected layout.
         */
        private Integer parseBoundedInteger(String token, int min, int max) {
            if (token == null || token.isEmpty()) {
                return null;
            }
            int value = Integer.parseInt(token);
            return (value >= min && value <= max) ? value : null;
        }

        /**
         * Only empty input gets the default value; non-numeric text still throws.
         */
        private int parseIntegerSafe(String token, int defaultValue) {
            if (token == null || token.isEmpty()) {
                return defaultValue;
            }
            return Integer.parseInt(token);
        }

        private int parseSignalIdHex(String token, int defaultValue) {
            if (token == null || token.isEmpty()) {
                return defaultValue;
            }
            return Integer.parseInt(token, 16);
        }

        /**
         * Returns a new list on each call, but the SatelliteInfo objects inside it are the same
         * instances.
         */
        public List<SatelliteInfo> getSatellites() { return satellites != null ? new ArrayList<>(satellites) : new ArrayList<>(); }
        public boolean isLastGSV() { return lastGSV; }
        public boolean isFirstGSV() { return firstGSV; }
        public GNSSSystem getSystem() { return system; }
        public String getError() { return error; }
        public String originNmea() { return originNmea; }

        /**
         * A part that parsed but kept no complete satellites reports false.
         */
        public boolean isValid() {
            return valid && satellites != null && !satellites.isEmpty();
        }

        public String toString() {
            try {
                StringBuilder sb = new StringBuilder();
                if (satellites != null) {
                    for (SatelliteInfo sat : satellites) {
                        if (sat != null) {
                            try {
                                sb.append(sat.toString()).append("\n");
                            } catch (Exception e) {
                                AppLogger.w(TAG, "GsvData toString error: " + e.getMessage());
                            }
                        }
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                AppLogger.w(TAG, "GsvData toString error: " + e.getMessage());
                return "GSV: <error>";
            }
        }

        /**
         * One satellite's position plus up to five SNR slots, indexed by AlsSignalTable.freqIndex.
         * slotPopulated distinguishes a stored zero from an empty slot, and slot 0 is what getSnr
         * and getSignalId report.
         */
        public static class SatelliteInfo {
            private static final int FREQ_SLOTS = 5;
            private int satelliteId;
            private GNSSSystem system;
            private int azimuth;
            private int elevation;
            private final int[] snrValues = new int[FREQ_SLOTS];
            private final int[] signalIds = new int[FREQ_SLOTS];
            private final boolean[] slotPopulated = new boolean[FREQ_SLOTS];
            private boolean usedInFix = true;
            /**
             * Stamped when the object is built. isStale compares against it, and only
             * setLastUpdateTime moves it forward.
             */
            private long lastUpdateTime = System.currentTimeMillis();
            private boolean updated;

            public int getSatelliteId() { return satelliteId; }
            public void setSatelliteId(int satelliteId) { this.satelliteId = satelliteId; }

            /**
             * Must run after setSystem and setSatelliteId. Only QZSS entries change, through
             * normalizeQzssId.
             */
            public void normalizeSatelliteId() {
                if (system == null) {
                    return;
                }
                if (system == GNSSSystem.QZSS || system == GNSSSystem.QZSS1) {
                    satelliteId = GNSSData.normalizeQzssId(satelliteId);
                }
            }
            public GNSSSystem getSystem() { return system; }
            public void setSystem(GNSSSystem system) { this.system = system; }
            public int getElevation() { return elevation; }
            public long getLastUpdateTime() { return lastUpdateTime; }
            public boolean isUsedInFix() { return usedInFix; }
            public void setUsedInFix(boolean usedInFix) { this.usedInFix = usedInFix; }
            /**
             * Slot 0 reports values only when it is populated; an empty slot reads as signal 0 and
             * SNR 0.
             */
            public int getSignalId() { return slotPopulated[0] ? signalIds[0] : 0; }
            public boolean hasPrimarySignal() { return slotPopulated[0]; }

            public boolean hasAnySignal() { return getSnrCount() > 0; }
            public void setUpdated(boolean updated) { this.updated = updated; }
            public boolean isUpdated() { return updated; }
            public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }

            /**
             * Clamps into 0..90, so -5 is stored as 0 and 95 as 90.
             */
            public void setElevation(int elevation) {
                this.elevation = Math.min(Math.max(elevation, 0), 90);
            }

            /**
             * Wraps into 0..359: 360 becomes 0, and -30 becomes (-30 + 360) % 360 = 330.
             */
            public void setAzimuth(int azimuth) {
                int normalized = azimuth % 360;
                this.azimuth = (normalized + 360) % 360;
            }

            /**
             * Negative inputs become 0, and the slot is chosen from the system and signal id; ids
             * that map outside 0..4 are ignored. In an occupied slot, a different signal replaces
             * the old one only if its priority value is not larger and, at equal priority, its SNR
             * is not lower. The same signal id always overwrites.
             */
            public void addSnr(int signalId, int snr) {
                int safeSnr = Math.max(snr, 0);
                int safeSignalId = Math.max(signalId, 0);
                int idx = AlsSignalTable.freqIndex(system, safeSignalId);
                if (idx >= 0 && idx < FREQ_SLOTS) {
                    if (slotPopulated[idx]) {
                        int existingSignal = signalIds[idx];
                        if (existingSignal != safeSignalId) {
                            int existingPriority = AlsSignalTable.priority(system, existingSignal);
                            int candidatePriority = AlsSignalTable.priority(system, safeSignalId);
                            if (candidatePriority > existingPriority) {
                                return;
                            }
                            if (candidatePriority == existingPriority && snrValues[idx] > safeSnr) {
                                return;
                            }
                        }
                    }
                    signalIds[idx] = safeSignalId;
                    snrValues[idx] = safeSnr;
                    slotPopulated[idx] = true;
                }
            }

            /**
             * Writes slot 0 directly with signal id 0, bypassing the slot and priority rules of
             * addSnr.
             */
            public void setPrimarySnr(int snrValue) {
                signalIds[0] = 0;
                snrValues[0] = Math.max(snrValue, 0);
                slotPopulated[0] = true;
            }

            public int getAzimuth() { return azimuth; }
            public int getSnr() { return slotPopulated[0] ? snrValues[0] : 0; }

            /**
             * Maximum over the populated slots, or 0 when no slot is populated.
             */
            public int getBestSnr() {
                int best = 0;
                for (int i = 0; i < FREQ_SLOTS; i++) {
                    if (slotPopulated[i]) {
                        best = Math.max(best, snrValues[i]);
                    }
                }
                return best;
            }

            public int getSnrCount() {
                int count = 0;
                for (boolean populated : slotPopulated) {
                    if (populated) {
                        count++;
                    }
                }
                return count;
            }

            public int getSnrAt(int index) {
                if (index < 0 || index >= FREQ_SLOTS || !slotPopulated[index]) {
                    return 0;
                }
                return snrValues[index];
            }

            public int getSignalIdAt(int index) {
                if (index < 0 || index >= FREQ_SLOTS || !slotPopulated[index]) {
                    return 0;
                }
                return signalIds[index];
            }

            /**
             * Entries come in slot order and only for populated slots, so a satellite seen in
             * slots 0 and 2 yields two entries.
             */
            public List<SnrEntry> getSnrEntries() {
                List<SnrEntry> entries = new ArrayList<>();
                for (int i = 0; i < FREQ_SLOTS; i++) {
                    if (slotPopulated[i]) {
                        entries.add(new SnrEntry(signalIds[i], snrValues[i]));
                    }
                }
                return entries;
            }

            public static final class SnrEntry {
                private final int signalId;
                private final int snr;

                SnrEntry(int signalId, int snr) {
                    this.signalId = signalId;
                    this.snr = snr;
                }

                public int getSignalId() {
                    return signalId;
                }

                public int getSnr() {
                    return snr;
                }
            }

            /**
             * Requires a known system, an id in 1..maxSvid, and elevation and azimuth in their
             * normal ranges. The setters already clamp those two, so the id check does most of the
             * filtering: a GPS id of 40 fails against maxSvid 32. The lower bound is 1 rather than
             * minSvid, so a GLONASS id of 5 passes.
             */
            public boolean isComplete() {
                return system != null &&
                        satelliteId > 0 &&
                        satelliteId <= system.getMaxSvid() &&
                        elevation >= 0 && elevation <= 90 &&
                        azimuth >= 0 && azimuth < 360;
            }

            /**
             * Builds keys such as "G05" or "R01" from the system letter and the display id, so a
             * GLONASS id of 65 and one of 1 share the key R01.
             */
            public String getKey() {
                return String.format(Locale.US, "%s%02d", system.getSysId(), getDisplaySatelliteId());
            }

            /**
             * True once more than five seconds have passed since lastUpdateTime.
             */
            public boolean isStale() {
                long currentTime = System.currentTimeMillis();
                return currentTime - lastUpdateTime > 5000;
            }

            public String toString() {
                StringBuilder signalDump = new StringBuilder();
                for (int i = 0; i < FREQ_SLOTS; i++) {
                    if (!slotPopulated[i]) continue;
                    if (signalDump.length() > 0) {
                        signalDump.append("/");
                    }
                    signalDump.append(signalIds[i]).append(":").append(snrValues[i]);
                }
                return String.format(Locale.US, "%s%02d Az=%d° El=%d° SNR=[%s]",
                        system.getSysId(),
                        getDisplaySatelliteId(),
                        azimuth,
                        elevation,
                        signalDump.toString());
            }

            /**
             * Shifts the ids of systems whose range starts above 1 so that they start at 1:
             * GLONASS 70 shows as 6 and SBAS 40 as 1. QZSS ids, already shortened by
             * normalizeSatelliteId, and ids below the range start are shown unchanged.
             */
            private int getDisplaySatelliteId() {
                if (system == null) {
                    return satelliteId;
                }
                if (system == GNSSSystem.QZSS || system == GNSSSystem.QZSS1) {
                    return satelliteId;
                }
                int minSvid = system.getMinSvid();
                return (minSvid > 1 && satelliteId >= minSvid)
                        ? (satelliteId - minSvid + 1)
                        : satelliteId;
            }
        }
    }

    /**
     * Parses an RMC sentence into time, status, position in signed decimal degrees, speed, course
     * and an epoch timestamp. It also copies speed, converted with KNOTS_TO_METERS_PER_SECOND, and
     * course into the shared rtkLoc.
     */
    public static class RmcData implements NmeaData {
        private String utcTime;
        private char status;
        private double latitude;
        private double longitude;
        private double speed;
        private double course;
        private String utcDate;
        private long lastUpdateTime;

        private String originNmea = "";
        private String error;
        boolean valid = false;
        private char gps_quality;
        private char nav_status;

        public RmcData(String nmeaSentence) {
            String[] parts = nmeaSentence.split(",");
            if (parts.length < 10) {
                error = "Invalid RMC data format";
                valid = false;
                return;
            }

            originNmea = nmeaSentence;
            try {
                AppLogger.d(TAG, "RMC parsing: " + nmeaSentence);
                utcTime = parts[1];
                // An empty status counts as 'V', and any status other than 'V' makes the record
                // valid.
                status = parts[2].isEmpty() ? 'V' : parts[2].charAt(0);
                
                String latStr = parts[3];
                String latDir = parts[4];
                String lonStr = parts[5];
                String lonDir = parts[6];
                speed = parts[7].isEmpty() ? 0.0 : Double.parseDouble(parts[7]);
                course = parts[8].isEmpty() ? 0.0 : Double.parseDouble(parts[8]);

                latitude = parseDMS(latStr, latDir);
                longitude = parseDMS(lonStr, lonDir);
                valid = status != 'V';

                // Reads field 12 unconditionally. A sentence with fewer than 13 fields throws
                // here, the catch block clears valid, and the timestamp and rtkLoc updates below
                // do not run.
                gps_quality = parts[12].charAt(0);

                if (parts.length > 13) {
                    // A mode field that begins with '*' is empty apart from the checksum and
                    // becomes 'N'. An empty field 13 throws, because charAt(0) on "" throws, and
                    // lands in the catch block.
                    if (parts[13].charAt(0) == '*') nav_status = 'N';
                    else nav_status = parts[13].charAt(0);
                }

                if(!(parts[1].isEmpty())){
                    lastUpdateTime = parseNMEATime(utcTime, parts[9]);
                }else{
                    lastUpdateTime = 0;
                }

                // Runs only for a sentence that reached this point without an exception, and
                // writes onto the rtkLoc from the most recent GGA.
                if (GNSSData.rtkLoc != null) {
                    GNSSData.rtkLoc.setSpeed((float) (speed * SerialService.KNOTS_TO_METERS_PER_SECOND));
                    GNSSData.rtkLoc.setBearing((float)course);
                }
            } catch (Exception e) {
                error = "RMC parsing error: " + e.getMessage();
                valid = false;
            }
        }

        /**
         * Builds a UTC epoch time from hhmmss[.sss] and a ddmmyy date, taking the year as 2000
         * plus the two digits. Fractions are cut to three digits and scaled up: "123519.5" gives
         * 500 ms and "123519.05" gives 50 ms. Without a six-character date, today's UTC date is
         * used. Out-of-range values or unparsable text give 0.
         */
        private long parseNMEATime(String utcTime, String utcDate) {
            if (utcTime == null || utcTime.isEmpty() || utcTime.length() < 6) {
                return 0;
            }
            
            try {
                // 确保有HHMMSS.ss格式
                int hour = Integer.parseInt(utcTime.substring(0, 2));
                int minute = Integer.parseInt(utcTime.substring(2, 4));
                int second = Integer.parseInt(utcTime.substring(4, 6));

                // 毫秒处理
                int millisecond = 0;
                if (utcTime.length() > 6 && utcTime.contains(".")) {
                    String msStr = utcTime.substring(utcTime.indexOf(".") + 1);
                    if (msStr.length() > 3) {
                        msStr = msStr.substring(0, 3);
                    }
                    millisecond = Integer.parseInt(msStr);
                    while (msStr.length() < 3) {
                        msStr += "0";
                        millisecond = millisecond * 10;
                    }
                }

                // Checked after the fraction is parsed, so a time such as "256000" returns 0
                // before any calendar work.
                if (hour >= 24 || minute >= 60 || second >= 60) {
                    AppLogger.w(TAG, "Invalid time values: " + utcTime);
                    return 0;
                }

                // 日期处理
                if (utcDate != null && !utcDate.isEmpty() && utcDate.length() == 6) {
                    int day = Integer.parseInt(utcDate.substring(0, 2));
                    int month = Integer.parseInt(utcDate.substring(2, 4)) - 1; // Calendar months are 0-11
                    int year = Integer.parseInt(utcDate.substring(4, 6)) + 2000; // Assuming 21st century

                    // The day is checked only against 1..31, so a day that does not exist in that
                    // month goes to Calendar, which is lenient by default and rolls it into the
                    // next month.
                    if (month < 0 || month > 11 || day < 1 || day > 31) {
                        AppLogger.w(TAG, "Invalid date values: " + utcDate);
                        return 0;
                    }

                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, second);
                    cal.set(Calendar.MILLISECOND, millisecond);

                    return cal.getTimeInMillis();
                }
                
                // 没有日期信息，使用当前日期
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // The date fields keep today's UTC date from getInstance, so a time just before
                // midnight that is read just after midnight lands almost a day ahead.
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
                cal.set(Calendar.MILLISECOND, millisecond);
                
                return cal.getTimeInMillis();
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                AppLogger.e(TAG, "Error parsing NMEA time: " + e.getMessage());
                return 0;
            }
        }

        /**
         * Converts ddmm.mmmm or dddmm.mmmm to decimal degrees: "4807.038" with N gives 48 +
         * 7.038/60 = 48.1173, and S or W negates the result. Empty or unparsable input gives 0.0,
         * and no range checks are applied.
         */
        private double parseDMS(String coordinate, String direction) {
            if (coordinate == null || coordinate.isEmpty() || direction == null || direction.isEmpty()) {
                return 0.0;
            }
            try {
                double value = Double.parseDouble(coordinate);
                int degrees = (int)(value / 100);
                double minutes = value - degrees * 100;

                double decimal = degrees + minutes / 60;
                if (direction.equalsIgnoreCase("S") || direction.equalsIgnoreCase("W")) {
                    decimal = -decimal;
                }
                return decimal;
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }


        public String getUtcTime() { return utcTime; }
        public char getStatus() { return status; }
        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public double getSpeed() { return speed; }
        /**
         * Builds a new Location from the parsed values without touching rtkLoc. Speed is converted
         * with the same factor that is used for rtkLoc.
         */
        public Location getLocation(){
            Location location = new Location("MockLocation");
            location.setTime(lastUpdateTime);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setSpeed((float) (speed * SerialService.KNOTS_TO_METERS_PER_SECOND));
            location.setBearing((float)course);


            return location;
        }
        public double getCourse() { return course; }

        public long getLastUpdateTime() { return lastUpdateTime; }

        /**
         * Formats lastUpdateTime as yy-MM-dd HH:mm:ss.SSS using the device's default time zone,
         * unlike the UTC calendar used to build it. A value of 0 is shown as "--".
         */
        public String getUtcTimeDate() {
            if (lastUpdateTime == 0) {
                return "--";
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastUpdateTime);
            return String.format(Locale.US, "%02d-%02d-%02d %02d:%02d:%02d.%03d",
            (cal.get(Calendar.YEAR) % 100),
            (cal.get(Calendar.MONTH) + 1),
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND),
            cal.get(Calendar.MILLISECOND));
        }
        public String getError() { return error; }

        public boolean isValid(){
            return valid;
        }

        public String originNmea(){
            return originNmea;
        }

        public String toString(){
            return "RMC: " + utcTime + ", " + status + ", " + latitude + ", " + longitude + ", " + speed + ", " + course;
        }
    }

    /**
     * RTK定位信息类，在 extras 中附带 RTK 质量指标
     */
    public static class RTKLocation extends Location {
        // RTK特有的质量指标字段
        private int rtk_quality;             // RTK质量状态
        private float latitudeError;         // 纬度误差 (米)
        private float longitudeError;        // 经度误差 (米)
        private float altitudeError;         // 高度误差 (米)
        private float horizontalError;       // 水平误差 (米)
        private float age;                   // 差分校正龄期
        private float hdop;                  // 水平精度因子
        private float vdop;                  // 垂直精度因子
        private float pdop;                  // 位置精度因子
        private float gdop;                  // 几何精度因子
        private int numSatellites;           // 卫星数量
        private long lastUpdateTime;
        
        private float accuracy;              // 精度估计（水平）
        private Bundle extras;               // 自定义额外信息

        /**
         * Each RTK metric is kept twice: in a field, and under a fixed key in a private Bundle
         * that is installed as this Location's extras. getExtras is overridden to return that
         * Bundle. This constructor uses the GPS provider name.
         */
        public RTKLocation() {
            super(LocationManager.GPS_PROVIDER);
            init();
        }
        
        public RTKLocation(String provider) {
            super(provider);
            init();
        }
        
        private void init() {
            // 初始化默认值
            rtk_quality = 0;
            accuracy = 0.0f;
            latitudeError = 0.0f;
            longitudeError = 0.0f;
            altitudeError = 0.0f;
            horizontalError = 0.0f;
            age = 0.0f;
            hdop = 0.0f;
            vdop = 0.0f;
            pdop = 0.0f;
            gdop = 0.0f;
            numSatellites = 0;
            
            // 创建extras包
            extras = new Bundle();
            setExtras(extras);
        }
        
        // RTK质量指标设置方法 - 存储在extras中
        public void setRtkQuality(int quality) {
            this.rtk_quality = quality;
            // Each setter updates both the field and the Bundle key, which keeps toString, which
            // reads the Bundle, consistent with the getters.
            extras.putInt("rtk_quality", quality);
        }
        
        public int getRtkQuality() {
            return rtk_quality;
        }
        
        /**
         * Writes the same "horizontal_error" key as setHorizontalError, so whichever setter ran
         * last wins.
         */
        public void setAccuracy(float accuracy) {
            this.accuracy = accuracy;
            super.setAccuracy(accuracy);
            extras.putFloat("horizontal_error", accuracy);
        }
        
        public void setLatitudeError(float error) {
            this.latitudeError = error;
            extras.putFloat("latitude_error", error);
        }
        
        public void setLongitudeError(float error) {
            this.longitudeError = error;
            extras.putFloat("longitude_error", error);
        }
        
        /**
         * Vertical accuracy on Location needs API level 26, so on older devices only the field and
         * the Bundle entry are set.
         */
        public void setAltitudeError(float error) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                super.setVerticalAccuracyMeters(error);
            }
            this.altitudeError = error;
            extras.putFloat("altitude_error", error);
        }
        
        public void setHorizontalError(float error) {
            super.setAccuracy(error);
            this.horizontalError = error;
            extras.putFloat("horizontal_error", error);
        }
        
        public void setAge(float age) {
            this.age = age;
            extras.putFloat("age", age);
        }
        
        public void setHdop(float hdop) {
            this.hdop = hdop;
            extras.putFloat("hdop", hdop);
        }
        
        public void setVdop(float vdop) {
            this.vdop = vdop;
            extras.putFloat("vdop", vdop);
        }
        
        public void setPdop(float pdop) {
            this.pdop = pdop;
            extras.putFloat("pdop", pdop);
        }
        
        public void setGdop(float gdop) {
            this.gdop = gdop;
            extras.putFloat("gdop", gdop);
        }
        
        public void setNumSatellites(int numSatellites) {
            this.numSatellites = numSatellites;
            extras.putInt("satellites", numSatellites);
        }
        
        public int getNumSatellites() {
            return numSatellites;
        }
        
        /**
         * Overrides Location.setSpeed so that speed is also stored in the Bundle; RmcData calls it
         * with metres per second.
         */
        public void setSpeed(float speed) {
            super.setSpeed(speed);
            extras.putFloat("speed", speed);
        }
        
        /**
         * Course is stored as the Location bearing and also under "course" in the Bundle.
         */
        public void setCourse(float course) {
            super.setBearing(course);
            extras.putFloat("course", course);
        }
        /**
         * Derives the accuracy reported through Location from the stored inputs. For quality 4 or
         * 5 it combines the latitude and longitude errors, so 0.03 and 0.04 give 0.05. For quality
         * 1 or 2 it is twice HDOP, so 0.9 gives 1.8. Otherwise it is 0. The Bundle's
         * "horizontal_error" entry is not updated here.
         */
        public void cal_HorizontalError(){
            float horizontalError = 0.0f;
            switch (rtk_quality) {
                case 4:
                case 5:
                    // RTK固定/浮点模式，精度取纬度与经度误差的合成
                    horizontalError = (float)Math.sqrt(latitudeError * latitudeError + longitudeError * longitudeError);
                    break;
                case 1:
                case 2:
                    // 单点/差分模式，精度取 HDOP 的 2 倍
                    horizontalError = hdop * 2;
                    break;
                default:
                    horizontalError = 0.0f;
                    break;
            }
            super.setAccuracy(horizontalError);
        }
        /**
         * Quality 4 or 5 uses altitudeError directly, and any other quality uses twice VDOP, so
         * 1.1 gives 2.2. It is applied only on API level 26 and above.
         */
        public void cal_VerticalError(){
            float verticalError = 0.0f;
            if (rtk_quality == 4 || rtk_quality == 5) {
                verticalError = altitudeError;
            } else {
                verticalError = vdop * 2;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                super.setVerticalAccuracyMeters(verticalError);
            }
        }
        /**
         * Returns the live Bundle, so a caller that changes it also changes the metrics that
         * toString prints.
         */
        public Bundle getExtras() {
            return extras;
        }
        
        /**
         * Reads the metrics back from the Bundle rather than the fields, and prints getTime() in
         * seconds.
         */
        public String toString() {
            return String.format(Locale.US,
                "UTC: %.3f, Latitude: %.8f, Longitude: %.8f, Altitude: %.3fm, Speed: %.3f, Course: %.3f\n" +
                "RTK Quality: %d, Accuracy: %.3f, Latitude Error: %.3f, Longitude Error: %.3f, Altitude Error: %.3f\n" +
                "Age: %.3f, HDOP: %.3f, VDOP: %.3f, PDOP: %.3f, GDOP: %.3f, Num Satellites: %d",
                this.getTime()/1000.0, this.getLatitude(), this.getLongitude(), this.getAltitude(), this.getSpeed(), this.getBearing(),
                this.extras.getInt("rtk_quality"), this.extras.getFloat("horizontal_error"), this.extras.getFloat("latitude_error"), this.extras.getFloat("longitude_error"), this.extras.getFloat("altitude_error"),
                this.extras.getFloat("age"), this.extras.getFloat("hdop"), this.extras.getFloat("vdop"), this.extras.getFloat("pdop"), this.extras.getFloat("gdop"), this.extras.getInt("satellites"));
        }
    }

    /**
     * Parses a checksummed GGA sentence with at least 15 fields into position, quality, satellite
     * count, HDOP, altitude and correction age, each clamped or zeroed when malformed. Every
     * sentence that passes the format and checksum checks replaces the shared rtkLoc with a new
     * object and sets nmea_gps_quality. A valid sentence also fills that object's time, position
     * and quality fields.
     */
    public static class GgaData implements NmeaData {

        private static final String TAG = "GgaData";
        private static final double MAX_HDOP = 999.9;
        private static final double MAX_ALTITUDE = 10000.0;
        private static final double MIN_ALTITUDE = -1000.0;
        private static final float MAX_AGE = 999.9f;

        private double latitude = 0.0;
        private double longitude = 0.0;
        private int quality = 0;              // 映射到RTK质量状态
        private int numSatellites = 0;       // 映射到卫星数量
        private double hdop = 0.0;           // 映射到水平精度
        private double altitude = 0.0;       // 映射到高度
        private double geoidSeparation = 0.0; // 海平面高度分离
        private long lastUpdateTime = 0;     // 更新时间戳
        private float age = 0.0f;            // 映射到差分龄期
        private String utcDateTime = "";

        private String error;
        private String originNmea;
        boolean valid = false;

        /**
         * Indexed by the GGA quality number 0..8; parseQuality resets numbers outside that range
         * to 0.
         */
        private final String[] qualityNames = {
                "Invalid", "Single", "DGPS", "PPP", 
                "RTK Fixed", "Float RTK", "Estimated", 
                "Manual Input", "Simulated"
        };

        public GgaData(String nmea) {
            if (nmea == null || nmea.isEmpty()) {
                error = "Empty GGA string";
                return;
            }

            if (!nmea.startsWith("$")) {
                error = "Invalid GGA format: missing $ prefix";
                return;
            }

            if (!checkChecksum(nmea)) {
                error = "GGA checksum error";
                return;
            }

            String[] parts = nmea.split(",");
            // The last field carries "*HH", so it is never empty, and split keeps all 15 fields
            // even when the age and station id are blank.
            if (parts.length < 15) { // 严格验证字段数量
                error = String.format(Locale.US, "GGA data format error: expected %d fields, got %d", 15, parts.length);
                return;
            }

            originNmea = nmea;
            // A new RTKLocation is made before parsing, so values written by earlier GSA, RMC or
            // GST sentences are dropped, and even an invalid GGA leaves a new empty object in
            // rtkLoc.
            GNSSData.rtkLoc = new GNSSData.RTKLocation();

            try {
                // UTC时间解析
                lastUpdateTime = parseUtcTime(parts[1]);

                // 纬度解析
                String lat = parts[2];
                String latDir = parts[3];
                
                // 经度解析
                String lon = parts[4];
                String lonDir = parts[5];
                
                // The position stays 0,0 unless all four fields are non-blank.
                parsePosition(lat, latDir, lon, lonDir);
                
                // 质量解析
                parseQuality(parts[6]);
                
                // 卫星数量解析
                parseSatellites(parts[7]);
                
                // HDOP解析
                parseHdop(parts[8]);
                
                // 海拔解析
                parseAltitude(parts[9], parts[10], parts[11], parts[12]);

                // 龄期解析
                parseAge(parts[13]);

                // 数据有效性最终验证
                valid = quality > 0 && numSatellites > 0;
                // valid was set just above from quality and satellite count alone. The quality is
                // stored even for an invalid sentence, so a quality of 0 turns off the GST rewrite
                // in generateGstData.
                GNSSData.nmea_gps_quality = quality;
                
                if (valid) {
                    // 配置GNSSData.rtkLoc，根据RTK的精度进行配置
                    GNSSData.rtkLoc.setTime(lastUpdateTime);
                    GNSSData.rtkLoc.setLatitude(latitude);
                    GNSSData.rtkLoc.setLongitude(longitude);
                    GNSSData.rtkLoc.setAltitude(altitude);
                    GNSSData.rtkLoc.setRtkQuality(quality);
                    GNSSData.rtkLoc.setAge(age);
                    GNSSData.rtkLoc.setNumSatellites(numSatellites);
                    GNSSData.rtkLoc.setHdop((float)hdop);
                }

            } catch (Exception e) {
                error = "GGA parsing error: " + e.getMessage();
                valid = false;
            }
        }

        // 字段有效性验证
        private boolean isValidField(String field) {
            return field != null && !field.trim().isEmpty();
        }

        // 位置信息解析
        private void parsePosition(String lat, String latDir, String lon, String lonDir) {
            if (isValidField(lat) && isValidField(latDir) && 
                isValidField(lon) && isValidField(lonDir)) {
                latitude = parseDMS(lat, latDir, false);
                longitude = parseDMS(lon, lonDir, true);
                if (latitude == 0 && longitude == 0) {
                    valid = false;
                }
            }
        }

        // 质量信息解析
        private void parseQuality(String qualityStr) {
            if (isValidField(qualityStr)) {
                try {
                    quality = Integer.parseInt(qualityStr);
                    // 验证质量值范围
                    if (quality < 0 || quality >= this.qualityNames.length) {
                        quality = 0;
                    }
                } catch (NumberFormatException e) {
                    quality = 0;
                }
            }
        }

        // 卫星数量解析
        private void parseSatellites(String satellitesStr) {
            if (isValidField(satellitesStr)) {
                try {
                    numSatellites = Integer.parseInt(satellitesStr);
                    // 合理性验证
                    numSatellites = Math.max(0, Math.min(numSatellites, 99));
                } catch (NumberFormatException e) {
                    numSatellites = 0;
                }
            }
        }

        // HDOP解析
        private void parseHdop(String hdopStr) {
            if (isValidField(hdopStr)) {
                try {
                    hdop = Double.parseDouble(hdopStr);
                    // 合理性验证
                    hdop = Math.max(0, Math.min(hdop, MAX_HDOP));
                } catch (NumberFormatException e) {
                    hdop = 0.0;
                }
            }
        }

        // 海拔信息解析
        private void parseAltitude(String alt, String altUnit, String geoid, String geoidUnit) {
            // Both altitude and geoid separation must parse. Each value is clamped to
            // -1000..10000, and when their unit letters match the separation is added, so 545.4 M
            // and 46.9 M give 592.3.
            if (isValidField(alt) && isValidField(geoid)) {
                try {
                    altitude = Double.parseDouble(alt);
                    geoidSeparation = Double.parseDouble(geoid);
                    
                    // 合理性验证
                    altitude = Math.max(MIN_ALTITUDE, Math.min(altitude, MAX_ALTITUDE));
                    geoidSeparation = Math.max(MIN_ALTITUDE, Math.min(geoidSeparation, MAX_ALTITUDE));
                    
                    if (isValidField(altUnit) && isValidField(geoidUnit) && altUnit.charAt(0) == geoidUnit.charAt(0)) {
                        // 单位一致时才进行加法运算
                        altitude += geoidSeparation;
                    }
                } catch (NumberFormatException e) {
                    altitude = 0.0;
                    geoidSeparation = 0.0;
                }
            }
        }

        // 龄期解析
        private void parseAge(String ageStr) {
            if (isValidField(ageStr)) {
                try {
                    age = Float.parseFloat(ageStr);
                    // 合理性验证
                    age = Math.max(0.0f, Math.min(age, MAX_AGE));
                } catch (NumberFormatException e) {
                    age = 0.0f;
                }
            }
        }

        /**
         * Needs exactly one '*'. The first two hex digits after it, skipping whitespace, are
         * compared case-insensitively with the XOR of everything between '$' and '*'. A trailing
         * "\r\n" is therefore accepted, while a second '*' fails the split check.
         */
        private boolean checkChecksum(String nmea) {
            if (!nmea.startsWith("$") || !nmea.contains("*")) return false;
            
            String[] parts = nmea.split("\\*");
            if (parts.length != 2) return false;
            
            String sentence = parts[0].substring(1);  // 去掉起始的$
            String receivedChecksum = parts[1];

            StringBuilder checksumBuilder = new StringBuilder(2);
            int checksumLength = 0;
            for (int i = 0; i < receivedChecksum.length() && checksumLength < 2; i++) {
                char c = receivedChecksum.charAt(i);
                if (Character.digit(c, 16) >= 0) {
                    checksumBuilder.append(Character.toUpperCase(c));
                    checksumLength++;
                } else if (!Character.isWhitespace(c)) {
                    break;
                }
            }

            if (checksumBuilder.length() != 2) {
                return false;
            }

            receivedChecksum = checksumBuilder.toString();
            
            int calculatedChecksum = 0;
            for (char c : sentence.toCharArray()) {
                calculatedChecksum ^= c;
            }
            String calculatedChecksumStr = String.format("%02X", calculatedChecksum);
            
            return receivedChecksum.equalsIgnoreCase(calculatedChecksumStr);
        }

        /**
         * Combines hhmmss with today's UTC date and also fills utcDateTime. Milliseconds are read
         * only when the string is longer than seven characters: "123519.5" gives 500 ms, while
         * "123519." gives none.
         */
        private long parseUtcTime(String utcTime) {
            if (utcTime == null || utcTime.length() < 6) {
                return 0;
            }
            
            try {
                int hour = Integer.parseInt(utcTime.substring(0, 2));
                int minute = Integer.parseInt(utcTime.substring(2, 4));
                int second = Integer.parseInt(utcTime.substring(4, 6));
                int millisecond = 0;

                if (hour >= 24 || minute >= 60 || second >= 60) {
                    return 0;
                }

                if (utcTime.length() > 7 && utcTime.contains(".")) {
                    String msStr = utcTime.substring(utcTime.indexOf(".") + 1);
                    if (msStr.length() > 3) {
                        msStr = msStr.substring(0, 3);
                    }
                    millisecond = Integer.parseInt(msStr);
                    while (msStr.length() < 3) {
                        msStr += "0";
                        millisecond = millisecond * 10;
                    }
                }
                
                // 创建当前UTC时间的日历对象
                java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
                cal.set(java.util.Calendar.MINUTE, minute);
                cal.set(java.util.Calendar.SECOND, second);
                cal.set(java.util.Calendar.MILLISECOND, millisecond);

                // utcDateTime is filled only on this success path; a failed time parse leaves it
                // empty, and utcTimeToString then returns "".
                utcDateTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d.%03d",
                        cal.get(java.util.Calendar.YEAR),
                        cal.get(java.util.Calendar.MONTH) + 1,
                        cal.get(java.util.Calendar.DAY_OF_MONTH),
                        cal.get(java.util.Calendar.HOUR_OF_DAY),
                        cal.get(java.util.Calendar.MINUTE),
                        cal.get(java.util.Calendar.SECOND),
                        cal.get(java.util.Calendar.MILLISECOND));

                return cal.getTimeInMillis();
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                return 0;
            }
        }

        /**
         * Same ddmm.mmmm conversion as in RmcData, but it returns 0.0 when the minutes reach 60 or
         * the degrees exceed 90 for latitude or 180 for longitude. The hemisphere sign is applied
         * after the check.
         */
        private double parseDMS(String coordinate, String direction, boolean isLongitude) {
            if (coordinate == null || coordinate.isEmpty() || direction == null || direction.isEmpty()) {
                return 0.0;
            }
            try {
                double value = Double.parseDouble(coordinate);
                int degrees = (int)(value / 100);
                double minutes = value - degrees * 100;
                // Example: "4865.0" has 65 minutes and returns 0.0.
                if (minutes >= 60) return 0.0;

                double decimal = degrees + minutes / 60;

                if (isLongitude) {
                    if (decimal < 0 || decimal > 180) return 0.0;
                } else {
                    if (decimal < 0 || decimal > 90) return 0.0;
                }
                
                if (direction.equalsIgnoreCase("S") || direction.equalsIgnoreCase("W")) {
                    decimal = -decimal;
                }
                return decimal;
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        
        // Getters
        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public int getQuality() { return quality; }
        public int getNumSatellites() { return numSatellites; }
        public double getHdop() { return hdop; }
        public double getAltitude() { return altitude; }
        public float getAge() { return age; }
        public String getError() { return error; }

        public String latitudeToString() { return String.format(Locale.US, "%.8f", latitude); }
        public String longitudeToString() { return String.format(Locale.US, "%.8f", longitude); }
        public String qualityToString() {
            if (quality >= 0 && quality < qualityNames.length) {
                return qualityNames[quality];
            } else {
                return "Unknown (" + quality + ")";
            }
        }
        public String numSatellitesToString() { return String.format(Locale.US, "%d", numSatellites); }
        public String hdopToString() { return String.format(Locale.US, "%.2f", hdop); }
        public String altitudeToString() { return String.format(Locale.US, "%.2f", altitude); }
        public String ageToString() { return String.format(Locale.US, "%.2f", age); }
        public String mslToString() { return String.format(Locale.US, "%.2f", geoidSeparation); }

        public long getLastUpdateTime() { return lastUpdateTime; }
        public String utcTimeToString() { 
            // 返回UTC时间字符串，格式为YYYY-MM-DD HH:MM:SS.sss
            if (utcDateTime.isEmpty()) {
                return "";
            }
            return utcDateTime;
        }
        public String originNmea() { return originNmea; }
        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            return "GGA: " + utcTimeToString() + ", " + latitudeToString() + ", " + longitudeToString() + ", " + qualityToString() + ", " + numSatellitesToString() + ", " + hdopToString() + ", " + altitudeToString() + ", " + mslToString() + ", " + ageToString();
        }
    }

    /**
     * Parses all eight numeric GST fields without a local try block, so a blank or non-numeric
     * field throws NumberFormatException to the caller. The error values feed the accuracy
     * recomputation on rtkLoc, which also depends on the quality stored there.
     */
    public static class GstData implements NmeaData {
        private String utcTime;
        private double rms;
        private double majorError;
        private double minorError;
        private double orientation;
        private double latitude_error;
        private double longitude_error;
        private double altitude_error;
        private String originNmea;

        private String talkerId;

        private String error;
        boolean valid = false;

        public GstData(String nmeaSentence) {
            // originNmea is set before the field check, so even a rejected sentence keeps its
            // text.
            this.originNmea = nmeaSentence;
            String[] parts = nmeaSentence.split(",");
            if (parts.length < 9) {
                error = "Invalid GST data format";
                valid = false;
                return;
            }

            talkerId = parts[0];
            utcTime = parts[1];
            // The fields are parsed directly, so an empty RMS or error field throws and the
            // constructor fails.
            rms = Double.parseDouble(parts[2]);
            majorError = Double.parseDouble(parts[3]);
            minorError = Double.parseDouble(parts[4]);
            orientation = Double.parseDouble(parts[5]);
            latitude_error = Double.parseDouble(parts[6]);
            longitude_error = Double.parseDouble(parts[7]);
            String altStr = parts[8];
            int starIndex = altStr.indexOf('*');
            if (starIndex != -1) {
                altStr = altStr.substring(0, starIndex);
            }
            altitude_error = Double.parseDouble(altStr);
            valid = true;
            // Runs only after every field has parsed, and only once rtkLoc exists.
            if (GNSSData.rtkLoc != null) {
                GNSSData.rtkLoc.setAltitudeError((float)altitude_error);
                GNSSData.rtkLoc.setLatitudeError((float)latitude_error);
                GNSSData.rtkLoc.setLongitudeError((float)longitude_error);
                // Horizontal and vertical accuracy are recomputed from the quality stored on
                // rtkLoc, so they follow the GGA that created that object.
                GNSSData.rtkLoc.cal_HorizontalError();
                GNSSData.rtkLoc.cal_VerticalError();
            }
        }


        public String getUtcTime() { return utcTime; }
        public double getRms() { return rms; }
        public double getMajorError() { return majorError; }
        public double getMinorError() { return minorError; }
        public double getOrientation() { return orientation; }
        public double getLatitudeError() { return latitude_error; }
        public double getLongitudeError() { return longitude_error; }
        public double getAltitudeError() { return altitude_error; }

        /**
         * Rebuilds the GST line with each position error divided by ten and a new checksum, but
         * only while the last GGA quality is 4 or 5. Otherwise, or when the time or talker is
         * missing, it returns an empty string. talkerId keeps its '$', which addChecksum needs.
         * Example: errors of 0.12, 0.15 and 0.30 are written as 0.012, 0.015 and 0.030.
         */
        private String generateGstData() {
            if (nmea_gps_quality != 4 && nmea_gps_quality != 5) {
                return "";
            }
            if (utcTime == null || talkerId == null) {
                return "";
            }
            String content = String.format(
                Locale.US,
                "%s,%s,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f",
                talkerId,
                utcTime,
                rms,
                majorError,
                minorError,
                orientation,
                latitude_error / 10,
                longitude_error / 10,
                altitude_error / 10
            );

            return addChecksum(content);
        }
        
        @Override
        public String originNmea() {
            return originNmea;
        }
        @Override
        public boolean isValid() {
            return valid;
        }
        @Override
        public String getError() {
            return error;
        }
        
        @Override
        public String toString() {
            return "GST: " + utcTime + ", " + rms + ", " + majorError + ", " + minorError + ", " + orientation + ", " + latitude_error + ", " + longitude_error + ", " + altitude_error;
        }
    }

    /**
     * Parses the $PALYSBLS fields after the time as six numbers (three projections, baseline
     * length, yaw and pitch), leaving empty fields at 0. valid becomes true only when a ninth
     * field exists, because parts[8] is read without a length check. The first character of that
     * field is the mode, and '*' there means the field is empty and maps to 'N'.
     */
    public static class PalySblsData implements NmeaData {
        private String time;
        private double baseline_Lat_projection, baseline_Long_projection, baseline_Height_projection;
        private double baseline_Length, baseline_Yaw, baseline_Pitch;
        private char modeIndicator;

        private final String originNmea;
        private String error;
        boolean valid = false;

        public PalySblsData(String nmeaSentence){
            this.originNmea = nmeaSentence;
            String[] parts = nmeaSentence.split(",");
            try {
                if(parts.length >= 8){
                    if(!(parts[1].isEmpty())){
                        this.time = parts[1];
                    }
                    if(!(parts[2].isEmpty())){
                        baseline_Lat_projection = Double.parseDouble(parts[2]);
                    }
                    if(!(parts[3].isEmpty())){
                        baseline_Long_projection = Double.parseDouble(parts[3]);
                    }
                    if(!(parts[4].isEmpty())){
                        baseline_Height_projection = Double.parseDouble(parts[4]);
                    }
                    if(!(parts[5].isEmpty())){
                        baseline_Length = Double.parseDouble(parts[5]);
                    }
                    if(!(parts[6].isEmpty())){
                        baseline_Yaw = Double.parseDouble(parts[6]);
                    }
                    if(!(parts[7].isEmpty())){
                        baseline_Pitch = Double.parseDouble(parts[7]);
                    }
                    String modeStr = parts[8];
                    if(modeStr != null && !modeStr.isEmpty()){
                        if(modeStr.charAt(0) == '*'){
                            modeIndicator = 'N';
                        }
                        else{
                            modeIndicator = modeStr.charAt(0);
                        }
                    }
                    valid = true;
                } else {
                    error = "Invalid PALYSBLS data format: insufficient fields";
                    valid = false;
                }
            } catch (Exception e) {
                error = "PALYSBLS parsing error: " + e.getMessage();
                valid = false;
            }
        }

        public String getTime() { return time; }
        public double get_Lat_projection() { return baseline_Lat_projection; }
        public double get_Long_projection() { return baseline_Long_projection; }
        public double get_Height_projection() { return baseline_Height_projection; }
        public double getBaseline_Length() { return baseline_Length; }
        public double getBaseline_Yaw() { return baseline_Yaw; }
        public double getBaseline_Pitch() { return baseline_Pitch; }
        public char getModeIndicator() { return modeIndicator; }

        @Override
        public String getError() {
            return error;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public String originNmea() {
            return originNmea;
        }

        /**
         * An unset mode (char 0) and unknown letters both give "Unknown mode".
         */
        public String getModeDescription() {
            switch (modeIndicator) {
                case 'A': return "Autonomous mode";
                case 'R': return "Real Time Kinematic";
                case 'F': return "Float RTK";
                case 'D': return "Differential mode";
                case 'E': return "Estimated (dead reckoning) mode";
                case 'N': return "Data not valid";
                default: return "Unknown mode";
            }
        }

        public String toString(){
            return String.format(Locale.US,
                    "PALYSBLS: Time=%s, Base(%.6f,%.6f,%.3f), Baseline(Length=%.3fm, Yaw=%.2f, Pitch=%.2f), Mode=%s",
                    time, baseline_Lat_projection, baseline_Long_projection, baseline_Height_projection,
                    baseline_Length, baseline_Yaw, baseline_Pitch, getModeDescription());
        }
    }

    /**
     * Wraps a line that is passed on unparsed. The public constructor marks it as not yet
     * broadcast, which is how unchecked $PINFO lines arrive. The package constructor, used for
     * unmatched checksummed sentences, marks it as already sent through onNMEAReceived.
     * shouldDispatchToAdditionalAsciiFeed returns the inverse of that mark.
     */
    public static class OtherData implements NmeaData {
        private final String originNmea;
        private final boolean alreadyBroadcastAsNmea;
        boolean valid;
        private final String error = null;

        public OtherData(String nmeaSentence) {
            this(nmeaSentence, false);
        }

        OtherData(String nmeaSentence, boolean alreadyBroadcastAsNmea) {
            this.originNmea = nmeaSentence;
            this.alreadyBroadcastAsNmea = alreadyBroadcastAsNmea;
            this.valid = true;
        }

        public boolean shouldDispatchToAdditionalAsciiFeed() {
            return !alreadyBroadcastAsNmea;
        }
        
        @Override
        public String getError() {
            return error;
        }
        
        @Override
        public boolean isValid() {
            return valid;
        }
        
        @Override
        public String originNmea() {
            return originNmea;
        }

    }

    /**
     * Computes integer percentages of each queue's capacity and warns about a queue above the
     * threshold at most once per interval. Both worker loops call it on every pass, and the shared
     * per-queue timestamps limit the combined rate of warnings.
     */
    private void monitorQueueStatus() {
        int nmeaUsage = (nmea_queue.size() * 100) / NMEA_QUEUE_SIZE;
        int alsUsage = (als_queue.size() * 100) / ALS_QUEUE_SIZE;
        int otherUsage = (other_queue.size() * 100) / OTHER_QUEUE_SIZE;
        long now = System.currentTimeMillis();

        if (nmeaUsage > QUEUE_MONITOR_THRESHOLD && now - lastNmeaQueueWarnMs >= QUEUE_WARN_INTERVAL_MS) {
            lastNmeaQueueWarnMs = now;
            AppLogger.w(TAG, "NMEA queue usage high: " + nmeaUsage + "%");
        }
        if (alsUsage > QUEUE_MONITOR_THRESHOLD && now - lastAlsQueueWarnMs >= QUEUE_WARN_INTERVAL_MS) {
            lastAlsQueueWarnMs = now;
            AppLogger.w(TAG, "ALS queue usage high: " + alsUsage + "%");
        }
        if (otherUsage > QUEUE_MONITOR_THRESHOLD && now - lastOtherQueueWarnMs >= QUEUE_WARN_INTERVAL_MS) {
            lastOtherQueueWarnMs = now;
            AppLogger.w(TAG, "Other queue usage high: " + otherUsage + "%");
        }
    }

    /**
     * Decoded base station record for types 1005 and 1006. It holds ECEF coordinates in metres and
     * the same point converted by Constants.ecef2pos into llh, with latitude and longitude in
     * radians; toString converts them to degrees. antennaHeight stays NaN for 1005.
     */
    public static class Type1005Data {
        public int messageType = MSG_1005;
        public int stationId;
        public int itrf;
        public double[] position = new double[3];  // ECEF x,y,z in meters
        public double[] llh = new double[3];       // Latitude, longitude, height
        public double antennaHeight = Double.NaN;  // Only for message type 1006

        @Override
        public String toString() {
            return String.format(Locale.US, 
                "Message Type: %d, Station ID: %d, ITRF: %d\n" +
                "ECEF Position: X=%.4f Y=%.4f Z=%.4f\n" +
                "LLH Position: Lat=%.8f Lon=%.8f H=%.3fm\n" +
                "Antenna Height: %s",
                messageType, stationId, itrf,
                position[0], position[1], position[2],
                llh[0]*180.0/Math.PI, llh[1]*180.0/Math.PI, llh[2],
                Double.isFinite(antennaHeight) ? String.format(Locale.US, "%.4fm", antennaHeight) : "N/A");
        }
    }

    /**
     * Holds the descriptor strings filled by decodeType1033. Each string starts empty and is
     * limited to 31 characters by the decoder.
     */
    public static class Type1033Data {
        public int stationId;
        public String antennaDescriptor = "";
        public String antennaSerialNumber = "";
        public String receiverType = "";
        public String receiverFirmware = "";
        public String receiverSerial = "";
        public int antennaSetup;

        @Override
        public String toString() {
            return String.format(Locale.US,
                "Station ID: %d\n" +
                "Antenna: %s (S/N: %s)\n" +
                "Setup: %d\n" +
                "Receiver: %s\n" +
                "Firmware: %s\n" +
                "Serial: %s",
                stationId,
                antennaDescriptor, antennaSerialNumber,
                antennaSetup,
                receiverType,
                receiverFirmware,
                receiverSerial
            );
        }
    }

    /**
     * Picks the 1006 decoder for type 1006 and the 1005 decoder for any other type.
     */
    private Type1005Data decodeBaseStationPosition(byte[] buff, int offset, int len, int messageType) {
        if (messageType == MSG_1006) {
            return decodeType1006(buff, offset, len);
        }
        return decodeType1005(buff, offset, len);
    }

    /**
     * Bit positions count from the start of the frame at offset. Position 36 skips the 24-bit
     * header and the 12-bit type; then come the station id (12 bits), the ITRF field (6), four
     * indicator bits, and three 38-bit signed coordinates in units of 0.0001 m, with two other
     * bits between each pair. Frames shorter than 176 bits (22 bytes) are rejected, and any
     * exception returns null.
     */
    public Type1005Data decodeType1005(byte[] buff, int offset, int len) {
        if(len * 8 < 176) return null;
        
        Type1005Data data = new Type1005Data();
        data.messageType = MSG_1005;
        int pos = offset * 8;
        
        try {
            pos += 36;
            data.stationId = (int)Constants.getbitu(buff, pos, 12); pos += 12;
            data.itrf = (int)Constants.getbitu(buff, pos, 6); pos += 6;
            pos += 4; // 跳过 GPS/GLONASS/Galileo/参考站指示位
            
            // Read ECEF coordinates (38-bit signed values scaled by 0.0001), each followed by 2 indicator bits
            data.position[0] = Constants.getbits_38(buff, pos) * 0.0001; pos += 38 + 2;
            // Example: a raw Y of -12345678 gives -1234.5678 m. The 40-bit step covers the 38-bit
            // value plus the two bits that follow it.
            data.position[1] = Constants.getbits_38(buff, pos) * 0.0001; pos += 38 + 2;
            data.position[2] = Constants.getbits_38(buff, pos) * 0.0001;
            
            // Fills llh from the three ECEF values; latitude and longitude come out in radians,
            // which is how toString treats them.
            Constants.ecef2pos(data.position, data.llh);
            return data;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Same layout as 1005, followed directly after the Z coordinate by a 16-bit unsigned antenna
     * height in units of 0.0001 m, so a raw value of 15000 gives 1.5 m. Needs at least 192 bits
     * (24 bytes).
     */
    public Type1005Data decodeType1006(byte[] buff, int offset, int len) {
        if(len * 8 < 192) return null;

        Type1005Data data = new Type1005Data();
        data.messageType = MSG_1006;
        int pos = offset * 8;

        try {
            pos += 36;
            data.stationId = (int)Constants.getbitu(buff, pos, 12); pos += 12;
            data.itrf = (int)Constants.getbitu(buff, pos, 6); pos += 6;
            pos += 4; // 跳过 GPS/GLONASS/Galileo/参考站指示位

            // Read ECEF coordinates with 38-bit signed integers, each followed by 2 indicator bits except the last
            data.position[0] = Constants.getbits_38(buff, pos) * 0.0001; pos += 38 + 2;
            data.position[1] = Constants.getbits_38(buff, pos) * 0.0001; pos += 38 + 2;
            data.position[2] = Constants.getbits_38(buff, pos) * 0.0001; pos += 38;
            data.antennaHeight = Constants.getbitu(buff, pos, 16) * 0.0001;

            Constants.ecef2pos(data.position, data.llh);
            return data;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Makes two passes over the frame. The first walks the five length-prefixed strings only to
     * check that their total fits in len bytes; the second reads the station id and the strings.
     * Each string is read up to 31 characters, and the antenna setup id sits between the
     * descriptor and the serial number. Fields are read from bit 0 of buff, independent of offset.
     */
    public Type1033Data decodeType1033(byte[] buff, int offset, int len) {
        if (len * 8 < 36) {
            return null;
        }

        try {
            Type1033Data data = new Type1033Data();
            // Bit 48 is the first length byte: 36 header and type bits, plus the 12-bit station
            // id.
            int bitPos = 48;
            int antennaDescriptorLen = (int) Constants.getbitu(buff, bitPos, 8);
            bitPos += 8 + antennaDescriptorLen * 8;
            bitPos += 8; // 天线设置ID
            int antennaSerialLen = (int) Constants.getbitu(buff, bitPos, 8);
            bitPos += 8 + antennaSerialLen * 8;
            int receiverTypeLen = (int) Constants.getbitu(buff, bitPos, 8);
            bitPos += 8 + receiverTypeLen * 8;
            int receiverFwLen = (int) Constants.getbitu(buff, bitPos, 8);
            bitPos += 8 + receiverFwLen * 8;
            int receiverSerialLen = (int) Constants.getbitu(buff, bitPos, 8);
            bitPos += 8 + receiverSerialLen * 8;
            // Rejects frames whose strings, as declared by their length bytes, would run past the
            // end.
            if (bitPos > len * 8) {
                return null;
            }

            bitPos = 36;
            data.stationId = (int) Constants.getbitu(buff, bitPos, 12);
            bitPos += 12;
            bitPos += 8; // 跳过描述符长度

            int charIdx = 0;
            StringBuilder sb = new StringBuilder();
            int descLen = antennaDescriptorLen;
            // Strings longer than 31 characters are cut at 31 characters when they are read.
            while (charIdx < descLen && charIdx < 31) {
                sb.append((char) Constants.getbitu(buff, bitPos, 8));
                bitPos += 8;
                charIdx++;
            }
            data.antennaDescriptor = sb.toString();
            data.antennaSetup = (int) Constants.getbitu(buff, bitPos, 8);
            // Skips the 8-bit setup id just read, plus the serial-number length byte that the
            // first pass already captured.
            bitPos += 16;

            sb = new StringBuilder();
            charIdx = 0;
            descLen = antennaSerialLen;
            while (charIdx < descLen && charIdx < 31) {
                sb.append((char) Constants.getbitu(buff, bitPos, 8));
                bitPos += 8;
                charIdx++;
            }
            data.antennaSerialNumber = sb.toString();
            // Skips the receiver-type length byte; the next two skips do the same for the firmware
            // and serial length bytes.
            bitPos += 8;

            sb = new StringBuilder();
            charIdx = 0;
            descLen = receiverTypeLen;
            while (charIdx < descLen && charIdx < 31) {
                sb.append((char) Constants.getbitu(buff, bitPos, 8));
                bitPos += 8;
                charIdx++;
            }
            data.receiverType = sb.toString();
            bitPos += 8;

            sb = new StringBuilder();
            charIdx = 0;
            descLen = receiverFwLen;
            while (charIdx < descLen && charIdx < 31) {
                sb.append((char) Constants.getbitu(buff, bitPos, 8));
                bitPos += 8;
                charIdx++;
            }
            data.receiverFirmware = sb.toString();
            bitPos += 8;

            sb = new StringBuilder();
            charIdx = 0;
            descLen = receiverSerialLen;
            while (charIdx < descLen && charIdx < 31) {
                sb.append((char) Constants.getbitu(buff, bitPos, 8));
                bitPos += 8;
                charIdx++;
            }
            data.receiverSerial = sb.toString();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static class MsmHeader {
        public int stationId;
        public int epochTime;
        public int smoothing;
        public int smoothInterval;
        public int externalClock;
        public int clockSteering;
        public int nsat;
        public int nsig;
        public int ncell;
        public int[] satelliteId = new int[64];
        public int[] signalId = new int[32];
        public boolean[] cellMask = new boolean[2048];
    }

    public static class Msm7Data {
        public int type;
        public MsmHeader header = new MsmHeader();
        public int sync;
        public int iod;
        public double[] r = new double[64];
        public double[] rr = new double[64];
        public double[] pr = new double[64];
        public double[] cp = new double[64];
        public double[] rrf = new double[64];
        public double[] cnr = new double[64];
        public int[] lock = new int[64];
        public int[] ex = new int[64];
        public int[] half = new int[64];
    }

    /**
     * Reads the MSM header at fixed bit positions from the frame start: station id at 36, epoch at
     * 48, the 64-bit satellite mask from 97 and the 32-bit signal mask from 161. nsat and nsig are
     * the set bits in those masks, and ncell is the set bits among the following nsat*nsig
     * cell-mask bits; for example, 8 satellites and 2 signals read 16 cell bits starting at 193.
     * Any failure falls back to a line that gives only the size.
     */
    private String formatMsmMessage(byte[] buff, int type, int len) {
        try {
            int stationId = (int)Constants.getbitu(buff, 36, 12);
            String timeStr = updateAndFormatRtklibMsmTime(buff, type, 48);
            int nsat = 0, nsig = 0, ncell = 0;

            for (int i = 0; i < 64; i++) {
                nsat += Constants.getbitu(buff, 97 + i, 1);
            }
            for (int i = 0; i < 32; i++) {
                nsig += Constants.getbitu(buff, 161 + i, 1);
            }
            int cellBits = nsat * nsig;
            for (int i = 0; i < cellBits; i++)
            {
                // Stops counting at the end of the array instead of reading past it when the frame
                // is shorter than the cell mask claims.
                if (193 + i >= buff.length * 8) {
                    break;
                }
                ncell += Constants.getbitu(buff, 193 + i, 1);
            }

            String sysType = getMsmSystemName(type);

            return String.format(Locale.US, "RTCM%d(%3d B): %s staid=%d %s nsat=%d nsig=%d ncell=%d",
                               type, len, sysType, stationId, timeStr, nsat, nsig, ncell);

        } catch(Exception e) {
            return String.format(Locale.US, "RTCM%d(%3d B)", type, len);
        }
    }

    /**
     * GLONASS MSM types carry a 3-bit day of week followed by a 27-bit time of day in
     * milliseconds, so they update the stored time by day. All other types carry a 30-bit time of
     * week in milliseconds and update it by week. BeiDou types 1121..1127 get 14 s added first,
     * which moves their time of week onto the GPS scale.
     */
    private String updateAndFormatRtklibMsmTime(byte[] buff, int type, int pos) {
        synchronized (rtcmDisplayTimeState) {
            if (type >= 1081 && type <= 1087) {
                double glonassSeconds = Constants.getbitu(buff, pos + 3, 27) * 0.001;
                adjustRtklibGlonassDay(glonassSeconds);
            } else {
                double towSeconds = Constants.getbitu(buff, pos, 30) * 0.001;
                if (type >= 1121 && type <= 1127) {
                    towSeconds += 14.0;
                }
                adjustRtklibWeek(towSeconds);
            }
            // Formatted with two decimals of seconds from the shared state rather than from the
            // message alone, so the date depends on earlier messages and, at first, on the system
            // clock.
            return formatRtklibTimeString(rtcmDisplayTimeState.gpstSeconds, 2);
        }
    }

    /**
     * Maps each block of seven MSM types, from 1071..1077 through 1121..1127, to a short system
     * name; any other type gives an empty string.
     */
    private String getMsmSystemName(int type) {
        if (type >= 1071 && type <= 1077) return "GPS";
        if (type >= 1081 && type <= 1087) return "GLO";
        if (type >= 1091 && type <= 1097) return "GAL";
        if (type >= 1101 && type <= 1107) return "SBAS";
        if (type >= 1111 && type <= 1117) return "QZSS";
        if (type >= 1121 && type <= 1127) return "BDS";
        return "";
    }

    /**
     * initialized stays false until the first MSM message, when gpstSeconds is seeded from the
     * system clock.
     */
    private static final class RtcmDisplayTimeState {
        double gpstSeconds;
        boolean initialized;
    }

    private void ensureRtcmDisplayTimeInitialized() {
        if (!rtcmDisplayTimeState.initialized) {
            rtcmDisplayTimeState.gpstSeconds = currentGpsSeconds();
            rtcmDisplayTimeState.initialized = true;
        }
    }

    /**
     * Keeps the stored week and replaces the time of week, moving to the neighbouring week when
     * the new value is more than half a week (302400 s) away from the stored one. Example: a
     * stored time of week of 604000 s and a new value of 100 s mean the week rolled over, so
     * 604800 is added and the result lands in the next week.
     */
    private void adjustRtklibWeek(double tow) {
        ensureRtcmDisplayTimeInitialized();
        double week = Math.floor(rtcmDisplayTimeState.gpstSeconds / 604800.0);
        double towStored = rtcmDisplayTimeState.gpstSeconds - week * 604800.0;
        double adjustedTow = tow;
        if (tow < towStored - 302400.0) {
            adjustedTow += 604800.0;
        } else if (tow > towStored + 302400.0) {
            adjustedTow -= 604800.0;
        }
        rtcmDisplayTimeState.gpstSeconds = week * 604800.0 + adjustedTow;
    }

    /**
     * Works in a frame shifted three hours ahead of the stored GPS time. It finds the current day
     * in that frame and replaces the time of day, moving to the neighbouring day when the new
     * value is more than 12 hours from the stored one, then shifts back by three hours.
     */
    private void adjustRtklibGlonassDay(double tod) {
        ensureRtcmDisplayTimeInitialized();
        double gloTime = rtcmDisplayTimeState.gpstSeconds + 10800.0;
        double week = Math.floor(gloTime / 604800.0);
        double weekTime = gloTime - week * 604800.0;
        double day = Math.floor(weekTime / 86400.0) * 86400.0;
        double todStored = weekTime - day;
        double adjustedTod = tod;
        if (tod < todStored - 43200.0) {
            adjustedTod += 86400.0;
        } else if (tod > todStored + 43200.0) {
            adjustedTod -= 86400.0;
        }
        rtcmDisplayTimeState.gpstSeconds = week * 604800.0 + day + adjustedTod - 10800.0;
    }

    /**
     * Unix time minus the fixed offset between the Unix and GPS epochs, with no leap-second
     * correction.
     */
    private double currentGpsSeconds() {
        double unixSeconds = System.currentTimeMillis() / 1000.0;
        return unixSeconds - 315964800.0;
    }

    /**
     * Rounds to frac decimals (frac clamped to 0..12), adds the whole seconds to the GPS epoch as
     * UTC milliseconds, and formats the calendar fields with the fraction added back to the
     * seconds. No leap-second offset is applied, so the printed value is GPS time in calendar
     * form.
     */
    private String formatRtklibTimeString(double gpsTime, int frac) {
        frac = Math.max(0, Math.min(frac, 12));
        double factor = Math.pow(10, frac);
        // Example with frac 2: 1000.456 rounds to 1000.46, giving whole second 1000 and a fraction
        // of about 0.46.
        double rounded = Math.round(gpsTime * factor) / factor;
        long utcSeconds = (long) Math.floor(rounded);
        double fraction = rounded - utcSeconds;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(315964800000L + utcSeconds * 1000L);
        double seconds = cal.get(Calendar.SECOND) + fraction;

        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%05.2f",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), seconds);
    }

    /**
     * Shows llh in degrees and the height in metres to one decimal, or only the size when decoding
     * failed.
     */
    private String formatType1005Message(Type1005Data type1005, int length) {
        if (type1005 != null) {
            return String.format(Locale.US, "RTCM1005(%3d B): ID=%d lat=%.8f lon=%.8f alt=%.1f",
                    length, type1005.stationId, type1005.llh[0] * 180.0 / Math.PI,
                    type1005.llh[1] * 180.0 / Math.PI, type1005.llh[2]);
        }
        return String.format(Locale.US, "RTCM1005(%3d B)", length);
    }

    private void processOtherMessage(byte[] packet) {

    }

    public static class Type1230Data {
        public boolean align;
        public int mask;
        public double[] gloCpBias = new double[4];
        public int stationId;

        @Override
        public String toString() {
            return String.format(Locale.US,
                "Station ID: %d\n" +
                "Align: %b\n" +
                "Mask: 0x%X\n" +
                "GLO CP Bias: %.3f, %.3f, %.3f, %.3f",
                stationId, align, mask,
                gloCpBias[0], gloCpBias[1], gloCpBias[2], gloCpBias[3]);
        }
    }

    /**
     * Common view of every parsed sentence: the original text, whether parsing succeeded, and an
     * error text that stays null unless a parser recorded a rejection.
     */
    public interface NmeaData {
        String originNmea();
        boolean isValid();
        String getError();
        String toString();
    }

    /**
     * Decodes a NAV-PVT payload of at least 88 bytes through the ALS getters at fixed offsets;
     * shorter payloads leave every field at 0. Positions are scaled from 1e-7 degrees; heights,
     * accuracies and velocities from millimetres; headings from 1e-5 degrees; and pDop from 0.01.
     * For example, a raw latitude of 481173000 gives 48.1173000.
     */
    public static class NavPvtData {
        public long iTow;      // GPS time of week (ms)
        public int year;       // Year (UTC)
        public int month;      // Month (UTC)
        public int day;        // Day (UTC)
        public int hour;       // Hour of day (UTC)
        public int min;        // Minute of hour (UTC)
        public int sec;        // Second of minute (UTC)
        public int valid;      // Validity flags
        public long tAcc;      // Time accuracy estimate (ns)
        public int nano;       // Fraction of second (ns)
        public int fixType;    // GNSSfix type
        public int flags;      // Fix status flags
        public int flags2;     // Additional flags
        public int numSV;      // Number of satellites used
        public double lon;     // Longitude (deg)
        public double lat;     // Latitude (deg)
        public double height;  // Height above ellipsoid (m)
        public double hMSL;    // Height above MSL (m)
        public double hAcc;    // Horizontal accuracy (m)
        public double vAcc;    // Vertical accuracy (m)
        public double velN;    // North velocity (m/s)
        public double velE;    // East velocity (m/s)
        public double velD;    // Down velocity (m/s)
        public double gSpeed;  // Ground Speed (2-D) (m/s)
        public double headMot; // Heading of motion (2-D) (deg)
        public double sAcc;    // Speed accuracy (m/s)
        public double headAcc; // Heading accuracy (deg)
        public double pDop;    // Position DOP
        public double headVeh; // Heading of vehicle (2-D) (deg)

        public NavPvtData(byte[] payload) {
            // 基本长度检查
            if (payload.length < 88) return;

            iTow = ALS.getU4(payload, 0);
            year = ALS.getU2(payload, 4);
            month = ALS.getU1(payload, 6);
            day = ALS.getU1(payload, 7);
            hour = ALS.getU1(payload, 8);
            min = ALS.getU1(payload, 9);
            sec = ALS.getU1(payload, 10);
            valid = ALS.getU1(payload, 11);
            tAcc = ALS.getU4(payload, 12);
            nano = ALS.getS4(payload, 16);
            fixType = ALS.getU1(payload, 20);
            flags = ALS.getU1(payload, 21);
            flags2 = ALS.getU1(payload, 22);
            numSV = ALS.getU1(payload, 23);

            // 经纬度单位 1e-7 度
            lon = ALS.getS4(payload, 24) * 1e-7;
            lat = ALS.getS4(payload, 28) * 1e-7;
            height = ALS.getS4(payload, 32) / 1000.0;
            hMSL = ALS.getS4(payload, 36) / 1000.0;
            // 精度为无符号 U4，单位 mm
            hAcc = ALS.getU4(payload, 40) / 1000.0;
            vAcc = ALS.getU4(payload, 44) / 1000.0;
            velN = ALS.getS4(payload, 48) / 1000.0;
            velE = ALS.getS4(payload, 52) / 1000.0;
            velD = ALS.getS4(payload, 56) / 1000.0;
            gSpeed = ALS.getS4(payload, 60) / 1000.0;

            // headMot: 1e-5
            // headAcc: 1e-5
            headMot = ALS.getS4(payload, 64) * 1e-5;
            sAcc = ALS.getU4(payload, 68) / 1000.0;
            headAcc = ALS.getU4(payload, 72) * 1e-5;
            // pDop: 0.01
            pDop = ALS.getU2(payload, 76) * 0.01;

            // headVeh 位于偏移 84
            if (payload.length >= 88) {
                // Offset 84 needs bytes 84..87, which the 88-byte check at the top already covers.
                headVeh = ALS.getS4(payload, 84) * 1e-5;
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "NAV-PVT: Time=%04d-%02d-%02d %02d:%02d:%02d, Fix=%d, SV=%d, Lat=%.7f, Lon=%.7f, Hei=%.3fm, 2DSpd=%.2fm/s, Head=%.2f",
                year, month, day, hour, min, sec, fixType, numSV, lat, lon, hMSL, gSpeed, headMot);
        }
    }

    public static class NavPosLlhData {
        public long iTow;
        public double lon;
        public double lat;
        public double height;
        public double hMSL;
        public double hAcc;
        public double vAcc;

        /**
         * Reads a payload of at least 28 bytes: time of week, longitude and latitude in 1e-7
         * degrees, then heights and accuracies in millimetres converted to metres. Shorter
         * payloads leave zeros.
         */
        public NavPosLlhData(byte[] p) {
            if (p.length < 28) return;
            iTow = ALS.getU4(p, 0);
            // 经纬度单位 1e-7 度
            lon = ALS.getS4(p, 4) * 1e-7;
            lat = ALS.getS4(p, 8) * 1e-7;
            height = ALS.getS4(p, 12) / 1000.0;
            hMSL = ALS.getS4(p, 16) / 1000.0;
            hAcc = ALS.getU4(p, 20) / 1000.0;
            vAcc = ALS.getU4(p, 24) / 1000.0;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "NAV-POSLLH: Lat=%.7f, Lon=%.7f, Hei=%.3fm, hAcc=%.3fm, vAcc=%.3fm",
                lat, lon, hMSL, hAcc, vAcc);
        }
    }

    public static class NavPosLlaxData extends NavPosLlhData {
        public double hpLon;
        public double hpLat;

        /**
         * Adds two signed high-precision bytes at offsets 28 and 29, each in units of 1e-9
         * degrees, to the longitude and latitude read by the parent; a byte of -50 moves the value
         * by -0.00000005 degrees. Payloads shorter than 32 bytes keep the standard precision.
         */
        public NavPosLlaxData(byte[] p) {
            super(p);
            if (p.length < 32) return;
            byte hpLonByte = p[28];
            byte hpLatByte = p[29];
            hpLon = hpLonByte * 1e-9;
            hpLat = hpLatByte * 1e-9;
            lon += hpLon;
            lat += hpLat;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "NAV-POSLLAX: Lat=%.9f, Lon=%.9f, Hei=%.3fm, hAcc=%.3fm, vAcc=%.3fm (HP: %.1e, %.1e)",
                lat, lon, hMSL, hAcc, vAcc, hpLat, hpLon);
        }
    }

    /**
     * Callbacks arrive on different threads. RTCM callbacks, statistics updates and unchecked
     * $PINFO lines come on the thread calling parseMessage. NMEA-derived callbacks, including
     * other sentences, come on the NMEA worker, and ALS, ACK and NAK callbacks come on the ALS
     * worker. An implementation that shares state across these callbacks must synchronise it
     * itself.
     */
    public interface GNSSDataListener {
        void onRTCMDataReceived(String message);
        void onALSDataReceived(String messageType, byte[] data);
        void onRTCMDataRaw(byte[] data);
        void onStatisticsUpdate(Map<String, Integer> counters);
        void onError(String error);

        void onNMEAReceived(String nmea);
        void onRMCReceived(RmcData rmcData);
        void onGGAReceived(GgaData ggaData);
        void onGSTReceived(GstData gstData);
        void onGSVReceived(GsvData gsvData, boolean isComplete);
        void onGSAReceived(GsaData gsaData, boolean isComplete);

        void onOtherReceived(OtherData otherData);

        void onType1005Received(Type1005Data type1005Data);   // 基站位置解码之后获取到的定位信息
        void onType1006Received(Type1005Data type1006Data);   // 基站位置解码之后获取到的定位信息（1006消息）
        void onType1033Received(Type1033Data type1033Data); // 1033消息接收事件

        void onPALYSBLSReceived(PalySblsData palysblsData);
        void onStatusChanged(RTKLocation rtkLocation);

        //消息处理
        void onAckReceived(int groupId, int subId);          // ACK消息接收
        void onNakReceived(int groupId, int subId);          // NAK消息接收

    }

    /**
     * Empty implementations of every callback, so a listener can override only the events it
     * needs.
     */
    public static abstract class GNSSDataListenerAdapter implements GNSSDataListener {
        @Override
        public void onRTCMDataReceived(String message) {}
        @Override
        public void onALSDataReceived(String messageType, byte[] data) {}
        @Override
        public void onRTCMDataRaw(byte[] rtcmData) {}
        @Override
        public void onStatisticsUpdate(Map<String, Integer> statistics) {}
        @Override
        public void onError(String error) {}
        @Override
        public void onNMEAReceived(String nmea) {}
        @Override
        public void onRMCReceived(RmcData rmcData) {}
        @Override
        public void onGGAReceived(GgaData ggaData) {}
        @Override
        public void onGSTReceived(GstData gstData) {}
        @Override
        public void onGSVReceived(GsvData gsvData, boolean isComplete) {}
        @Override
        public void onGSAReceived(GsaData gsaData, boolean isComplete) {}

        @Override
        public void onOtherReceived(OtherData otherData) {}
        @Override
        public void onType1005Received(Type1005Data type1005Data) {}
        @Override
        public void onType1006Received(Type1005Data type1006Data) {}
        @Override
        public void onType1033Received(Type1033Data type1033Data) {}

        @Override
        public void onPALYSBLSReceived(PalySblsData palysblsData) {}
        @Override
        public void onStatusChanged(RTKLocation rtkLocation) {}
    
        @Override
        public void onAckReceived(int groupId, int subId) {}
        @Override
        public void onNakReceived(int groupId, int subId) {}

    }
}
