/*
 * Groups four per-band SNR readings for one satellite into final fields that are set once through
 * the static factory of; SatelliteStatusItem holds one of these.
 */
package com.dravenix.rtk.bridge.model.gnss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 单卫星多频点 SNR 视图。
 * 字段可空。
 */
public final class SatelliteSignal {

    private final Float snrL1;
    private final Float snrL2;
    private final Float snrL5;
    private final Float snrL6;

    private SatelliteSignal(
            @Nullable Float snrL1,
            @Nullable Float snrL2,
            @Nullable Float snrL5,
            @Nullable Float snrL6) {
        this.snrL1 = snrL1;
        this.snrL2 = snrL2;
        this.snrL5 = snrL5;
        this.snrL6 = snrL6;
    }

    @Nullable
    public Float getSnrL1() {
        return snrL1;
    }

    @Nullable
    public Float getSnrL2() {
        return snrL2;
    }

    @Nullable
    public Float getSnrL5() {
        return snrL5;
    }

    @Nullable
    public Float getSnrL6() {
        return snrL6;
    }

    /**
     * Accepts any mix of nulls, including all four, which SatelliteStatusItem.Builder uses as its
     * default; values are stored without range checks.
     */
    @NonNull
    public static SatelliteSignal of(
            @Nullable Float snrL1,
            @Nullable Float snrL2,
            @Nullable Float snrL5,
            @Nullable Float snrL6) {
        return new SatelliteSignal(snrL1, snrL2, snrL5, snrL6);
    }
}
