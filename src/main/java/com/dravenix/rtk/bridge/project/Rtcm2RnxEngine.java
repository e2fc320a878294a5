/*
 * Checks the input and output paths, creates the output folder, runs an Rtcm2Rnx conversion on a
 * background thread and reports the outcome through Listener callbacks, which run on that thread.
 * start clears the cancel flag and queues one job. cancel only sets the flag. The job checks the
 * flag once before onStarted and once after process returns, so a conversion already under way
 * still runs to the end and then reports onCancelled. All queued jobs share one flag, so each
 * start also clears a cancel that was asked for earlier.
 */
package com.dravenix.rtk.bridge.project;

import com.dravenix.rtk.bridge.Rtcm2Rnx;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the {@code RTCM2RNX} conversion on a single background thread and
 * reports progress through a {@link Listener}.
 */
public final class Rtcm2RnxEngine {

    public interface Listener {
        void onStarted(File rtcm3File, File requestedOutput);
        void onCompleted(File rtcm3File, File requestedOutput,
                         String[] producedRinexPaths);
        void onFailed(String message);
        void onCancelled();
    }

    private static final String TAG = "Rtcm2RnxEngine";

    /**
     * A single worker thread makes queued conversions run one after another, in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public void start(File rtcm3File, File requestedOutput,
                      File auxiliaryOutput, Listener listener) {
        cancelled.set(false);
        executor.execute(() -> runConversion(rtcm3File, requestedOutput,
                auxiliaryOutput, listener));
    }

    public void cancel() {
        cancelled.set(true);
    }

    public void close() {
        cancel();
        // shutdownNow interrupts the running job and drops any queued jobs; later start calls are
        // rejected by the executor with RejectedExecutionException.
        executor.shutdownNow();
    }

    private void runConversion(File rtcm3File, File requestedOutput,
                               File auxiliaryOutput, Listener listener) {
        try {
            validateRtcm3File(rtcm3File);
            validateStreamPath(requestedOutput);
            if (auxiliaryOutput != null) validateStreamPath(auxiliaryOutput);

            // getParentFile returns null for a bare file name, and then no directory is created.
            File parent = requestedOutput.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Unable to create RINEX output directory: "
                        + parent.getAbsolutePath());
            }

            if (cancelled.get()) {
                listener.onCancelled();
                return;
            }
            listener.onStarted(rtcm3File, requestedOutput);

            Rtcm2Rnx.Result result = new Rtcm2Rnx().process(rtcm3File,
                    requestedOutput, auxiliaryOutput);
            if (cancelled.get()) {
                listener.onCancelled();
                return;
            }
            // Only the paths the result reports are passed on; an empty array goes to the catch
            // block and becomes onFailed.
            String[] outputs = result.existingOutputPaths();
            if (outputs.length == 0) {
                throw new IllegalStateException("RTCM2RNX did not produce any RINEX files");
            }
            listener.onCompleted(rtcm3File, requestedOutput, outputs);
        } catch (Exception e) {
            AppLogger.e(TAG, "RTCM2RNX conversion failed", e);
            // Exceptions with no message, such as a bare NullPointerException, fall back to
            // toString so the listener always gets some text.
            listener.onFailed(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static void validateRtcm3File(File file) {
        validateStreamPath(file);
        // isFile is false for directories and for missing files, so both are rejected, as is a
        // zero-byte file.
        if (!file.isFile() || file.length() == 0) {
            throw new IllegalArgumentException("Base RTCM3 file is missing or empty");
        }
    }

    /**
     * The check runs on the absolute path, so a relative name is first resolved against the
     * working directory; for example "/data/a::b.rtcm3" is rejected before RTKLIB ever sees it.
     */
    static void validateStreamPath(File file) {
        String path = file.getAbsolutePath();
        if (path.contains("::")) {
            throw new IllegalArgumentException(
                    "RTKLIB file paths cannot contain the reserved sequence '::'");
        }
    }
}
