/*
 * Runs a byte stream over a BLE peripheral that exposes the Nordic UART Service, using one
 * characteristic for outgoing writes and notifications on the other for incoming bytes. Setup is a
 * chain of asynchronous GATT callbacks: openGatt, then connection state, MTU request, service
 * discovery, enabling notifications, and finally the descriptor-write callback, which calls
 * notifyConnected. Outgoing data is split into MTU-sized chunks, and each chunk waits for its
 * write callback through a handshake guarded by characteristicWriteLock. Every failure goes
 * through handleConnectionFailure, which either schedules a delayed reconnect on the main looper
 * or reports to the listener. A generation counter that grows with each completed link lets
 * callers make sure a write still targets the link they started with.
 */
package com.dravenix.rtk.bridge.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.dravenix.rtk.bridge.BleDeviceConfig;
import com.dravenix.rtk.bridge.DeviceOperatingMode;
import com.dravenix.rtk.bridge.SerialListener;
import com.dravenix.rtk.bridge.TransportType;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * LinkTransport implementation for BLE Nordic UART Service (NUS).
 */
public final class BleSerialTransport implements LinkTransport {

    private static final String TAG = "BleSerialTransport";

    /** Default characteristic UUIDs for Nordic UART Service */
    private static final UUID UART_SERVICE_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Characteristic that outgoing bytes are written to; it is stored in rxCharacteristic.
     */
    private static final UUID UART_RX_CHAR_UUID =
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Characteristic whose notifications carry incoming bytes; it is stored in txCharacteristic.
     */
    private static final UUID UART_TX_CHAR_UUID =
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Client Characteristic Configuration descriptor. Writing the enable-notification value to it
     * on the incoming characteristic is the last setup step before the link counts as connected.
     */
    private static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Delay before attemptReconnect runs. scheduleReconnect keeps at most one reconnect pending at
     * a time.
     */
    private static final long RECONNECT_DELAY_MS = 3000L;
    /**
     * MTU requested after connecting; it also caps the write chunk size at 512 bytes.
     */
    private static final int DESIRED_MTU = 512;
    /**
     * Floor for the chunk size, matching the default 23-byte MTU minus the 3-byte ATT header.
     */
    private static final int DEFAULT_MAX_CHUNK_SIZE = 20;
    /**
     * If onCharacteristicWrite has not arrived by this time, awaitWriteCallback tears the link
     * down.
     */
    private static final long WRITE_CALLBACK_TIMEOUT_MS = 5000L;
    /**
     * Each chunk gets up to three submissions, with a 50 ms sleep before each retry.
     */
    private static final int WRITE_RETRY_COUNT = 3;
    private static final int WRITE_RETRY_DELAY_MS = 50;

    private final Context appContext;
    private final BluetoothDevice bluetoothDevice;
    private final BleDeviceConfig deviceConfig;
    /**
     * Runs reconnects and posts the connect and disconnect callbacks, so listeners receive those
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending reconnect.
     */
    private final Runnable reconnectRunnable = this::attemptReconnect;

    /**
     * Serializes whole writeForConnection calls, so chunks from two callers never interleave and
     * at most one GATT write is in flight.
     */
    private final Object writeOperationLock = new Object();
    /**
     * Guards the pending-write fields. It is also the monitor that onCharacteristicWrite and
     * closeGatt notify to wake a waiting writer.
     */
    private final Object characteristicWriteLock = new Object();

    private volatile SerialListener listener;
    private volatile BluetoothGatt bluetoothGatt;
    private volatile boolean connected;
    /**
     * Incremented by notifyConnected each time a link finishes setup. A write tagged with an older
     * value fails instead of reaching a newer link.
     */
    private volatile long connectionGeneration;
    /**
     * Copied from wasConnected when a link comes up, so it is false for the first link and true
     * for later ones.
     */
    private volatile boolean currentConnectionReconnect;
    private volatile boolean reconnectScheduled;
    /**
     * Set at the first successful setup and kept across reconnects. It chooses between reporting a
     * disconnect and reporting a connect error, and it feeds the reconnect policy.
     */
    private volatile boolean wasConnected;
    /**
     * Set by disconnect and cleared by connect. While it is set, isCurrentGatt rejects every
     * callback and no reconnect runs.
     */
    private volatile boolean userDisconnectRequested;

