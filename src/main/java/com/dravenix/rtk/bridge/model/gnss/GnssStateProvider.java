package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;

/**
 * 统一的 GNSS 状态提供接口。
 * 对外始终返回 {@link GnssStateSnapshot}。
 */
public interface GnssStateProvider {
    /**
     * Must never return null. Return GnssStateSnapshot.EMPTY when no state exists yet.
     */
    @NonNull
    GnssStateSnapshot getGnssStateSnapshot();
}
