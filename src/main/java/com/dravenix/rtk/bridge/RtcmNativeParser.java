/*
 * Wraps a native RTCM decoder whose handle is created in the constructor and freed by close. Raw
 * bytes are passed to consume, which returns one Summary per message the native side reports;
 * parseFrame returns only the last of these. Every public method is synchronized on the instance,
 * so use of the handle and close never overlap.
 */
package com.dravenix.rtk.bridge;

public final class RtcmNativeParser implements AutoCloseable {
    public static final class Summary {
        public final int decodeResult;
        public final int messageType;
        public final int packetLength;
        public final int stationId;
        public final long timeMillis;
        public final String messageText;
        public final byte[] frame;

        public Summary(int decodeResult, int messageType, int packetLength, int stationId, long timeMillis,
                String messageText,
                byte[] frame) {
            this.decodeResult = decodeResult;
            this.messageType = messageType;
            this.packetLength = packetLength;
            this.stationId = stationId;
            this.timeMillis = timeMillis;
            // Null text and frame become an empty string and an empty array, so readers never need
            // null checks.
            this.messageText = messageText == null ? "" : messageText;
            this.frame = frame == null ? new byte[0] : frame;
        }
    }

    private static boolean libraryLoaded;

    /**
     * Zero means closed or never created; consume checks for it before any native call.
     */
    private long nativeHandle;

    public RtcmNativeParser() {
        ensureLibraryLoaded();
        nativeHandle = nativeCreate();
        if (nativeHandle == 0) {
            throw new IllegalStateException("Failed to create native RTCM parser");
        }
    }

    private static synchronized void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("rtkeng");
            libraryLoaded = true;
        }
    }

    /**
     * If a single call yields several messages, only the last is returned; with none it returns
     * null.
     */
    public synchronized Summary parseFrame(byte[] frame) {
        Summary[] messages = consume(frame, 0, frame.length);
        return messages.length == 0 ? null : messages[messages.length - 1];
    }

    public synchronized Summary[] consume(byte[] data, int offset, int length) {
        if (nativeHandle == 0) {
            throw new IllegalStateException("RtcmNativeParser already closed");
        }
        // For example, offset 10 with length 5 needs data.length of at least 15.
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IndexOutOfBoundsException("Invalid RTCM consume range");
        }
        if (length == 0) {
            return new Summary[0];
        }
        // The same handle is passed on every call; a null native result becomes an empty array.
        Summary[] messages = nativeConsume(nativeHandle, data, offset, length);
        return messages == null ? new Summary[0] : messages;
    }

    @Override
    public synchronized void close() {
        // Resetting the handle to zero makes a second close do nothing and makes a later consume
        // throw instead of using a freed handle.
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long handle);

    private static native Summary nativeParseFrame(long handle, byte[] frame);

    private static native Summary[] nativeConsume(long handle, byte[] data, int offset, int length);
}
