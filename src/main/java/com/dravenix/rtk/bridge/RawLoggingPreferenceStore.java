/*
 * Keeps one raw-logging on/off flag per device and project template in the app's default shared
 * preferences. Any read with no saved flag falls back to the template's default from
 * ProjectRawLogPolicy. Reads can name an endpoint directly or use the currently selected device.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravenix.rtk.bridge.project.ProjectRawLogPolicy;
import com.dravenix.rtk.bridge.project.RtkProject;

import java.util.Locale;

public final class RawLoggingPreferenceStore {

    private final SharedPreferences prefs;

    public RawLoggingPreferenceStore(Context context) {
        // The application context is stored, so this store keeps no reference to a shorter-lived
        // context passed in.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean isEnabled(DeviceEndpoint endpoint, RtkProject.Template template) {
        return prefs.getBoolean(key(endpoint.getStableId(), template),
                ProjectRawLogPolicy.defaultLoggingEnabledForTemplate(template));
    }

    public void setEnabled(DeviceEndpoint endpoint, RtkProject.Template template, boolean enabled) {
        prefs.edit().putBoolean(key(endpoint.getStableId(), template), enabled).apply();
    }

    public boolean isEnabledForSelectedDevice(RtkProject.Template template) {
        String stableId = MapHeightManager.resolveSelectedDeviceStableId(prefs);
        // With no selected device, the template default is returned and no stored flag is read.
        if (stableId == null) {
            return ProjectRawLogPolicy.defaultLoggingEnabledForTemplate(template);
        }
        return prefs.getBoolean(key(stableId, template),
                ProjectRawLogPolicy.defaultLoggingEnabledForTemplate(template));
    }

    private static String key(String stableId, RtkProject.Template template) {
        // For example, stable id "abc" with template FIELD gives
        // "device_raw_logging_enabled_abc_field"; Locale.US keeps the lowercasing the same under
        // any device locale.
        return "device_raw_logging_enabled_" + stableId + "_" + template.name().toLowerCase(Locale.US);
    }
}