    /**
     * Both characteristics are set in onServicesDiscovered and cleared when closeGatt closes the
     * current GATT.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    /**
     * Write-handshake state, touched only under characteristicWriteLock. pendingWriteGatt and
     * pendingWriteCharacteristic identify the awaited write, so callbacks for any other write are
     * ignored.
     */
    private boolean pendingWriteCompleted;
    private int pendingWriteStatus;
    private BluetoothGatt pendingWriteGatt;
    private BluetoothGattCharacteristic pendingWriteCharacteristic;
    private volatile boolean notifiedConnected;
    /**
     * ATT default MTU. openGatt resets it for each new link, and onMtuChanged raises it.
     */
    private int negotiatedMtu = 23;

    public BleSerialTransport(@NonNull Context context, @NonNull BluetoothDevice device,
                              @NonNull BleDeviceConfig deviceConfig) {
        // Only the application context is kept, so the transport never holds an Activity.
        this.appContext = context.getApplicationContext();
        this.bluetoothDevice = device;
        this.deviceConfig = deviceConfig;
    }

    public BleSerialTransport(@NonNull Context context, @NonNull BluetoothDevice device) {
        this(context, device, BleDeviceConfig.defaults());
    }

    @NonNull
    public BleDeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    @Override
    @NonNull
    public DeviceOperatingMode getOperatingMode() {
        // The operating mode is derived from the configured BLE role.
        return DeviceOperatingMode.fromBleRole(deviceConfig.getRole());
    }

    @Override
    public void connect(@NonNull SerialListener listener) throws Exception {
        // bluetoothGatt is non-null from openGatt until teardown, so a second connect is refused
        // while setup is still in progress.
        if (connected || bluetoothGatt != null) {
            throw new IllegalStateException("BLE transport already connected");
        }
        this.listener = listener;
        userDisconnectRequested = false;
        wasConnected = false;
        currentConnectionReconnect = false;
        notifiedConnected = false;
        // openGatt only starts the connection. Success or failure reaches the listener later
        // through the posted callbacks.
        openGatt();
    }

    @Override
    public void disconnect() {
        // The flag is set first so that callbacks arriving during teardown fail isCurrentGatt and
        // handleConnectionFailure does not schedule a reconnect.
        userDisconnectRequested = true;
        reconnectScheduled = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        connected = false;
        notifiedConnected = false;
        currentConnectionReconnect = false;
        // With the listener cleared, connect and disconnect callbacks that were already posted see
        // a different listener and do nothing.
        listener = null;
        closeGatt(bluetoothGatt);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Takes whatever generation is current at call time, so it only guards against the link
        // changing while the write is running.
        writeForConnection(data, connectionGeneration);
    }

