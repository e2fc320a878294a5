/*
 * Keeps initial configurations in SharedPreferences, with one group of keys per device port; each
 * key is the port prefix plus a field suffix. load reads the group and falls back to a second port
 * id when the first has nothing stored. It then fills gaps from UsbDeviceInitialConfig.defaults()
 * and repairs inconsistent values before the constructor's checks run. save always writes under
 * the primary port id. A profile first read from the fallback key therefore moves to the primary
 * key on its next save, and the fallback keys stay in place.
 */
package com.dravenix.rtk.bridge;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Stores initial configuration in SharedPreferences, keyed by persistent USB port id.
 */
public final class UsbDeviceInitialConfigStore {

    /**
     * Keys take the form usb_device_initial_config_<port id>_enabled.
     */
    private static final String KEY_PREFIX = "usb_device_initial_config_";

    private final SharedPreferences preferences;

    public UsbDeviceInitialConfigStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public UsbDeviceInitialConfig load(UsbDeviceEndpoint endpoint) {
        String key = keyPrefix(endpoint.getPersistentPortId());
        String legacyKey = keyPrefix(endpoint.getGenericPersistentPortId());
        // The fallback key is used only when the primary prefix has none of the five main fields,
        // the two prefixes differ, and the fallback has at least one of them.
        if (!hasStoredConfiguration(key) && !key.equals(legacyKey)
                && hasStoredConfiguration(legacyKey)) {
            key = legacyKey;
        }
        UsbDeviceInitialConfig defaults = UsbDeviceInitialConfig.defaults();
        // Missing keys yield the defaults, which enable every catalog message.
        Set<String> nmea = preferences.getStringSet(key + "nmea_messages", defaults.getEnabledNmeaMessages());
        Set<String> storedRtcm = preferences.getStringSet(
                key + "rtcm_messages",
                toStringSet(defaults.getEnabledRtcmMessages())
        );
        // RTCM numbers are stored as strings because SharedPreferences has no integer-set type.
        // Numbers outside the catalog parse fine here and are dropped later by the constructor.
        Set<Integer> rtcm = new HashSet<>();
        if (storedRtcm != null) {
            for (String value : storedRtcm) {
                try {
                    rtcm.add(Integer.parseInt(value));
                } catch (NumberFormatException ignored) {
                    // Ignore corrupt values without discarding the rest of the profile.
                }
            }
        }
        UsbDeviceInitialConfig.FixedLla fixedLla = loadFixedLla(key);
        UsbDeviceInitialConfig.BasePositionMode mode =
                UsbDeviceInitialConfig.BasePositionMode.fromStoredValue(
                        preferences.getString(key + "base_position_mode", null));
        // A stored FIXED_LLA with no usable coordinate would make the constructor throw when 1005
        // is enabled, so it is downgraded to survey-in.
        if (mode == UsbDeviceInitialConfig.BasePositionMode.FIXED_LLA && fixedLla == null) {
            mode = UsbDeviceInitialConfig.BasePositionMode.SURVEY_IN;
        }
        // The NMEA set is copied because a set returned by getStringSet must not be modified. An
        // unsupported stored rate becomes 1 inside the constructor.
        return new UsbDeviceInitialConfig(
                preferences.getBoolean(key + "enabled", defaults.isEnabled()),
                preferences.getInt(key + "output_rate_hz", defaults.getOutputRateHz()),
                nmea == null ? new HashSet<>() : new HashSet<>(nmea),
                rtcm,
                mode,
                fixedLla
        );
    }

