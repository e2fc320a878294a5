/*
 * Runs PPK2RTKP processing of a rover and a base RTCM3 file on a single background thread and
 * reports through a Listener. Each start queues one replay. runReplay validates paths, runs the
 * processor and converts its result into a ReplayStatus. It rejects runs without a base position,
 * observations or solutions, then adds the base reference header through PpkPositionFile before
 * finalizing the output. Cancellation is checked before processing begins and again after it
 * returns. Any failure deletes the partial file and ends in onFailed.
 */
package com.dravenix.rtk.bridge.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravenix.rtk.bridge.PPK2RTKP;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Serial, cancellable RTCM3 replay that writes a PPK solution file. */
public final class PpkReplayEngine {
    /**
     * Every callback is invoked on the engine's worker thread.
     */
    public interface Listener {
        void onStarted(@NonNull File outputFile);

        void onProgress(@NonNull ReplayStatus status);

        void onCompleted(@NonNull File outputFile, @NonNull ReplayStatus status);

        void onCancelled();

        void onFailed(@NonNull String reason);
    }

    public static final class ReplayStatus {
        public final boolean running;
        public final boolean roverEnd;
        public final boolean baseEnd;
        public final int roverObservationMessages;
        public final int baseObservationMessages;
        public final int bufferedSolutions;
        public final int droppedEpochs;
        public final int lastSolutionStatus;
        public final boolean basePositionAvailable;
        public final int floatSolutions;
        public final int fixedSolutions;

        /**
         * Reads a fixed layout of 11 ints. Index 0 is running, 1 rover end, 2 base end, 3 and 4
         * the rover and base observation counts, 5 solutions, 6 dropped epochs, 7 last solution
         * status, 8 the base position flag, and 9 and 10 the float and fixed counts. A nonzero
         * value means true for the flags.
         */
        private ReplayStatus(@NonNull int[] status) {
            running = status[0] != 0;
            roverEnd = status[1] != 0;
            baseEnd = status[2] != 0;
            roverObservationMessages = status[3];
            baseObservationMessages = status[4];
            bufferedSolutions = status[5];
            droppedEpochs = status[6];
            lastSolutionStatus = status[7];
            basePositionAvailable = status[8] != 0;
            floatSolutions = status[9];
            fixedSolutions = status[10];
        }

        @NonNull
        static ReplayStatus from(@Nullable int[] status) {
            // A null or short array yields an all-zero status instead of an index error.
            return status == null || status.length < 11
                ? new ReplayStatus(new int[11]) : new ReplayStatus(status);
        }

        @NonNull
        static ReplayStatus from(@NonNull PPK2RTKP.Result result) {
            // Builds a finished status: not running, with both ends reached. Dropped epochs are
            // the sum of the duplicate, repeated and backwards epoch counts. The status slot is 1
            // when any fixed solution exists, otherwise 2 when any float solution exists,
            // otherwise 0. For example, 0 fixed and 5 float gives 2.
            return new ReplayStatus(new int[]{
                0, 1, 1,
                result.roverObservationSets,
                result.baseObservationSets,
                result.solutions,
                result.duplicateObservations + result.roverRepeatedEpochSets
                    + result.baseRepeatedEpochSets + result.roverBackwardsEpochSets
                    + result.baseBackwardsEpochSets,
                result.fixedSolutions > 0 ? 1 : result.floatSolutions > 0 ? 2 : 0,
                hasBasePosition(result) ? 1 : 0,
                result.floatSolutions,
                result.fixedSolutions
            });
        }

        private static boolean hasBasePosition(@NonNull PPK2RTKP.Result result) {
            // Uses the same finite and bounds checks as PpkPositionFile.parseReferencePosition, so
            // a position accepted here is also accepted when the written header is read back.
            return Double.isFinite(result.baseLatitude)
                && Double.isFinite(result.baseLongitude)
                && Double.isFinite(result.baseEllipsoidalHeight)
                && result.baseLatitude >= -90.0 && result.baseLatitude <= 90.0
                && result.baseLongitude >= -180.0 && result.baseLongitude <= 180.0;
        }

        @NonNull
        public String summary() {
            return String.format(Locale.US, "Rover=%d Base=%d Solutions=%d Float=%d Fix=%d Dropped=%d",
                roverObservationMessages, baseObservationMessages,
                bufferedSolutions, floatSolutions, fixedSolutions, droppedEpochs);
        }
    }

    private static final String TAG = "PpkReplayEngine";

    /**
     * There is one worker thread, so queued replays run one after another in start order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicInteger startCount = new AtomicInteger();
    /**
     * Highest replay id covered by the latest cancel. A replay whose id is at or below it starts
     * cancelled.
     */
    private final AtomicInteger cancelledThrough = new AtomicInteger();