    /**
     * A caller that captured a generation earlier gets an IOException if the link was replaced
     * since then. Chunks are sent one at a time, and each waits for its acknowledgement. For
     * example, with an MTU of 185 the chunk size is 182, so 400 bytes go out as 182, 182 and 36.
     * If a later chunk fails, the earlier chunks have already been delivered. An empty array sends
     * nothing but still needs a current connection.
     */
    public void writeForConnection(byte[] data, long generation) throws IOException {
        synchronized (writeOperationLock) {
            BluetoothGatt gatt = requireCurrentConnection(generation);
            BluetoothGattCharacteristic characteristic = rxCharacteristic;
            if (characteristic == null) {
                throw new IOException("BLE write characteristic unavailable");
            }
            // Each write carries the MTU minus 3 header bytes: MTU 517 gives 514, capped to 512,
            // and MTU 23 gives 20.
            int chunkSize = Math.min(negotiatedMtu - 3, DESIRED_MTU);
            if (chunkSize < DEFAULT_MAX_CHUNK_SIZE) {
                chunkSize = DEFAULT_MAX_CHUNK_SIZE;
            }
            for (int offset = 0; offset < data.length; offset += chunkSize) {
                // Checked before every chunk, so a reconnect in the middle of a message stops the
                // remaining chunks instead of sending them on the new link.
                requireCurrentConnection(generation);
                int end = Math.min(offset + chunkSize, data.length);
                byte[] chunk = Arrays.copyOfRange(data, offset, end);
                boolean written = false;
                IOException lastException = null;
                for (int attempt = 0; attempt < WRITE_RETRY_COUNT && !written; attempt++) {
                    if (attempt > 0) {
                        try {
                            Thread.sleep(WRITE_RETRY_DELAY_MS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("BLE write interrupted", e);
                        }
                    }
                    requireCurrentConnection(generation);
                    // Armed before submitting because the completion callback may fire before
                    // awaitWriteCallback starts waiting. Arming first ensures that callback is
                    // still matched and recorded.
                    preparePendingWrite(gatt, characteristic);
                    boolean submitted;
                    try {
                        // On API 33 and later the value goes with the call and a status code comes
                        // back. Older APIs stage the value on the characteristic and return a
                        // boolean.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            int submitStatus = gatt.writeCharacteristic(characteristic, chunk,
                                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            submitted = submitStatus == BluetoothGatt.GATT_SUCCESS;
                            if (!submitted) {
                                lastException = new IOException("Gatt write submission failed: " + submitStatus);
                            }
                        } else {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            characteristic.setValue(chunk);
                            submitted = gatt.writeCharacteristic(characteristic);
                            if (!submitted) {
                                lastException = new IOException("Gatt writeCharacteristic returned false");
                            }
                        }
                    } catch (IllegalArgumentException | SecurityException e) {
                        clearPendingWrite(gatt, characteristic);
                        throw new IOException("BLE write submission failed", e);
                    }
                    // Nothing was queued, so no callback will arrive; the attempt is retried after
                    // the delay.
                    if (!submitted) {
                        clearPendingWrite(gatt, characteristic);
                        continue;
                    }
                    int writeStatus = awaitWriteCallback(gatt, characteristic, generation);
                    if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                        written = true;
                    } else {
                        lastException = new IOException("Gatt write callback failed: " + writeStatus);
                    }
                }
                if (!written) {
                    // lastException holds the failure from the final attempt.
                    throw lastException != null ? lastException : new IOException("BLE write failed after retries");
                }
            }
        }
    }

    /**
     * Callers read this after connecting and pass it to writeForConnection.
     */
    public long getConnectionGeneration() {
        return connectionGeneration;
    }

    public boolean isCurrentConnectionReconnect() {
        return currentConnectionReconnect;
    }

    @NonNull
    public String getDeviceAddress() {
        return bluetoothDevice.getAddress();
    }

    @NonNull
    private BluetoothGatt requireCurrentConnection(long generation) throws IOException {
        BluetoothGatt gatt = bluetoothGatt;
        if (!connected || gatt == null || generation != connectionGeneration) {
            throw new IOException("BLE connection changed");
        }
        return gatt;
    }

    /**
     * The status starts as GATT_FAILURE, so a wake-up without a real callback never reads as
     * success.
     */
    private void preparePendingWrite(@NonNull BluetoothGatt gatt,
                                     @NonNull BluetoothGattCharacteristic characteristic) {
        synchronized (characteristicWriteLock) {
            pendingWriteGatt = gatt;
            pendingWriteCharacteristic = characteristic;
            pendingWriteCompleted = false;
            pendingWriteStatus = BluetoothGatt.GATT_FAILURE;
        }
    }

    /**
     * Clears only when the fields still point at this write, so it cannot wipe the state of a
     * newer write.
     */
    private void clearPendingWrite(@NonNull BluetoothGatt gatt,
                                   @NonNull BluetoothGattCharacteristic characteristic) {
        synchronized (characteristicWriteLock) {
            if (pendingWriteGatt == gatt && pendingWriteCharacteristic == characteristic) {
                pendingWriteGatt = null;
                pendingWriteCharacteristic = null;
                pendingWriteCompleted = false;
            }
        }
    }

    /**
     * Returns the status reported by onCharacteristicWrite. The wait ends when that callback marks
     * the write complete, when closeGatt clears the pending GATT, or when the deadline passes. On
     * timeout it tears the link down through handleConnectionFailure, which may schedule a
     * reconnect, and then throws.
     */
    private int awaitWriteCallback(@NonNull BluetoothGatt gatt,
                                   @NonNull BluetoothGattCharacteristic characteristic,
                                   long generation) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WRITE_CALLBACK_TIMEOUT_MS);
        synchronized (characteristicWriteLock) {
            // The loop also exits when the pending fields stop matching, which is how closeGatt
            // ends the wait.
            while (!pendingWriteCompleted
                    && pendingWriteGatt == gatt
                    && pendingWriteCharacteristic == characteristic) {
                long remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0L) {
                    pendingWriteGatt = null;
                    pendingWriteCharacteristic = null;
                    IOException exception = new IOException("Timed out waiting for BLE write callback");
                    handleConnectionFailure(gatt, exception);
                    throw exception;
                }
                try {
                    // wait(0) would block forever, so at least 1 ms is used. For example, 0.4 ms
                    // remaining rounds down to 0 and then becomes 1.
                    long remainingMillis = Math.max(1L, remainingNanos / 1_000_000L);
                    characteristicWriteLock.wait(remainingMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    pendingWriteGatt = null;
                    pendingWriteCharacteristic = null;
                    throw new IOException("BLE write interrupted", e);
                }
            }
            if (!pendingWriteCompleted) {
                // Reached when closeGatt cleared the pending GATT before any callback arrived.
                throw new IOException("BLE connection closed during write");
            }
            int status = pendingWriteStatus;
            pendingWriteGatt = null;
            pendingWriteCharacteristic = null;
            pendingWriteCompleted = false;
            // A status was received, but if the link changed during the wait the caller still gets
            // an IOException.
            requireCurrentConnection(generation);
            return status;
        }
    }

    @Override
    public void sendBreak(int durationMillis) {
        // BLE has no break signal, so callers must expect UnsupportedOperationException.
        throw new UnsupportedOperationException("BLE break not supported");
    }

    @Override
    @NonNull
    public String getDisplayName() {
        String name = bluetoothDevice.getName();
        // Falls back to the device address when the name is null or empty.
        return name == null || name.isEmpty() ? bluetoothDevice.getAddress() : name;
    }

    @Override
    @NonNull
    public TransportType getTransportType() {
        return TransportType.BLE;
    }

    /**
     * Empty notifications are dropped. The listener gets its own copy and is called directly from
     * the GATT callback, not through the main handler.
     */
    private void handleIncoming(@Nullable byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        SerialListener l = listener;
        if (l != null) {
            l.onSerialRead(Arrays.copyOf(data, data.length));
        }
    }

    /**
     * Turns on notifications both locally and on the peripheral through the configuration
     * descriptor. The descriptor write completes later in onDescriptorWrite, which finishes setup.
     * Any immediate failure tears the link down.
     */
    private void enableNotifications(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        try {
            boolean success = gatt.setCharacteristicNotification(characteristic, true);
            if (!success) {
                handleConnectionFailure(gatt, new IOException("setCharacteristicNotification failed"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor == null) {
                handleConnectionFailure(gatt, new IOException("Missing client config descriptor"));
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int status = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handleConnectionFailure(gatt, new IOException("writeDescriptor failed: " + status));
                }
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(descriptor)) {
                    handleConnectionFailure(gatt, new IOException("writeDescriptor returned false"));
                }
            }
        } catch (SecurityException secEx) {
            handleConnectionFailure(gatt, new IOException("Missing permissions", secEx));
        }
    }

    /**
     * Runs at most once per link because of notifiedConnected. currentConnectionReconnect is read
     * before wasConnected becomes true, and the generation is bumped before the listener is told.
     */
    private void notifyConnected() {
        if (notifiedConnected) {
            return;
        }
        currentConnectionReconnect = wasConnected;
        notifiedConnected = true;
        connected = true;
        wasConnected = true;
        connectionGeneration++;
        reconnectScheduled = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        AppLogger.i(TAG, "notifyConnected: BLE transport connected, device=" + getDisplayName()
                + " (" + bluetoothDevice.getAddress() + ")");
        SerialListener l = listener;
        if (l != null) {
            // Re-checked when the callback runs, because disconnect may have happened after
            // posting.
            mainHandler.post(() -> {
                if (l == listener && !userDisconnectRequested) {
                    l.onSerialConnect(true);
                }
            });
        }
    }

    private void notifyConnectError(@NonNull Exception e) {
        AppLogger.e(TAG, "notifyConnectError: device=" + bluetoothDevice.getAddress()
                + ", error=" + e.getMessage(), e);
        SerialListener l = listener;
        if (l != null) {
            // Posts to the listener captured now, without re-checking it when the callback runs.
            mainHandler.post(() -> l.onSerialConnectError(e));
        }
    }

    private void notifyDisconnected() {
        AppLogger.i(TAG, "notifyDisconnected: device=" + bluetoothDevice.getAddress());
        SerialListener l = listener;
        if (l != null) {
            mainHandler.post(() -> {
                // Skipped if the listener was replaced or cleared after posting.
                if (l == listener) {
                    l.onSerialConnect(false);
                }
            });
        }
    }

    /**
     * Starts an asynchronous direct connection (autoConnect false), forcing the LE transport on
     * API 23 and later. Only immediate failures throw here. The GATT is stored at once so that its
     * callbacks pass isCurrentGatt.
     */
    private void openGatt() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("Bluetooth adapter unavailable or disabled");
        }
        try {
            AppLogger.d(TAG, "connectGatt: device=" + getDisplayName()
                    + " (" + bluetoothDevice.getAddress() + ")");
            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = bluetoothDevice.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = bluetoothDevice.connectGatt(appContext, false, gattCallback);
            }
            if (gatt == null) {
                throw new IOException("Failed to connect GATT");
            }
            bluetoothGatt = gatt;
            negotiatedMtu = 23;
            AppLogger.d(TAG, "connectGatt issued successfully");
        } catch (SecurityException e) {
            throw new IOException("Missing Bluetooth permissions", e);
        }
    }

    /**
     * The reconnect policy is evaluated before teardown. There are three possible outcomes. A
     * reconnect may be scheduled silently, without notifying the listener. A disconnect is
     * reported if a link ever came up. Otherwise a connect error is reported, with a generic cause
     * when the link dropped before setup finished.
     */
    private void handleConnectionFailure(@Nullable BluetoothGatt gatt, @Nullable Exception cause) {
        boolean shouldReconnect = BleReconnectPolicy.shouldReconnect(
                deviceConfig.isAutoReconnect(),
                wasConnected,
                userDisconnectRequested);
        connected = false;
        notifiedConnected = false;
        closeGatt(gatt);
        if (shouldReconnect) {
            scheduleReconnect();
        } else if (wasConnected) {
            notifyDisconnected();
        } else if (cause != null) {
            notifyConnectError(cause);
        } else {
            notifyConnectError(new IOException("BLE disconnected before connection completed"));
        }
    }

    /**
     * Does nothing if a reconnect is already pending or the user has disconnected.
     */
    private void scheduleReconnect() {
        if (reconnectScheduled || userDisconnectRequested) {
            return;
        }
        reconnectScheduled = true;
        AppLogger.i(TAG, "BLE reconnect scheduled in " + RECONNECT_DELAY_MS + " ms");
        mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
    }

    /**
     * Runs on the main looper. It is skipped if a GATT already exists or the session was ended. If
     * openGatt fails (for example, the adapter is off), another attempt is scheduled, so retries
     * continue every 3 s until a GATT is obtained or disconnect is called.
     */
    private void attemptReconnect() {
        reconnectScheduled = false;
        if (userDisconnectRequested || listener == null || bluetoothGatt != null) {
            return;
        }
        try {
            AppLogger.i(TAG, "Attempting BLE reconnect");
            openGatt();
        } catch (IOException e) {
            AppLogger.w(TAG, "BLE reconnect attempt failed", e);
            scheduleReconnect();
        }
    }

    /**
     * Callbacks from a closed or replaced GATT, or any callback after disconnect, are ignored.
     */
    private boolean isCurrentGatt(@Nullable BluetoothGatt gatt) {
        return gatt == bluetoothGatt && !userDisconnectRequested;
    }

    /**
     * Clears the transport's references only when gatt is the current one. It wakes a writer
     * waiting on this GATT so awaitWriteCallback ends with "connection closed". Errors from
     * disconnect or close are only logged.
     */
    private void closeGatt(@Nullable BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        if (bluetoothGatt == gatt) {
            bluetoothGatt = null;
            rxCharacteristic = null;
            txCharacteristic = null;
        }
        synchronized (characteristicWriteLock) {
            if (pendingWriteGatt == gatt) {
                pendingWriteGatt = null;
                pendingWriteCharacteristic = null;
                pendingWriteCompleted = false;
                characteristicWriteLock.notifyAll();
            }
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Exception e) {
            AppLogger.w(TAG, "closeGatt error", e);
        }
        connected = false;
    }

    @Deprecated
    private byte[] sanitizePayload(byte[] incoming) {
        if (incoming == null || incoming.length == 0) {
            return new byte[0];
        }
        boolean containsZero = false;
        for (byte b : incoming) {
            if (b == 0) {
                containsZero = true;
                break;
            }
        }
        if (!containsZero) {
            return incoming;
        }
        byte[] buffer = new byte[incoming.length];
        int index = 0;
        for (byte b : incoming) {
            if (b != 0) {
                buffer[index++] = b;
            }
        }
        return Arrays.copyOf(buffer, index);
    }

    /**
     * Callbacks arrive off the main thread. Every callback except onCharacteristicWrite first
     * drops events for a non-current GATT. onCharacteristicWrite instead matches by identity
     * against the pending write.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(@NonNull BluetoothGatt gatt, int status, int newState) {
            if (!isCurrentGatt(gatt)) {
                return;
            }
            AppLogger.d(TAG, "onConnectionStateChange: status=" + status + ", newState=" + newState
                    + ", device=" + gatt.getDevice().getAddress());
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLogger.w(TAG, "Gatt connection state change failed: status=" + status);
                handleConnectionFailure(gatt, new IOException("Gatt status " + status));
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                AppLogger.i(TAG, "BLE connected, discovering services");
                try {
                    // Service discovery starts from onMtuChanged unless the MTU request is rejected.
                    if (!gatt.requestMtu(DESIRED_MTU)) {
                        gatt.discoverServices();
                    }
                } catch (SecurityException e) {
                    handleConnectionFailure(gatt, new IOException("Missing permissions", e));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                AppLogger.i(TAG, "BLE disconnected");
                // A null cause means a link that never finished setup is reported with the generic
                // error.
                handleConnectionFailure(gatt, null);
            }
        }

        @Override
        public void onMtuChanged(@NonNull BluetoothGatt gatt, int mtu, int status) {
            if (!isCurrentGatt(gatt)) {
                return;
            }
            AppLogger.d(TAG, "onMtuChanged: mtu=" + mtu + ", status=" + status);
            // If the MTU request fails, the previous value is kept (23 on a fresh link) and
            // discovery still proceeds.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLogger.i(TAG, "MTU updated to " + mtu);
                negotiatedMtu = mtu;
            } else {
                AppLogger.w(TAG, "MTU update failed: " + status);
            }
            if (txCharacteristic != null) {
                // Services were already discovered on this link; only the chunk size changes.
                return;
            }
            try {
                gatt.discoverServices();
            } catch (SecurityException e) {
                handleConnectionFailure(gatt, new IOException("Missing permissions", e));
            }
        }

        @Override
        public void onServicesDiscovered(@NonNull BluetoothGatt gatt, int status) {
            if (!isCurrentGatt(gatt)) {
                return;
            }
            AppLogger.d(TAG, "onServicesDiscovered: status=" + status
                    + ", services=" + (gatt.getServices() == null ? 0 : gatt.getServices().size()));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleConnectionFailure(gatt, new IOException("Service discovery failed: " + status));
                return;
            }
            BluetoothGattCharacteristic tx = null;
            BluetoothGattCharacteristic rx = null;
            try {
                if (gatt.getService(UART_SERVICE_UUID) != null) {
                    tx = gatt.getService(UART_SERVICE_UUID).getCharacteristic(UART_TX_CHAR_UUID);
                    rx = gatt.getService(UART_SERVICE_UUID).getCharacteristic(UART_RX_CHAR_UUID);
                }
            } catch (SecurityException e) {
                handleConnectionFailure(gatt, new IOException("Missing permissions", e));
                return;
            }

            // Both are required: one to receive notifications, the other to accept writes.
            if (tx == null || rx == null) {
                handleConnectionFailure(gatt, new IOException("UART characteristics missing"));
                return;
            }

            txCharacteristic = tx;
            rxCharacteristic = rx;
            // Setup continues in onDescriptorWrite. The priority request is best effort, so a
            // SecurityException there is only logged.
            enableNotifications(gatt, tx);
            try {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            } catch (SecurityException e) {
                AppLogger.w(TAG, "requestConnectionPriority failed", e);
            }
        }

        @Override
        public void onDescriptorWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor,
                                      int status) {
            if (!isCurrentGatt(gatt)) {
                return;
            }
            AppLogger.d(TAG, "onDescriptorWrite: status=" + status + ", uuid=" + descriptor.getUuid());
            // Only the configuration descriptor write finishes setup; other descriptor writes are
            // ignored.
            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyConnected();
                } else {
                    handleConnectionFailure(gatt, new IOException("Enable notification failed: " + status));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(@NonNull BluetoothGatt gatt,
                                          @NonNull BluetoothGattCharacteristic characteristic,
                                          int status) {
            synchronized (characteristicWriteLock) {
                // Late callbacks for a write already cleared by a timeout or by closeGatt match
                // nothing and are dropped.
                if (pendingWriteGatt == gatt && pendingWriteCharacteristic == characteristic) {
                    pendingWriteStatus = status;
                    pendingWriteCompleted = true;
                    characteristicWriteLock.notifyAll();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt,
                                            @NonNull BluetoothGattCharacteristic characteristic) {
            // Legacy callback for API < 33 devices; on API >= 33, onCharacteristicChanged(gatt, characteristic, value) will be used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return;
            }
            if (!isCurrentGatt(gatt)) {
                return;
            }
            handleIncoming(characteristic.getValue());
        }

        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt,
                                            @NonNull BluetoothGattCharacteristic characteristic,
                                            @NonNull byte[] value) {
            // On API 33 and later the notified bytes arrive as a parameter rather than through the
            // characteristic.
            if (!isCurrentGatt(gatt)) {
                return;
            }
            handleIncoming(value);
        }
    };
}
