/*
 * A process-wide Java front for the native "rtkeng" engine. getInstance loads the library and
 * calls nativeInit once. The other methods forward to native calls, and start also checks the
 * antenna file first. The expected order is setPrcOpt, start, then polling getObservationStatus
 * and getSolution, then stop, then close. close clears the singleton, so a later getInstance
 * initialises the engine again. The two nested classes hold the result values that the getters
 * return.
 */
package com.dravenix.rtk.bridge;

import com.dravenix.rtk.bridge.model.PrcOpt;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;

public class NewRtkServer {
    private static final String TAG = "NewRtkServer";
    /**
     * Created lazily under the class lock in getInstance, and set back to null by close.
     */
    private static NewRtkServer instance;
    /**
     * After a successful load the library is never loaded again. If System.loadLibrary throws
     * UnsatisfiedLinkError, the flag stays false and the next construction tries again.
     */
    private static boolean libraryLoaded = false;

    /**
     * Loads the library before calling nativeInit, because native methods cannot be called until
     * the library is loaded.
     */
    private NewRtkServer() {
        ensureLibraryLoaded();
        nativeInit();
    }

    public static synchronized NewRtkServer getInstance() {
        if (instance == null) {
            instance = new NewRtkServer();
        }
        return instance;
    }

    private static synchronized void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("rtkeng");
            libraryLoaded = true;
        }
    }

    /**
     * Only checks that the path exists. It does not check that the file is readable or well
     * formed.
     */
    public boolean checkAntfile(String antFilePath) {
        AppLogger.d(TAG, "checkAntfile: " + antFilePath);
        return new File(antFilePath).exists();
    }

    /**
     * A null option is replaced with a default-constructed PrcOpt, so the native side always
     * receives an object.
     */
    public void setPrcOpt(PrcOpt opt) {
        nativeSetPrcOpt(opt != null ? opt : new PrcOpt());
    }

    /**
     * Returns false without calling native code when the antenna file is missing. Otherwise it
     * returns true only when the native engine returns exactly 1.
     */
    public boolean start(String antFilePath, int[] rcvOpt, String[] filePaths) {
        if (!checkAntfile(antFilePath)) {
            AppLogger.e(TAG, "antfile not found: " + antFilePath);
            return false;
        }
        return nativeStart(antFilePath, rcvOpt, filePaths) == 1;
    }

    public void stop() {
        nativeStop();
    }

    /**
     * Clears the singleton after the native close, so the next getInstance builds a fresh instance
     * and calls nativeInit again.
     */
    public void close() {
        nativeClose();
        instance = null;
    }

    /**
     * rovFlag is passed to native code unchanged.
     */
    public ObservationStatus getObservationStatus(int rovFlag) {
        return nativeGetObservationStatus(rovFlag);
    }

    public Solution getSolution() {
        return nativeGetSolution();
    }

    public native void traceOpen(String tracePath);

    public native void traceClose();

    public native void traceLevel(int level);

    private native int nativeInit();

    private native void nativeClose();

    private native void nativeSetPrcOpt(PrcOpt prcOpt);

    private native int nativeStart(String antPath, int[] rcvOption, String[] filePaths);

    private native void nativeStop();

    private native ObservationStatus nativeGetObservationStatus(int rov);

    private native Solution nativeGetSolution();

    /**
     * The constructor stores the array references as given and does not copy them, so changes made
     * later by the caller show through.
     */
    public static final class ObservationStatus {
        public final long timeMillis;
        public final int satelliteCount;
        public final int[] satIds;
        public final double[] azimuthRad;
        public final double[] elevationRad;
        public final int[][] snrDbHz;
        public final int[] validFlags;
        public final int[] systemCodes;

        public ObservationStatus(
                long timeMillis,
                int satelliteCount,
                int[] satIds,
                double[] azimuthRad,
                double[] elevationRad,
                int[][] snrDbHz,
                int[] validFlags,
                int[] systemCodes
        ) {
            this.timeMillis = timeMillis;
            this.satelliteCount = satelliteCount;
            this.satIds = satIds;
            this.azimuthRad = azimuthRad;
            this.elevationRad = elevationRad;
            this.snrDbHz = snrDbHz;
            this.validFlags = validFlags;
            this.systemCodes = systemCodes;
        }
    }

    /**
     * All arguments are positional, and many share a type. If two of them are swapped, for example
     * sdn and sde, the code still compiles but the wrong field is set.
     */
    public static final class Solution {
        public final long timeMillis;
        public final double latDeg;
        public final double lonDeg;
        public final double heightM;
        public final int stat;
        public final int ns;
        public final float ratio;
        public final float age;
        public final double sdn;
        public final double sde;
        public final double sdu;
        public final double sdne;
        public final double sdeu;
        public final double sdun;

        public Solution(
                long timeMillis,
                double latDeg,
                double lonDeg,
                double heightM,
                int stat,
                int ns,
                float ratio,
                float age,
                double sdn,
                double sde,
                double sdu,
                double sdne,
                double sdeu,
                double sdun
        ) {
            this.timeMillis = timeMillis;
            this.latDeg = latDeg;
            this.lonDeg = lonDeg;
            this.heightM = heightM;
            this.stat = stat;
            this.ns = ns;
            this.ratio = ratio;
            this.age = age;
            this.sdn = sdn;
            this.sde = sde;
            this.sdu = sdu;
            this.sdne = sdne;
            this.sdeu = sdeu;
            this.sdun = sdun;
        }
    }
}
