package com.dravenix.rtk.bridge.transport;

/**
 * Decides whether a dropped BLE link is reconnected automatically.
 */
final class BleReconnectPolicy {

    private BleReconnectPolicy() {
    }

    /**
     * Only a link that had connected is reconnected, so a first attempt that fails reports a
     * connect error instead of retrying; a disconnect the user asked for is never undone.
     */
    static boolean shouldReconnect(boolean autoReconnect, boolean wasConnected,
            boolean userDisconnectRequested) {
        return autoReconnect && wasConnected && !userDisconnectRequested;
    }
}
