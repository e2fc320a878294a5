package com.dravenix.rtk.bridge;

/**
 * Native parser for DGS (ALS) frames. Owns a native handle that is released only by close(), so
 * use it in try-with-resources or close it explicitly.
 */
public final class DgsNativeParser implements AutoCloseable {
    public static final class Summary {
        /** Never null, so callers can read it without a null check. */
        public final String messageText;

        public Summary(String messageText) {
            this.messageText = messageText == null ? "" : messageText;
        }
    }

    private static boolean libraryLoaded;

    /**
     * A zero handle means the parser is closed.
     */
    private long nativeHandle;

    public DgsNativeParser() {
        ensureLibraryLoaded();
        nativeHandle = nativeCreate();
        if (nativeHandle == 0) {
            throw new IllegalStateException("Failed to create native DGS parser");
        }
    }

    private static synchronized void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("rtkeng");
            libraryLoaded = true;
        }
    }

    /**
     * Parses one whole frame on its own; nothing from earlier calls is joined to it. The result is
     * null when the frame does not check out.
     */
    public synchronized Summary parseFrame(byte[] frame) {
        if (nativeHandle == 0) {
            throw new IllegalStateException("DgsNativeParser already closed");
        }
        return nativeParseFrame(nativeHandle, frame);
    }

    @Override
    public synchronized void close() {
        if (nativeHandle != 0) {
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long handle);

    private static native Summary nativeParseFrame(long handle, byte[] frame);
}
