/*
 * Stores and restores each BLE device's GNSS setup in SharedPreferences, under keys that begin
 * with the device's normalized address. load builds a BleDeviceConfig from stored values, falling
 * back to older global survey keys, to the template's default role and to
 * BleDeviceConfig.defaults(). save writes every field in one editor batch. The role is written
 * under a plain key and under a template-specific key, and load reads the template-specific one,
 * so one device can keep a different role per template. The fixed base coordinates are written as
 * a group or removed as a group.
 */
package com.dravenix.rtk.bridge;

import android.content.SharedPreferences;

import com.dravenix.rtk.bridge.project.RtkProject;

import java.util.Locale;

/**
 * 按 BLE 设备隔离持久化 GNSS 初始化配置。
 */
public final class BleDeviceConfigStore {

    private static final String KEY_PREFIX = "ble_device_config_";

    private final SharedPreferences preferences;

    public BleDeviceConfigStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Reads the role from the DEFAULT template's key, the same key the two-argument save writes.
     */
    public BleDeviceConfig load(String bleAddress) {
        return load(bleAddress, RtkProject.Template.DEFAULT);
    }

    public BleDeviceConfig load(String bleAddress, RtkProject.Template template) {
        String prefix = keyPrefix(bleAddress);
        BleDeviceConfig defaults = BleDeviceConfig.defaults();
        BleDeviceConfig.Role defaultRole = defaultRoleForTemplate(template);
        // Under RTK_BASE the stored role is ignored and BASE is forced. Any other template reads
        // its own role key and falls back to that template's default role name when the key is
        // absent.
        BleDeviceConfig.Role role = isRoleLocked(template)
                ? BleDeviceConfig.Role.BASE
                : BleDeviceConfig.Role.fromStoredValue(preferences.getString(
                roleKey(prefix, template), defaultRole.name()));
        // These two flags come from the role, not from the stored rtcm3_enabled and
        // base_position_enabled values. For example, PPK_ROVER gives RTCM3 on and base position
        // off.
        boolean rtcm3Enabled = role != BleDeviceConfig.Role.ROVER;
        boolean basePositionEnabled = role == BleDeviceConfig.Role.BASE;
        // The coordinates are loaded before the mode because a stored FIXED_LLA mode falls back to
        // SURVEY_IN when no coordinates exist.
        BleDeviceConfig.FixedLla fixedLla = loadFixedLla(prefix);
        BleDeviceConfig.BasePositionMode basePositionMode = loadBasePositionMode(prefix, fixedLla);
        // A per-device value wins. Without one, the global "survey_mini_duration" is used, and
        // then 60 seconds.
        int surveyDuration = preferences.getInt(
                prefix + "survey_duration_seconds",
                preferences.getInt("survey_mini_duration", 60)
        );
        // The global fallback is a float in metres, converted here to millimetres. For example,
        // the default 10.0f becomes 10000, and 0.5f becomes 500.
        int surveyAccuracyMm = preferences.getInt(
                prefix + "survey_accuracy_limit_mm",
                Math.round(preferences.getFloat("survey_acc_limit", 10.0f) * 1000.0f)
        );
        // NMEA is always loaded as enabled, whatever nmea_enabled holds.
        return new BleDeviceConfig(
                preferences.getBoolean(prefix + "auto_reconnect", defaults.isAutoReconnect()),
                preferences.getBoolean(prefix + "initial_command_enabled", defaults.isInitialCommandEnabled()),
                role,
                true,
                rtcm3Enabled,
                basePositionEnabled,
                basePositionMode,
                surveyDuration,
                surveyAccuracyMm,
                fixedLla
        );
    }

    /**
     * Writes the role under the DEFAULT template's key, so it matches the one-argument load.
     */
    public void save(String bleAddress, BleDeviceConfig config) {
        save(bleAddress, config, RtkProject.Template.DEFAULT);
    }

