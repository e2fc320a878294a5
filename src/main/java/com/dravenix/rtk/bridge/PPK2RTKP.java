/*
 * Runs a one-shot post-processed kinematic solution in the native rtkeng library from a rover
 * RTCM3 recording and a base RTCM3 recording. It writes a POS output and, optionally, a trace.
 * process first checks the paths on the Java side, resolves every file to its canonical path and
 * creates the output folder. It then makes one native call and wraps the returned counters and
 * base position in a Result. The first constructor call loads the library and later ones skip it;
 * process is synchronized per instance, so calls on one object run one at a time.
 */
package com.dravenix.rtk.bridge;

import java.io.File;
import java.io.IOException;

public final class PPK2RTKP {

    public static final class Result {
        public final int roverObservationSets;
        public final int baseObservationSets;
        public final int roverObservationRecords;
        public final int baseObservationRecords;
        public final int roverRepeatedEpochSets;
        public final int baseRepeatedEpochSets;
        public final int roverBackwardsEpochSets;
        public final int baseBackwardsEpochSets;
        public final int duplicateObservations;
        public final int roverEpochs;
        public final int baseEpochs;
        public final int navigationEphemerides;
        public final int glonassEphemerides;
        public final int solutions;
        public final int fixedSolutions;
        public final int floatSolutions;
        public final double baseLatitude;
        public final double baseLongitude;
        public final double baseEllipsoidalHeight;

        /**
         * The native call returns 19 longs in a fixed order. Slots 0–15 are counts narrowed to
         * int. Slots 16–18 carry the raw IEEE-754 bit patterns of the base latitude, longitude and
         * ellipsoidal height, which longBitsToDouble turns back into doubles.
         */
        private Result(long[] values) {
            roverObservationSets = (int) values[0];
            baseObservationSets = (int) values[1];
            roverObservationRecords = (int) values[2];
            baseObservationRecords = (int) values[3];
            roverRepeatedEpochSets = (int) values[4];
            baseRepeatedEpochSets = (int) values[5];
            roverBackwardsEpochSets = (int) values[6];
            baseBackwardsEpochSets = (int) values[7];
            duplicateObservations = (int) values[8];
            roverEpochs = (int) values[9];
            baseEpochs = (int) values[10];
            navigationEphemerides = (int) values[11];
            glonassEphemerides = (int) values[12];
            solutions = (int) values[13];
            fixedSolutions = (int) values[14];
            floatSolutions = (int) values[15];
            baseLatitude = Double.longBitsToDouble(values[16]);
            baseLongitude = Double.longBitsToDouble(values[17]);
            baseEllipsoidalHeight = Double.longBitsToDouble(values[18]);
        }
    }

    private static final int RESULT_LENGTH = 19;
    /**
     * Guarded by the static synchronized ensureLibraryLoaded, so concurrent constructors load the
     * library at most once.
     */
    private static boolean libraryLoaded;

    public PPK2RTKP() {
        ensureLibraryLoaded();
    }

    private static synchronized void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("rtkeng");
            libraryLoaded = true;
        }
    }

    public synchronized Result process(
            File roverRtcm3,
            File baseRtcm3,
            File outputPos,
            File antennaFile,
            File traceFile
    ) {
        // The inputs are checked before anything is written, so a bad input fails before any
        // output directory is created.
        validateInput("Rover", roverRtcm3);
        validateInput("Base", baseRtcm3);
        validatePath(antennaFile);
        // Beyond the reserved-sequence check, the antenna file only has to exist; an empty file
        // passes.
        if (!antennaFile.isFile()) {
            throw new IllegalArgumentException(
                    "Antenna file does not exist: " + antennaFile.getAbsolutePath());
        }
        validatePath(outputPos);
        String rover = canonicalPath(roverRtcm3);
        String base = canonicalPath(baseRtcm3);
        String output = canonicalPath(outputPos);
        String antenna = canonicalPath(antennaFile);
        // Canonical paths let the comparison see through relative segments and symbolic links. For
        // example, "out/../rover.rtcm3" still matches the rover file.
        if (output.equals(rover) || output.equals(base) || output.equals(antenna)) {
            throw new IllegalArgumentException("Output POS must not overwrite an input file");
        }
        // A null traceFile means no trace, and null is then passed to the native side.
        String trace = null;
        if (traceFile != null) {
            validatePath(traceFile);
            trace = canonicalPath(traceFile);
            if (trace.equals(rover) || trace.equals(base) || trace.equals(antenna)
                    || trace.equals(output)) {
                throw new IllegalArgumentException(
                        "Trace file must not overwrite an input or output file");
            }
        }
        File parent = outputPos.getParentFile();
        // A bare file name has no parent, and then nothing is created. If mkdirs fails on a
        // missing directory, the error is reported here and not left to the native writer.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException(
                    "Unable to create output directory: " + parent.getAbsolutePath());
        }
        long[] values = nativeProcess(rover, base, output, antenna, trace);
        // Any other length means the native side and Result disagree on the layout. The result is
        // rejected rather than read with shifted slots.
        if (values == null || values.length != RESULT_LENGTH) {
            throw new IllegalStateException("PPK2RTKP returned an invalid result");
        }
        return new Result(values);
    }

    private static void validateInput(String label, File file) {
        validatePath(file);
        if (!file.isFile() || file.length() == 0) {
            throw new IllegalArgumentException(
                    label + " RTCM3 file is missing or empty: " + file.getAbsolutePath());
        }
    }

    private static void validatePath(File file) {
        // The check runs on the absolute path, so a "::" that comes from the working directory is
        // rejected too.
        if (file.getAbsolutePath().contains("::")) {
            throw new IllegalArgumentException(
                    "RTKLIB file paths cannot contain the reserved sequence '::'");
        }
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException exception) {
            throw new IllegalArgumentException(
                    "Unable to resolve file path: " + file.getAbsolutePath(), exception);
        }
    }

    private native long[] nativeProcess(
            String rover,
            String base,
            String output,
            String antenna,
            String trace
    );
}
