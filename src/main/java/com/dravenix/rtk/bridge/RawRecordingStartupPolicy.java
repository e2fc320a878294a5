/*
 * Stateless checks for BLE startup: raw recording is held back until the initial BLE command has
 * been sent, and that command runs only while connected and not yet sent.
 */
package com.dravenix.rtk.bridge;

final class RawRecordingStartupPolicy {
    private RawRecordingStartupPolicy() {
    }

    static boolean shouldDelayBleRawRecording(int connectionType,
            boolean rtkRawRecordingActive,
            boolean bleInitialCommandSent) {
        // connection type 1 is the BLE link
        return rtkRawRecordingActive
                && connectionType == Constants.LINK_TYPE_BLE
                && !bleInitialCommandSent;
    }

    static boolean shouldRunBleInitialCommand(boolean connected, boolean bleInitialCommandSent) {
        return connected && !bleInitialCommandSent;
    }
}
