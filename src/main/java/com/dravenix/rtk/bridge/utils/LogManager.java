/*
 * Writes raw byte chunks to a dated file through a bounded queue and one low-priority background
 * thread. appendLog copies each chunk into the queue. The worker polls the queue and calls
 * writeToFile, which opens the file through initLogFile on the first chunk. Stream and file fields
 * are guarded by the instance lock, while the counters and the running flag are atomics. close
 * stops new input, lets the worker drain the queue, then waits on a latch for up to 10 seconds.
 * flush waits for the queue to empty, then flushes the buffer.
 */
package com.dravenix.rtk.bridge.utils;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LogManager {
    private static final String TAG = "LogManager";
    /**
     * Once 5000 chunks are waiting, appendLog discards the oldest to make room.
     */
    private static final int QUEUE_CAPACITY = 5000;
    private static final int POLL_TIMEOUT_MS = 100;  // queue poll interval

    private final BlockingQueue<byte[]> logQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private final ExecutorService executorService;
    /**
     * Starts true; close sets it false once. After that appendLog ignores input, and the worker
     * exits once the queue is empty.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Counted down in the worker's finally block, after the stream is closed, so close can wait
     * for the last write.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    private final LogConfig config;
    private final String instanceName;
    private LogErrorListener errorListener;

    private BufferedOutputStream outputStream;
    private final SimpleDateFormat fileNameFormat;

    private String pathDir;
    private File currentLogFile;
    private long startTimestamp;
    /**
     * True when the most recent initLogFile found no existing file of that name.
     */
    private boolean isNewFile;

    private final AtomicLong droppedPackets = new AtomicLong(0);
    private final AtomicLong totalPackets = new AtomicLong(0);

    public LogManager(Context context, String pathDir, LogConfig config) {
        // With a null config the instance name is "Default", and the other constructor substitutes
        // a fresh LogConfig.
        this(context, pathDir, config, config != null ? config.getFilePrefix() : "Default");
    }

    public LogManager(Context context, String pathDir, LogConfig config, String instanceName) {
        this.pathDir = pathDir != null ? pathDir : "";
        this.config = config != null ? config : new LogConfig();
        this.instanceName = instanceName != null ? instanceName : "Default";

        // Locale.US and the configured zone make the file name independent of the device's locale
        // and zone settings.
        this.fileNameFormat = new SimpleDateFormat(this.config.getDateFormat(), Locale.US);
        this.fileNameFormat.setTimeZone(TimeZone.getTimeZone(this.config.getTimeZone()));

        // A single thread takes chunks from a FIFO queue, so they reach the file in the order they
        // were queued.
        this.executorService = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LogManager-" + this.instanceName);
            t.setPriority(Thread.MIN_PRIORITY);  // Lowest priority
            return t;
        });
        // The worker starts at once, but no file exists until the first chunk arrives.
        startProcessingThread();

        AppLogger.i(TAG, "LogManager [" + this.instanceName + "] created, pathDir: " + this.pathDir);
    }

    private void startProcessingThread() {
        executorService.submit(() -> {
            try {
                // The loop keeps running after close until the queue is empty, so chunks accepted
                // before close are still written.
                while (isRunning.get() || !logQueue.isEmpty()) {
                    try {
                        // Poll with timeout to handle both normal and shutdown cases
                        byte[] data = logQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        // A null chunk means the 100 ms poll timed out; the loop then re-checks
                        // the flag, so close is noticed within about that time.
                        if (data != null) {
                            writeToFile(data);
                        }
                    } catch (IOException e) {
                        // A failed write is reported, and the loop keeps taking later chunks.
                        notifyError(e, "processLogQueue");
                    } catch (InterruptedException e) {
                        // Thread interrupted during shutdown — exit loop
                        Thread.currentThread().interrupt();
                        // Breaking out still reaches drainQueue. Its non-blocking poll is not
                        // affected by the restored interrupt flag.
                        break;
                    }
                }
                // Drain remaining queue items before exit
                drainQueue();
            } catch (Exception e) {
                // Any other exception leaves the loop here, and drainQueue is skipped.
                notifyError(e, "processLogQueue");
            } finally {
                // Runs on every exit path, so buffered bytes reach the disk before close stops
                // waiting on the latch.
                closeCurrentStream();
                shutdownLatch.countDown();
                AppLogger.d(TAG, "[" + instanceName + "] Processing thread stopped");
            }
        });
    }

    /**
     * Drain all remaining items from the queue, writing to file.
     * Called when the processing loop ends.
     */
    private void drainQueue() {
        byte[] data;
        // The non-blocking poll returns null as soon as the queue is empty. A failed write is
        // reported, and the next chunk is still tried.
        while ((data = logQueue.poll()) != null) {
            try {
                writeToFile(data);
            } catch (IOException e) {
                notifyError(e, "drainQueue");
            }
        }
    }

    private void writeToFile(byte[] data) throws IOException {
        // The lock stops writes from overlapping initLogFile, flush and close, which also replace
        // or use outputStream.
        synchronized (this) {
            if (outputStream == null) {
                // If the open fails, outputStream stays null and the chunk is skipped without
                // writing. The next chunk then retries the open.
                initLogFile();
            }
            if (outputStream != null) {
                outputStream.write(data);
            }
        }
    }

    public void setErrorListener(LogErrorListener listener) {
        this.errorListener = listener;
    }

    public void setPathDir(String pathDir) {
        synchronized (this) {
            // Takes effect only at the next initLogFile; a file that is already open stays where
            // it is.
            this.pathDir = pathDir != null ? pathDir : "";
        }
    }

    public void updateEndTime() {
        // No-op: Raw logging doesn't track end time
    }

    public synchronized void initLogFile() {
        // Closing first means a repeated call releases the previous stream before opening the new
        // or same-day file.
        closeCurrentStream();

        startTimestamp = System.currentTimeMillis();
        File dir = new File(pathDir);

        // A failed mkdirs is only logged. The open below then fails and is reported through
        // notifyError.
        if (!dir.exists() && !dir.mkdirs()) {
            AppLogger.e(TAG, "[" + instanceName + "] Failed to create log directory: " + pathDir);
        }

        // With "yyyyMMdd", two opens on the same day get the same name; the file is appended to,
        // so what was logged earlier that day stays.
        String timestamp = fileNameFormat.format(new Date(startTimestamp));
        // With the defaults the name is "RTKBridge_", then the eight-digit date, then ".log".
        String fileName = config.getFilePrefix() + timestamp;

        currentLogFile = new File(dir, fileName + config.getFileExtension());
        // Checked before opening, because the append-mode open creates the file.
        isNewFile = !currentLogFile.exists();

        try {
            outputStream = new BufferedOutputStream(
                new FileOutputStream(currentLogFile, true),  // true = append if exists
                config.getBufferSize()
            );
            AppLogger.i(TAG, "[" + instanceName + "] Raw log file created: " + currentLogFile.getAbsolutePath());
        } catch (IOException e) {
            notifyError(e, "initLogFile");
        }
    }

    /**
     * Append a copy of the chunk to the log queue (non-blocking).
     * When the queue is full, the oldest entry is dropped.
     */
    public void appendLog(byte[] data) {
        // Empty chunks, and chunks arriving after close, are ignored and not counted.
        if (data == null || data.length == 0 || !isRunning.get()) {
            return;
        }

        // Counts every accepted chunk, including ones dropped later.
        totalPackets.incrementAndGet();

        // Copied so the caller can reuse its buffer as soon as the call returns.
        byte[] dataCopy = new byte[data.length];
        System.arraycopy(data, 0, dataCopy, 0, data.length);

        // When 5000 are queued, the oldest chunk is removed and counted, and the new one is
        // offered again. If another thread fills that slot first, the new chunk is counted too, so
        // one call can add 2 to droppedPackets.
        if (!logQueue.offer(dataCopy)) {
            logQueue.poll();
            droppedPackets.incrementAndGet();

            if (!logQueue.offer(dataCopy)) {
                droppedPackets.incrementAndGet();
            }
        }
    }

    public void appendLog(byte[] data, int offset, int length) {
        // Out-of-range input returns without notice. Example: offset 4 with length 8 on a 10-byte
        // array fails because 12 > 10.
        if (data == null || offset < 0 || length <= 0 || offset + length > data.length) {
            return;
        }

        byte[] subData = new byte[length];
        System.arraycopy(data, offset, subData, 0, length);
        appendLog(subData);
    }

    public void flush() {
        // Returns at once after close, since close has already flushed and closed the stream.
        if (!isRunning.get()) return;

        // Wait for the queue to empty (with timeout)
        long timeout = 5000; // 5 seconds max wait
        long start = System.currentTimeMillis();
        // Checks every 10 ms for up to 5 s. The queue is already empty once the worker takes the
        // last chunk, which can be before that chunk is written.
        while (!logQueue.isEmpty() && (System.currentTimeMillis() - start) < timeout) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Taking the lock makes this flush wait for any write in progress.
        synchronized (this) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException e) {
                    notifyError(e, "flush");
                }
            }
        }
    }

    private void closeCurrentStream() {
        // Null before the first chunk and after any earlier close.
        if (outputStream == null) {
            return;
        }

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            notifyError(e, "closeCurrentStream");
        } finally {
            // Cleared even when close throws, so the next writeToFile opens a new stream rather
            // than reusing the old one.
            outputStream = null;
        }
    }

    private void notifyError(Exception e, String context) {
        // Only the message is logged here, not the stack trace.
        AppLogger.e(TAG, "[" + instanceName + "] Error in " + context + ": " + e.getMessage());

        if (errorListener != null) {
            IOException ioException;
            if (e instanceof IOException) {
                ioException = (IOException) e;
            } else {
                // The listener accepts only IOException, so other exceptions from the worker are
                // wrapped, with the original kept as the cause.
                ioException = new IOException("Log error: " + e.getMessage(), e);
            }
            errorListener.onError(ioException, context);
        }
    }

    public void close() {
        // compareAndSet lets only the first caller through; later calls return at once.
        if (!isRunning.compareAndSet(true, false)) {
            return;  // Already closed
        }

        AppLogger.i(TAG, "[" + instanceName + "] Closing... (queued: " + logQueue.size()
                + ", dropped: " + droppedPackets.get() + "/" + totalPackets.get() + ")");

        // Wait for processing thread to finish (with timeout)
        executorService.shutdown();
        try {
            // shutdown only blocks new tasks; the worker still drains the queue. After 10 s,
            // shutdownNow interrupts it, which sends the loop on to drainQueue.
            if (!shutdownLatch.await(10, TimeUnit.SECONDS)) {
                AppLogger.w(TAG, "[" + instanceName + "] Shutdown timeout, forcing...");
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            AppLogger.w(TAG, "[" + instanceName + "] Shutdown interrupted");
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        synchronized (this) {
            // If the worker has already closed the stream, outputStream is null and this returns
            // at once.
            closeCurrentStream();
        }
        AppLogger.i(TAG, "[" + instanceName + "] Closed");
    }

    public boolean isNewFile() {
        // Set on every open: true when the file did not exist before. Never reset in this class.
        return isNewFile;
    }

    public File getCurrentLogFile() {
        // Null until the first chunk opens a file.
        return currentLogFile;
    }

    public long getStartTimestamp() {
        // Zero until initLogFile first runs; it is reset on every later call.
        return startTimestamp;
    }

    /**
     * Get count of dropped packets due to queue overflow.
     */
    public long getDroppedPackets() {
        return droppedPackets.get();
    }

    /**
     * Get total packets received.
     */
    public long getTotalPackets() {
        return totalPackets.get();
    }

    /**
     * Get current queue size.
     */
    public int getQueueSize() {
        // Counts chunks waiting to be written, not bytes.
        return logQueue.size();
    }

    /**
     * Check if the log manager is still running (not closed).
     */
    public boolean isRunning() {
        return isRunning.get();
    }
}
