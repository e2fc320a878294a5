/*
 * Converts a recorded RTCM3 file into observation and navigation output files through the native
 * "rtkeng" library. The input, output prefix and optional trace paths are checked and
 * canonicalised first, so the native call never writes over the input file. The native call
 * returns nine paths in a fixed order, and Result maps each slot to a named field, turning empty
 * strings into null.
 */
package com.dravenix.rtk.bridge;

import java.io.File;
import java.io.IOException;

public final class Rtcm2Rnx {
    private static final int OUTPUT_COUNT = 9;
    /**
     * Read and written only inside the synchronized ensureLibraryLoaded, so the library is loaded
     * once per process even with many instances.
     */
    private static boolean libraryLoaded;

    public Rtcm2Rnx() {
        ensureLibraryLoaded();
    }

    private static synchronized void ensureLibraryLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("rtkeng");
            libraryLoaded = true;
        }
    }

    /**
     * Synchronized on the instance, so one converter runs a single native conversion at a time;
     * trace may be null.
     */
    public synchronized Result process(File rtcmFile, File outputPrefix, File traceFile) {
        validateInput(rtcmFile);
        validatePath(outputPrefix);

        // Canonical paths resolve "..", relative parts and symbolic links, so two spellings of the
        // same file compare equal in the checks below.
        String input = canonicalPath(rtcmFile);
        String output = canonicalPath(outputPrefix);
        if (output.equals(input)) {
            throw new IllegalArgumentException("Output prefix must not overwrite the input RTCM3 file");
        }

        String trace = null;
        if (traceFile != null) {
            validatePath(traceFile);
            trace = canonicalPath(traceFile);
            if (trace.equals(input) || trace.equals(output)) {
                throw new IllegalArgumentException("Trace file must not overwrite the input or output prefix");
            }
        }

        // Only the prefix's parent directory is created; a prefix with no parent is used as given.
        File parent = outputPrefix.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Unable to create output directory: " + parent.getAbsolutePath());
        }

        // The result must have exactly OUTPUT_COUNT entries, because Result reads indexes 0 to 8
        // without further checks.
        String[] result = nativeProcess(input, output, trace);
        if (result == null || result.length != OUTPUT_COUNT) {
            throw new IllegalStateException("RTCM2RNX returned an invalid result");
        }
        return new Result(result);
    }

    private native String[] nativeProcess(String input, String output, String trace);

    private static void validateInput(File file) {
        validatePath(file);
        if (!file.isFile() || file.length() == 0L) {
            throw new IllegalArgumentException("Input RTCM3 file is missing or empty: " + file.getAbsolutePath());
        }
    }

    private static void validatePath(File file) {
        String path = file.getAbsolutePath();
        // Any absolute path holding "::" is rejected before it reaches the native code, for input,
        // output prefix and trace alike.
        if (path.contains("::")) {
            throw new IllegalArgumentException("RTKLIB file paths cannot contain the reserved sequence '::'");
        }
    }

    /**
     * IOException becomes IllegalArgumentException, so callers see one exception type for every
     * bad path.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Unable to resolve file path: " + file.getAbsolutePath(), e);
        }
    }

    public static final class Result {
        public final String observationPath;
        public final String navigationPath;
        public final String glonassNavigationPath;
        public final String sbasNavigationPath;
        public final String qzssNavigationPath;
        public final String galileoNavigationPath;
        public final String bdsNavigationPath;
        public final String irnssNavigationPath;
        public final String sbasLogPath;

        /**
         * The slot order here must match the order of the array returned by nativeProcess.
         */
        private Result(String[] paths) {
            observationPath = normalize(paths[0]);
            navigationPath = normalize(paths[1]);
            glonassNavigationPath = normalize(paths[2]);
            sbasNavigationPath = normalize(paths[3]);
            qzssNavigationPath = normalize(paths[4]);
            galileoNavigationPath = normalize(paths[5]);
            bdsNavigationPath = normalize(paths[6]);
            irnssNavigationPath = normalize(paths[7]);
            sbasLogPath = normalize(paths[8]);
        }

        /**
         * Collects non-null paths in field order into a nine-slot buffer, then copies only the
         * filled part; with only observation and GPS navigation set it returns a two-element
         * array.
         */
        public String[] existingOutputPaths() {
            String[] values = new String[OUTPUT_COUNT];
            int count = 0;
            if (observationPath != null) values[count++] = observationPath;
            if (navigationPath != null) values[count++] = navigationPath;
            if (glonassNavigationPath != null) values[count++] = glonassNavigationPath;
            if (sbasNavigationPath != null) values[count++] = sbasNavigationPath;
            if (qzssNavigationPath != null) values[count++] = qzssNavigationPath;
            if (galileoNavigationPath != null) values[count++] = galileoNavigationPath;
            if (bdsNavigationPath != null) values[count++] = bdsNavigationPath;
            if (irnssNavigationPath != null) values[count++] = irnssNavigationPath;
            if (sbasLogPath != null) values[count++] = sbasLogPath;

            String[] result = new String[count];
            System.arraycopy(values, 0, result, 0, count);
            return result;
        }

        /**
         * An empty string from native code means no output was produced for that slot.
         */
        private static String normalize(String value) {
            return value == null || value.isEmpty() ? null : value;
        }
    }
}
