/*
 * Sends command frames one at a time through a single daemon worker thread. Callers enqueue
 * requests; the worker sends each in turn, marks it as current and waits on its latch. The wait
 * ends when complete() matches an ACK or NAK by packed group/sub id, when the timeout runs out, or
 * when cancellation wins. Fire-and-forget requests are sent and finished as ACK straight away. A
 * generation counter raised by cancelAll makes requests enqueued earlier finish as CANCELLED when
 * they reach the worker. Completions are invoked only through the callback executor.
 */
package com.dravenix.rtk.bridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends serial commands one at a time and waits for their ACK/NAK responses.
 */
final class SerialCommandDispatcher implements AutoCloseable {
    /**
     * -1 cannot collide with a packed command id, which always lies between 0 and 65535.
     */
    private static final int FIRE_AND_FORGET_ID = -1;

    interface Sender {
        void send(byte[] data) throws IOException;
    }

    enum Result {
        ACK,
        NAK,
        TIMEOUT,
        SEND_ERROR,
        CANCELLED
    }

    interface Completion {
        void onComplete(Result result, int groupId, int subId);
    }

    private final BlockingQueue<Request> queue = new LinkedBlockingQueue<>();
    private final Sender sender;
    private final Executor callbackExecutor;
    private final ExecutorService worker;
    /**
     * Guards current, so complete() and cancelAll() can only match a request once it is current
     * and its data is being sent.
     */
    private final Object currentLock = new Object();
    /**
     * Each request stores the value at enqueue time; a later cancelAll makes the stored value
     * stale.
     */
    private final AtomicLong cancellationGeneration = new AtomicLong();
    private Request current;
    private volatile boolean closed;

