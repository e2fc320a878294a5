/*
 * Runs a plan of commands one step at a time: it sends each step's payload, waits for that step's
 * ack or failure line, then moves on, and reports one Result through the completion callback.
 * Sends, timeouts and completion callbacks all run as tasks on the worker executor, while incoming
 * bytes or lines may arrive on any thread and are matched against the current step under this
 * object's lock. Each queued send and timeout is tagged with the generation and step index, so a
 * task that is out of date does nothing after a cancel or an advance. start must be called once
 * before lines are handled, and close cancels and shuts the worker down only when this session
 * created it.
 */
package com.dravenix.rtk.bridge;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class BleInitialCommandSession implements AutoCloseable {

    /**
     * A thrown IOException ends the session as FAILED, with no retry.
     */
    interface Sender {
        void send(String payload) throws IOException;
    }

    interface Completion {
        void onComplete(Result result);
    }

    /**
     * Called only for acknowledged steps, outside the lock; any RuntimeException it throws is
     * swallowed.
     */
    interface ResponseListener {
        void onResponse(BleInitialCommandPlan.Step step, String response);
    }

    enum Result {
        SUCCESS,
        FAILED,
        CANCELLED
    }

    private enum State {
        IDLE,
        RUNNING,
        FINISHED
    }

    /**
     * QUEUED means the payload has not been sent yet, so matching lines are not taken; SENDING
     * buffers the first matching line; AWAITING_ACK handles lines directly while a timeout is
     * armed.
     */
    private enum SendPhase {
        QUEUED,
        SENDING,
        AWAITING_ACK
    }

    private final BleInitialCommandPlan plan;
    private final Sender sender;
    private final ResponseListener responseListener;
    private final Completion completion;
    private final ScheduledExecutorService worker;
    private final long timeoutMs;
    private final boolean ownsWorker;
    /**
     * Holds partial lines across onBytesReceived calls.
     */
    private final BlePctlResponseFramer responseFramer = new BlePctlResponseFramer();

    private State state = State.IDLE;
    private SendPhase sendPhase = SendPhase.QUEUED;
    private int stepIndex;
    /**
     * Incremented by start and cancel so that tasks queued earlier fail the isCurrentLocked check.
     */
    private long generation;
    /**
     * Set when a required step other than EXIT fails, so that the later EXIT ack is reported as
     * FAILED rather than SUCCESS.
     */
    private boolean aborting;
    private String responseReceivedDuringSend;
    private ScheduledFuture<?> timeoutFuture;

    BleInitialCommandSession(
            BleDeviceConfig config,
            Sender sender,
            Completion completion,
            long timeoutMs) {
        // Builds the plan with includeGnssConfig set to true, uses a no-op response listener and
        // creates and owns its own worker.
        this(config, true, sender, (step, response) -> {
        }, completion, timeoutMs);
    }

    BleInitialCommandSession(
            BleInitialCommandPlan plan,
            Sender sender,
            Completion completion,
            ScheduledExecutorService worker,
            long timeoutMs) {
        // A worker passed in by the caller is never shut down by close.
        this(plan, sender, (step, response) -> {
        }, completion, worker, timeoutMs, false);
    }

    BleInitialCommandSession(
            BleInitialCommandPlan plan,
            Sender sender,
            ResponseListener responseListener,
            Completion completion,
            ScheduledExecutorService worker,
            long timeoutMs) {
        this(plan, sender, responseListener, completion, worker, timeoutMs, false);
    }

    private BleInitialCommandSession(
            BleInitialCommandPlan plan,
            Sender sender,
            ResponseListener responseListener,
            Completion completion,
            ScheduledExecutorService worker,
            long timeoutMs,
            boolean ownsWorker) {
        this.plan = plan;
        this.sender = sender;
        this.responseListener = responseListener;
        this.completion = completion;
        this.worker = worker;
        // Clamped so that a zero or negative timeout becomes 1 ms.
        this.timeoutMs = Math.max(1L, timeoutMs);
        this.ownsWorker = ownsWorker;
    }

    BleInitialCommandSession(
            BleDeviceConfig config,
            boolean includeGnssConfig,
            Sender sender,
            ResponseListener responseListener,
            Completion completion,
            long timeoutMs) {
        this(new BleInitialCommandPlan(config, includeGnssConfig), sender, responseListener, completion,
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "BleInitialCommandSession");
                    thread.setDaemon(true);
                    return thread;
                }), timeoutMs, true);
    }

    void start() {
        final long currentGeneration;
        synchronized (this) {
            if (state != State.IDLE) {
                throw new IllegalStateException("BLE initial command session already started");
            }
            state = State.RUNNING;
            stepIndex = 0;
            sendPhase = SendPhase.QUEUED;
            responseReceivedDuringSend = null;
            generation++;
            currentGeneration = generation;
        }
        // Queued outside the lock, and the send itself happens later on the worker.
        queueSend(currentGeneration, 0);
    }

    /**
     * Returns true when the line was taken as the current step's ack or failure, including one
     * buffered during a send, and false otherwise so the caller can route the line elsewhere.
     */
    boolean onLineReceived(String line) {
        long nextGeneration;
        int nextIndex;
        Result finished;
        BleInitialCommandPlan.Step responseStep;
        synchronized (this) {
            if (state != State.RUNNING) {
                return false;
            }
            BleInitialCommandPlan.Command command = plan.get(stepIndex);
            boolean failure = command.matchesFailure(line);
            boolean ack = command.matchesAck(line);
            if (!failure && !ack) {
                return false;
            }
            // A matching line that arrives before the send has even started is not treated as a
            // reply to this step.
            if (sendPhase == SendPhase.QUEUED) {
                return false;
            }
            if (sendPhase == SendPhase.SENDING) {
                // Keep the first response until send() returns; it is replayed afterwards.
                if (responseReceivedDuringSend == null) {
                    responseReceivedDuringSend = line;
                }
                return true;
            }
            // -1 and null mean there is no follow-up send, listener call or completion.
            nextGeneration = -1L;
            nextIndex = -1;
            finished = null;
            responseStep = null;
            if (failure) {
                cancelTimeoutLocked();
                // A failed optional step is skipped without calling the listener, and the next
                // step is queued.
                if (command.isOptional()) {
                    nextIndex = stepIndex + 1;
                    stepIndex = nextIndex;
                    sendPhase = SendPhase.QUEUED;
                    nextGeneration = generation;
                } else if (command.getStep() == BleInitialCommandPlan.Step.EXIT) {
                    finished = finishLocked(Result.FAILED);
                } else {
                    // Jump to the last step; the session reports FAILED once it is acknowledged.
                    aborting = true;
                    // For example, in a 5-step plan a failure at step 1 jumps to index 4, so the
                    // closing step still runs before FAILED is reported.
                    nextIndex = plan.size() - 1;
                    stepIndex = nextIndex;
                    sendPhase = SendPhase.QUEUED;
                    nextGeneration = generation;
                }
            } else {
                cancelTimeoutLocked();
                responseStep = command.getStep();
                if (command.getStep() == BleInitialCommandPlan.Step.EXIT) {
                    finished = finishLocked(aborting ? Result.FAILED : Result.SUCCESS);
                } else {
                    nextIndex = stepIndex + 1;
                    stepIndex = nextIndex;
                    sendPhase = SendPhase.QUEUED;
                    nextGeneration = generation;
                }
            }
        }
        // Callbacks run after the lock is released, in this order: listener, next send,
        // completion.
        if (responseStep != null) {
            try {
                responseListener.onResponse(responseStep, line);
            } catch (RuntimeException ignored) {
            }
        }
        if (nextIndex >= 0) {
            queueSend(nextGeneration, nextIndex);
        }
        if (finished != null) {
            deliverCompletion(finished);
        }
        return true;
    }

    boolean onBytesReceived(byte[] bytes) {
        boolean consumed = false;
        // One chunk can complete several lines, and each is offered in turn; the result is true if
        // any of them was taken.
        for (String line : responseFramer.accept(bytes)) {
            consumed |= onLineReceived(line);
        }
        return consumed;
    }

    void cancel() {
        final Result finished;
        synchronized (this) {
            if (state == State.FINISHED) {
                return;
            }
            // The bump makes any queued send or running timeout for this run stale.
            generation++;
            cancelTimeoutLocked();
            finished = finishLocked(Result.CANCELLED);
        }
        deliverCompletion(finished);
    }

    private void queueSend(long expectedGeneration, int expectedIndex) {
        // Sending on the worker keeps threads that deliver incoming lines from blocking in send.
        worker.execute(() -> sendCurrent(expectedGeneration, expectedIndex));
    }

    private void sendCurrent(long expectedGeneration, int expectedIndex) {
        final String payload;
        synchronized (this) {
            if (!isCurrentLocked(expectedGeneration, expectedIndex)) {
                return;
            }
            sendPhase = SendPhase.SENDING;
            responseReceivedDuringSend = null;
            payload = plan.get(stepIndex).getPayload();
        }
        try {
            // The send runs without the lock, so replies that arrive meanwhile can take the lock
            // and be buffered while the phase is SENDING.
            sender.send(payload);
        } catch (IOException e) {
            handleAttemptFailure(expectedGeneration, expectedIndex);
            return;
        }
        final String responseReceived;
        synchronized (this) {
            // Checked again because a cancel or a timeout can happen while send blocks.
            if (!isCurrentLocked(expectedGeneration, expectedIndex)) {
                return;
            }
            sendPhase = SendPhase.AWAITING_ACK;
            responseReceived = responseReceivedDuringSend;
            responseReceivedDuringSend = null;
            // A timeout is armed only when no reply came during the send; otherwise the buffered
            // reply is replayed below instead.
            if (responseReceived == null) {
                timeoutFuture = worker.schedule(
                        () -> handleAttemptFailure(expectedGeneration, expectedIndex),
                        timeoutMs, TimeUnit.MILLISECONDS);
            }
        }
        if (responseReceived != null) {
            // The phase is now AWAITING_ACK, so the replayed line goes through the normal ack and
            // failure handling.
            onLineReceived(responseReceived);
        }
    }

    /**
     * Shared by send IOExceptions and timeouts; both end the session as FAILED directly, without
     * the abort path that still runs the last step.
     */
    private void handleAttemptFailure(long expectedGeneration, int expectedIndex) {
        final Result finished;
        synchronized (this) {
            if (!isCurrentLocked(expectedGeneration, expectedIndex)) {
                return;
            }
            cancelTimeoutLocked();
            sendPhase = SendPhase.QUEUED;
            responseReceivedDuringSend = null;
            finished = finishLocked(Result.FAILED);
        }
        deliverCompletion(finished);
    }

    private boolean isCurrentLocked(long expectedGeneration, int expectedIndex) {
        return state == State.RUNNING
                && generation == expectedGeneration
                && stepIndex == expectedIndex;
    }

    private void cancelTimeoutLocked() {
        if (timeoutFuture != null) {
            // The cancel does not interrupt a timeout that is already running; that task is
            // stopped by isCurrentLocked once the state has changed.
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    /**
     * The caller must pass the returned result to deliverCompletion after leaving the lock.
     */
    private Result finishLocked(Result result) {
        state = State.FINISHED;
        cancelTimeoutLocked();
        return result;
    }

    private void deliverCompletion(Result result) {
        // The completion runs on the worker, never on the thread that caused it.
        worker.execute(() -> completion.onComplete(result));
    }

    @Override
    public void close() {
        cancel();
        if (ownsWorker) {
            worker.shutdownNow();
        }
    }
}