    /**
     * All fields go through one editor so they are applied together; apply() updates memory at
     * once and writes to disk asynchronously.
     */
    public void save(UsbDeviceEndpoint endpoint, UsbDeviceInitialConfig config) {
        Set<String> rtcm = new HashSet<>();
        for (Integer message : config.getEnabledRtcmMessages()) {
            rtcm.add(String.valueOf(message));
        }
        SharedPreferences.Editor editor = preferences.edit();
        putConfiguration(editor, keyPrefix(endpoint.getPersistentPortId()), config, rtcm);
        String key = keyPrefix(endpoint.getPersistentPortId());
        // Stored as the enum name, which fromStoredValue reads back.
        editor.putString(key + "base_position_mode", config.getBasePositionMode().name());
        UsbDeviceInitialConfig.FixedLla fixedLla = config.getFixedLla();
        if (fixedLla != null) {
            // Doubles are kept as raw long bits because SharedPreferences has no double type, so
            // every value round-trips exactly.
            editor.putLong(key + "fixed_lla_latitude_bits", Double.doubleToRawLongBits(fixedLla.getLatitude()))
                    .putLong(key + "fixed_lla_longitude_bits", Double.doubleToRawLongBits(fixedLla.getLongitude()))
                    .putLong(key + "fixed_lla_altitude_bits", Double.doubleToRawLongBits(fixedLla.getAltitude()))
                    .putString(key + "fixed_lla_point_name", fixedLla.getPointName())
                    .putString(key + "fixed_lla_project_path", fixedLla.getProjectPath())
                    .putString(key + "fixed_lla_layer_name", fixedLla.getLayerName())
                    .putLong(key + "fixed_lla_feature_id", fixedLla.getFeatureId());
        } else {
            // Clearing the coordinate keys stops a later load from bringing back a coordinate that
            // was removed.
            editor.remove(key + "fixed_lla_latitude_bits")
                    .remove(key + "fixed_lla_longitude_bits")
                    .remove(key + "fixed_lla_altitude_bits")
                    .remove(key + "fixed_lla_point_name")
                    .remove(key + "fixed_lla_project_path")
                    .remove(key + "fixed_lla_layer_name")
                    .remove(key + "fixed_lla_feature_id");
        }
        editor.apply();
    }

    /**
     * For example, keyPrefix("abc") gives usb_device_initial_config_abc_.
     */
    static String keyPrefix(String stablePortId) {
        return KEY_PREFIX + stablePortId + "_";
    }

    /**
     * Coordinate keys are not checked, so a prefix that holds only fixed_lla_* entries counts as
     * empty.
     */
    private boolean hasStoredConfiguration(String key) {
        return preferences.contains(key + "enabled")
                || preferences.contains(key + "output_rate_hz")
                || preferences.contains(key + "nmea_messages")
                || preferences.contains(key + "rtcm_messages")
                || preferences.contains(key + "base_position_mode");
    }

    private UsbDeviceInitialConfig.FixedLla loadFixedLla(String key) {
        String latitudeKey = key + "fixed_lla_latitude_bits";
        String longitudeKey = key + "fixed_lla_longitude_bits";
        String altitudeKey = key + "fixed_lla_altitude_bits";
        // All three coordinate keys must exist, so the 0L fallbacks below are never used for them.
        if (!preferences.contains(latitudeKey)
                || !preferences.contains(longitudeKey)
                || !preferences.contains(altitudeKey)) {
            return null;
        }
        try {
            // An out-of-range stored coordinate makes the FixedLla constructor throw. The
            // exception is caught and the coordinate is treated as absent, and load then turns the
            // mode into survey-in. Missing text fields read as empty strings, and a missing
            // feature id reads as -1.
            return new UsbDeviceInitialConfig.FixedLla(
                    Double.longBitsToDouble(preferences.getLong(latitudeKey, 0L)),
                    Double.longBitsToDouble(preferences.getLong(longitudeKey, 0L)),
                    Double.longBitsToDouble(preferences.getLong(altitudeKey, 0L)),
                    preferences.getString(key + "fixed_lla_point_name", ""),
                    preferences.getString(key + "fixed_lla_project_path", ""),
                    preferences.getString(key + "fixed_lla_layer_name", ""),
                    preferences.getLong(key + "fixed_lla_feature_id", -1L)
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The sets are copied before storing, so the editor never holds the config's own collections.
     */
    private static void putConfiguration(
            SharedPreferences.Editor editor,
            String key,
            UsbDeviceInitialConfig config,
            Set<String> rtcm
    ) {
        editor.putBoolean(key + "enabled", config.isEnabled())
                .putInt(key + "output_rate_hz", config.getOutputRateHz())
                .putStringSet(key + "nmea_messages", new HashSet<>(config.getEnabledNmeaMessages()))
                .putStringSet(key + "rtcm_messages", new HashSet<>(rtcm));
    }

    /**
     * Turns the default RTCM numbers into the string form that getStringSet expects.
     */
    private static Set<String> toStringSet(Set<Integer> source) {
        Set<String> result = new HashSet<>();
        for (Integer value : source) {
            result.add(String.valueOf(value));
        }
        return result;
    }
}