    public void save(String bleAddress, BleDeviceConfig config, RtkProject.Template template) {
        String prefix = keyPrefix(bleAddress);
        // The role goes under both the plain "role" key and the template key. All puts stay
        // pending until apply.
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean(prefix + "auto_reconnect", config.isAutoReconnect())
                .putBoolean(prefix + "initial_command_enabled", config.isInitialCommandEnabled())
                .putString(prefix + "role", config.getRole().name())
                .putString(roleKey(prefix, template), config.getRole().name())
                .putBoolean(prefix + "nmea_enabled", config.isNmeaEnabled())
                .putBoolean(prefix + "rtcm3_enabled", config.isRtcm3Enabled())
                .putBoolean(prefix + "base_position_enabled", config.isBasePositionEnabled())
                .putBoolean(prefix + "survey_in_enabled", config.isSurveyInEnabled())
                .putString(prefix + "base_position_mode", config.getBasePositionMode().name())
                .putInt(prefix + "survey_duration_seconds", config.getSurveyDurationSeconds())
                .putInt(prefix + "survey_accuracy_limit_mm", config.getSurveyAccuracyLimitMm());
        // A null point removes all seven keys, so a later loadFixedLla finds no coordinates and
        // returns null instead of an old point.
        BleDeviceConfig.FixedLla fixedLla = config.getFixedLla();
        if (fixedLla != null) {
            // SharedPreferences has no double type, so each coordinate is stored as its raw long
            // bits. This round-trips the exact value.
            editor.putLong(prefix + "fixed_lla_latitude_bits", Double.doubleToRawLongBits(fixedLla.getLatitude()))
                    .putLong(prefix + "fixed_lla_longitude_bits", Double.doubleToRawLongBits(fixedLla.getLongitude()))
                    .putLong(prefix + "fixed_lla_altitude_bits", Double.doubleToRawLongBits(fixedLla.getAltitude()))
                    .putString(prefix + "fixed_lla_point_name", fixedLla.getPointName())
                    .putString(prefix + "fixed_lla_project_path", fixedLla.getProjectPath())
                    .putString(prefix + "fixed_lla_layer_name", fixedLla.getLayerName())
                    .putLong(prefix + "fixed_lla_feature_id", fixedLla.getFeatureId());
        } else {
            editor.remove(prefix + "fixed_lla_latitude_bits")
                    .remove(prefix + "fixed_lla_longitude_bits")
                    .remove(prefix + "fixed_lla_altitude_bits")
                    .remove(prefix + "fixed_lla_point_name")
                    .remove(prefix + "fixed_lla_project_path")
                    .remove(prefix + "fixed_lla_layer_name")
                    .remove(prefix + "fixed_lla_feature_id");
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * An explicit mode key wins, but FIXED_LLA without coordinates is downgraded to SURVEY_IN.
     * Without a mode key, the older survey_in_enabled flag decides: false with stored coordinates
     * gives FIXED_LLA, and anything else gives SURVEY_IN.
     */
    private BleDeviceConfig.BasePositionMode loadBasePositionMode(String prefix, BleDeviceConfig.FixedLla fixedLla) {
        String modeKey = prefix + "base_position_mode";
        if (preferences.contains(modeKey)) {
            BleDeviceConfig.BasePositionMode mode = BleDeviceConfig.BasePositionMode.fromStoredValue(
                    preferences.getString(modeKey, null)
            );
            if (mode == BleDeviceConfig.BasePositionMode.FIXED_LLA && fixedLla == null) {
                return BleDeviceConfig.BasePositionMode.SURVEY_IN;
            }
            return mode;
        }
        boolean legacySurveyEnabled = preferences.getBoolean(prefix + "survey_in_enabled", true);
        if (!legacySurveyEnabled && fixedLla != null) {
            return BleDeviceConfig.BasePositionMode.FIXED_LLA;
        }
        return BleDeviceConfig.BasePositionMode.SURVEY_IN;
    }

    private BleDeviceConfig.FixedLla loadFixedLla(String prefix) {
        String latitudeBitsKey = prefix + "fixed_lla_latitude_bits";
        String longitudeBitsKey = prefix + "fixed_lla_longitude_bits";
        String altitudeBitsKey = prefix + "fixed_lla_altitude_bits";
        // All three coordinate keys must be present. A partial set is treated as no point at all.
        if (!preferences.contains(latitudeBitsKey)
                || !preferences.contains(longitudeBitsKey)
                || !preferences.contains(altitudeBitsKey)) {
            return null;
        }
        // If the FixedLla constructor throws IllegalArgumentException for the stored values, the
        // point is treated as absent.
        try {
            // Missing descriptive fields read as empty strings, and a missing feature id reads as
            // -1.
            return new BleDeviceConfig.FixedLla(
                    Double.longBitsToDouble(preferences.getLong(latitudeBitsKey, 0L)),
                    Double.longBitsToDouble(preferences.getLong(longitudeBitsKey, 0L)),
                    Double.longBitsToDouble(preferences.getLong(altitudeBitsKey, 0L)),
                    preferences.getString(prefix + "fixed_lla_point_name", ""),
                    preferences.getString(prefix + "fixed_lla_project_path", ""),
                    preferences.getString(prefix + "fixed_lla_layer_name", ""),
                    preferences.getLong(prefix + "fixed_lla_feature_id", -1L)
            );
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * RTK_BASE maps to BASE and PPK_ROVER maps to PPK_ROVER. Every other template maps to ROVER.
     */
    static BleDeviceConfig.Role defaultRoleForTemplate(RtkProject.Template template) {
        switch (template) {
            case RTK_BASE:
                return BleDeviceConfig.Role.BASE;
            case PPK_ROVER:
                return BleDeviceConfig.Role.PPK_ROVER;
            default:
                return BleDeviceConfig.Role.ROVER;
        }
    }

    /**
     * When this is true, load ignores any stored role and returns BASE.
     */
    static boolean isRoleLocked(RtkProject.Template template) {
        return template == RtkProject.Template.RTK_BASE;
    }

    private static String roleKey(String prefix, RtkProject.Template template) {
        // For example, RTK_BASE yields the prefix followed by "role_rtk_base".
        return prefix + "role_" + template.name().toLowerCase(Locale.US);
    }

    /**
     * Trimming and uppercasing let " aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" share keys, which
     * become "ble_device_config_AA:BB:CC:DD:EE:FF_" plus a field name.
     */
    static String keyPrefix(String bleAddress) {
        return KEY_PREFIX + bleAddress.trim().toUpperCase(Locale.US) + "_";
    }
}
