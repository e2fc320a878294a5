package com.dravenix.rtk.bridge.map;

/**
 * Whether the grid map follows the newest position. Focusing a feature pauses following; the
 * recenter actions and a track reset turn it back on.
 */
public class GridViewportFollowState {
    private boolean followLatestPosition = true;

    public boolean shouldFollowLatestPosition() {
        return followLatestPosition;
    }

    public void pauseForFeatureFocus() {
        followLatestPosition = false;
    }

    public void resumeForPositionFocus() {
        followLatestPosition = true;
    }

    public void reset() {
        followLatestPosition = true;
    }
}