    SerialCommandDispatcher(Sender sender, Executor callbackExecutor) {
        this.sender = sender;
        this.callbackExecutor = callbackExecutor;
        // A daemon worker does not keep the JVM alive if close() is never called.
        this.worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "SerialCommandDispatcher");
            thread.setDaemon(true);
            return thread;
        });
        worker.execute(this::runLoop);
    }

    void dispatch(int groupId, int subId, byte[] data, long timeoutMs, Completion completion) {
        // A zero or negative timeout becomes 1 ms; the generation is captured now, not when the
        // worker picks the request up.
        enqueue(new Request(commandId(groupId, subId), groupId, subId, data,
                Math.max(1L, timeoutMs), completion, cancellationGeneration.get()));
    }

    void dispatchFireAndForget(byte[] data) {
        dispatchFireAndForget(data, null);
    }

    void dispatchFireAndForget(byte[] data, Completion completion) {
        enqueue(new Request(FIRE_AND_FORGET_ID, FIRE_AND_FORGET_ID, FIRE_AND_FORGET_ID,
                data, 0L, completion, cancellationGeneration.get()));
    }

    /**
     * Returns true only if the current request has the same packed id and had no result yet; a
     * late or repeated response returns false.
     */
    boolean complete(int groupId, int subId, Result result) {
        if (result != Result.ACK && result != Result.NAK) {
            throw new IllegalArgumentException("Only ACK or NAK can complete a response");
        }
        synchronized (currentLock) {
            if (current == null || current.commandId != commandId(groupId, subId)) {
                return false;
            }
            return current.complete(result);
        }
    }

    void cancelAll() {
        // The increment comes first, so a request enqueued before this point that the drain below
        // misses still cancels itself in process().
        cancellationGeneration.incrementAndGet();
        synchronized (currentLock) {
            if (current != null) {
                current.complete(Result.CANCELLED);
            }
        }
        List<Request> pending = new ArrayList<>();
        // Queued requests that never reached the worker are removed and reported as CANCELLED
        // without being sent.
        queue.drainTo(pending);
        for (Request request : pending) {
            deliver(request, Result.CANCELLED);
        }
    }

    @Override
    public void close() {
        closed = true;
        cancelAll();
        // Interrupts the worker if it is blocked in take(), so that runLoop returns.
        worker.shutdownNow();
    }

    private void enqueue(Request request) {
        if (closed) {
            deliver(request, Result.CANCELLED);
            return;
        }
        queue.offer(request);
        // Re-checking closed after offer covers a close that ran between the first check and the
        // offer; remove succeeds only if the worker has not already taken the request.
        if (closed && queue.remove(request)) {
            deliver(request, Result.CANCELLED);
        }
    }

    private void runLoop() {
        while (!closed && !Thread.currentThread().isInterrupted()) {
            Request request;
            try {
                request = queue.take();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
            process(request);
        }
    }

    private void process(Request request) {
        Result preflight;
        synchronized (currentLock) {
            // A stale generation or a closed dispatcher skips sending and reports CANCELLED.
            if (request.generation != cancellationGeneration.get() || closed) {
                preflight = Result.CANCELLED;
            } else {
                current = request;
                try {
                    // Sending under the lock, with current already set, means a response handled
                    // by complete() finds this request as current.
                    sender.send(request.data);
                    preflight = null;
                } catch (IOException ignored) {
                    // A send failure records SEND_ERROR, so the latch is already released and the
                    // wait below returns at once.
                    request.complete(Result.SEND_ERROR);
                    preflight = null;
                }
            }
        }
        if (preflight != null) {
            deliver(request, preflight);
            return;
        }
        if (request.commandId == FIRE_AND_FORGET_ID) {
            Result result;
            synchronized (currentLock) {
                // If a result is already set, for example SEND_ERROR or CANCELLED, ACK does not
                // replace it, so the stored result is read back.
                request.complete(Result.ACK);
                result = request.result.get();
            }
            synchronized (currentLock) {
                if (current == request) {
                    current = null;
                }
            }
            deliver(request, result);
            return;
        }
        try {
            // The wait ends early when complete() or cancelAll() records a result; otherwise
            // TIMEOUT is recorded, unless a result arrived at the same moment.
            if (!request.completed.await(request.timeoutMs, TimeUnit.MILLISECONDS)) {
                request.complete(Result.TIMEOUT);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            request.complete(Result.CANCELLED);
        }
        Result result = request.result.get();
        // If no result was recorded, the request is reported as ACK.
        if (result == null) {
            result = Result.ACK;
        }
        synchronized (currentLock) {
            if (current == request) {
                current = null;
            }
        }
        deliver(request, result);
    }

    private void deliver(Request request, Result result) {
        // Requests without a completion finish silently.
        if (request.completion == null) {
            return;
        }
        callbackExecutor.execute(() ->
                request.completion.onComplete(result, request.groupId, request.subId));
    }

    private static int commandId(int groupId, int subId) {
        // Keeps the low byte of each part: group 0x12 with sub 0x34 packs to 0x1234, and group
        // 0x112 packs the same as 0x12.
        return ((groupId & 0xFF) << 8) | (subId & 0xFF);
    }

    private static final class Request {
        final int commandId;
        final int groupId;
        final int subId;
        final byte[] data;
        final long timeoutMs;
        final Completion completion;
        final CountDownLatch completed = new CountDownLatch(1);
        final AtomicReference<Result> result = new AtomicReference<>();
        final long generation;

        Request(int commandId, int groupId, int subId, byte[] data, long timeoutMs,
                Completion completion, long generation) {
            this.commandId = commandId;
            this.groupId = groupId;
            this.subId = subId;
            // The copy lets the caller reuse its buffer after dispatch; a null array throws
            // NullPointerException here.
            this.data = Arrays.copyOf(data, data.length);
            this.timeoutMs = timeoutMs;
            this.completion = completion;
            this.generation = generation;
        }

        boolean complete(Result value) {
            // The first result wins; later calls return false and leave the latch and the stored
            // result as they are.
            if (!result.compareAndSet(null, value)) {
                return false;
            }
            completed.countDown();
            return true;
        }
    }
}
