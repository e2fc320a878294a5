/*
 * Wraps a long-lived PPK engine in the native rtkeng library. The constructor loads the library
 * and initialises the engine. start hands over the file paths and reports whether the native side
 * returned 1. stop, getStatus and getBasePosition pass straight through to native calls. Unlike
 * PPK2RTKP, only the antenna file is checked here, and traceFile must not be null because its path
 * is always read.
 */
package com.dravenix.rtk.bridge;

import java.io.File;

public final class PpkRtkEngine {

    private static boolean libraryLoaded;

    public PpkRtkEngine() {
        ensureLibraryLoaded();
        // Any result other than 1 fails construction, so an object exists only after a successful
        // init.
        if (nativeInit() != 1) {
            throw new IllegalStateException("Unable to initialize MRTKLIB PPK engine");
        }
    }

    private static synchronized void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("rtkeng");
            libraryLoaded = true;
        }
    }

    public boolean start(
            File roverRtcm3,
            File baseRtcm3,
            File outputPos,
            File antennaFile,
            File traceFile
    ) {
        if (!antennaFile.isFile()) {
            throw new IllegalArgumentException(
                    "Antenna file does not exist: " + antennaFile.getAbsolutePath());
        }
        return nativeStart(
                roverRtcm3.getAbsolutePath(),
                baseRtcm3.getAbsolutePath(),
                outputPos.getAbsolutePath(),
                antennaFile.getAbsolutePath(),
                traceFile.getAbsolutePath()
        ) == 1;
    }

    public void stop() {
        nativeStop();
    }

    public int[] getStatus() {
        return nativeGetStatus();
    }

    public double[] getBasePosition() {
        return nativeGetBasePosition();
    }

    private native int nativeInit();
    private native int nativeStart(
            String rover,
            String base,
            String output,
            String antenna,
            String trace
    );
    private native void nativeStop();
    private native int[] nativeGetStatus();
    private native double[] nativeGetBasePosition();
}
