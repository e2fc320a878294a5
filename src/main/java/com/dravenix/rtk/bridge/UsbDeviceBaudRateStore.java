/*
 * Stores a baud rate per USB serial port in SharedPreferences, keyed by the endpoint's persistent
 * port id, and picks the rate to use. A value of 0, or any non-positive number, means no override.
 * In that case setOverride deletes the key and resolving falls back to the system rate.
 */
package com.dravenix.rtk.bridge;

import android.content.SharedPreferences;

/** Persists optional per-port baud-rate overrides for USB serial adapters. */
public final class UsbDeviceBaudRateStore {
    public static final int USE_SYSTEM_BAUD_RATE = 0;
    static final int DEFAULT_SYSTEM_BAUD_RATE = 230400;
    private static final String KEY_PREFIX = "usb_device_baud_override_";
    private final SharedPreferences preferences;

    public UsbDeviceBaudRateStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Overrides are keyed by the endpoint's persistent port id.
     */
    public int getOverride(UsbDeviceEndpoint endpoint) {
        return normalizeOverride(preferences.getInt(preferenceKey(endpoint.getPersistentPortId()),
                USE_SYSTEM_BAUD_RATE));
    }

    public void setOverride(UsbDeviceEndpoint endpoint, int baudRate) {
        String key = preferenceKey(endpoint.getPersistentPortId());
        int normalized = normalizeOverride(baudRate);
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing removes the key instead of writing 0, so only real overrides stay stored.
        if (normalized == USE_SYSTEM_BAUD_RATE) {
            editor.remove(key);
        } else {
            editor.putInt(key, normalized);
        }
        editor.apply();
    }

    public int resolveEffectiveBaudRate(UsbDeviceEndpoint endpoint, int systemBaudRate) {
        return resolveEffectiveBaudRate(getOverride(endpoint), systemBaudRate);
    }

    /**
     * Order of choice: a positive override wins, then a positive system rate, then 230400.
     * Example: override 0 with system 0 gives 230400, while override 9600 gives 9600 whatever the
     * system rate.
     */
    static int resolveEffectiveBaudRate(int override, int systemBaudRate) {
        int normalizedOverride = normalizeOverride(override);
        if (normalizedOverride != USE_SYSTEM_BAUD_RATE) return normalizedOverride;
        return systemBaudRate > 0 ? systemBaudRate : DEFAULT_SYSTEM_BAUD_RATE;
    }

    static String preferenceKey(String persistentPortId) {
        return KEY_PREFIX + persistentPortId;
    }

    static int normalizeOverride(int baudRate) {
        return baudRate > 0 ? baudRate : USE_SYSTEM_BAUD_RATE;
    }
}