    public void start(@NonNull File roverFile, @NonNull File baseFile,
                      @NonNull File outputFile, @NonNull String navigationPath,
                      @NonNull Listener listener) {
        // Clears any earlier cancel when this replay begins, so it is not cancelled straight away
        // unless cancel() was called after it was started. Once close() has run, the executor
        // rejects new work.
        int replayId = startCount.incrementAndGet();
        executor.execute(() -> {
            // For example, starts 1 and 2 are queued, cancel() sets cancelledThrough to 2, and
            // then start 3 arrives. Replays 1 and 2 each find themselves cancelled, while replay 3
            // runs.
            cancelled.set(cancelledThrough.get() >= replayId);
            runReplay(roverFile, baseFile, outputFile, navigationPath, listener);
        });
    }

    public void cancel() {
        // The flag covers the replay already running, and cancelledThrough covers the ones still
        // queued. A queued task resets the flag from cancelledThrough when it starts.
        cancelledThrough.set(startCount.get());
        cancelled.set(true);
    }

    public void close() {
        cancel();
        // shutdownNow also discards replays still waiting in the queue, so their listeners receive
        // no callback.
        executor.shutdownNow();
    }

    private void runReplay(@NonNull File roverFile,
                           @NonNull File baseFile,
                           @NonNull File outputFile,
                           @NonNull String navigationPath,
                           @NonNull Listener listener) {
        // Solutions are written to a .part file that is renamed to the result once complete.
        File partFile = new File(outputFile.getAbsolutePath() + ".part");
        // The trace file path is derived from the output file and handed to the processor.
        File traceFile = PpkReplayFiles.traceFileForResult(outputFile);
        try {
            validateRtcm3File("Rover", roverFile);
            validateRtcm3File("Base", baseFile);
            validateStreamPath(outputFile);
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Unable to create results directory: " + parent.getAbsolutePath());
            }
            if (partFile.exists() && !partFile.delete()) {
                throw new IllegalStateException("Unable to replace partial result: " + partFile.getName());
            }
            // First cancellation check, after validation and before onStarted or any processing.
            if (cancelled.get()) {
                listener.onCancelled();
                return;
            }

            listener.onStarted(outputFile);
            PPK2RTKP.Result result = new PPK2RTKP().process(
                roverFile, baseFile, partFile, new File(navigationPath), traceFile);
            ReplayStatus finalStatus = ReplayStatus.from(result);
            // The finished status is sent as a progress update before the checks below, so the
            // listener sees the counts even when the run then fails.
            listener.onProgress(finalStatus);

            // Each failed check throws into the catch below, which deletes the partial file and
            // reports the message through onFailed.
            if (!finalStatus.basePositionAvailable) {
                throw new IllegalStateException(
                    "Base RTCM3 does not provide a usable 1005/1006 position");
            }
            if (finalStatus.roverObservationMessages == 0) {
                throw new IllegalStateException("No Rover RTCM3 observations were decoded");
            }
            if (finalStatus.baseObservationMessages == 0) {
                throw new IllegalStateException("No Base RTCM3 observations were decoded");
            }
            if (finalStatus.bufferedSolutions == 0) {
                throw new IllegalStateException("PPK processing completed without producing a position solution");
            }

            // Second cancellation check. A cancel() made during processing takes effect here and
            // discards the finished output.
            if (cancelled.get()) {
                deleteQuietly(partFile);
                listener.onCancelled();
                return;
            }
            // Adds the base reference line, so PpkPositionFile.read, which requires one, can load
            // the result.
            PpkPositionFile.prependReferencePosition(partFile,
                new PpkPositionFile.BasePosition(result.baseLatitude,
                    result.baseLongitude, result.baseEllipsoidalHeight));
            // Any existing result is deleted first, because File.renameTo onto an existing file
            // can fail depending on the platform.
            if (outputFile.exists() && !outputFile.delete()) {
                throw new IllegalStateException("Unable to replace existing PPK result: " + outputFile.getName());
            }
            if (!partFile.renameTo(outputFile)) {
                throw new IllegalStateException("Unable to finalize PPK result: " + outputFile.getName());
            }
            listener.onCompleted(outputFile, finalStatus);
        } catch (Exception error) {
            deleteQuietly(partFile);
            AppLogger.e(TAG, "PPK replay failed", error);
            listener.onFailed(error.getMessage() != null
                ? error.getMessage() : error.toString());
        }
    }

    private static void deleteQuietly(@NonNull File file) {
        if (file.exists() && !file.delete()) {
            AppLogger.w(TAG, "Unable to remove partial PPK result: " + file.getAbsolutePath());
        }
    }

    private static void validateRtcm3File(@NonNull String role, @NonNull File file)
            throws IOException {
        // The path rule is checked before existence, so a path containing the reserved sequence is
        // reported as such even when the file is missing.
        validateStreamPath(file);
        if (!file.isFile() || file.length() == 0L) {
            throw new IllegalArgumentException(role + " RTCM3 file is missing or empty");
        }
    }

    // "::" is a reserved sequence in stream paths, so paths containing it are rejected.
    static void validateStreamPath(@NonNull File file) {
        String path = file.getAbsolutePath();
        if (path.contains("::")) {
            throw new IllegalArgumentException(
                "PPK file paths cannot contain the reserved sequence '::'");
        }
    }

}
