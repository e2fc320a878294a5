/*
 * Persists the list of TCP profiles and the selected one in SharedPreferences, using indexed keys
 * of the form tcp_profile_<index>_<field> plus a tcp_profile_count entry. loadProfiles first
 * converts a single host/port pair stored under tcp_client_host and tcp_client_port into one
 * selected profile. It then reads at most 100 entries and skips any that would fail
 * TcpDeviceEndpoint validation. saveProfiles rewrites the whole list in one editor, and
 * saveSelectedProfile also writes the chosen host and port back under the two tcp_client keys.
 */
package com.dravenix.rtk.bridge;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TcpProfileStore {
    /**
     * Upper bound on how many indexed entries are read or cleared, guarding against a corrupt
     * count.
     */
    private static final int MAX_SAFE_PROFILE_COUNT = 100;

    private final SharedPreferences preferences;

    public TcpProfileStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public List<TcpDeviceEndpoint> loadProfiles() {
        migrateLegacyProfileIfNeeded();
        int rawCount = preferences.getInt("tcp_profile_count", 0);
        // The stored count is clamped to 0..100; for example a count of -5 reads nothing and 250
        // reads the first 100.
        int count = Math.max(0, Math.min(rawCount, MAX_SAFE_PROFILE_COUNT));
        List<TcpDeviceEndpoint> profiles = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String prefix = keyPrefix(index);
            String profileId = preferences.getString(prefix + "id", "");
            String profileName = preferences.getString(prefix + "name", "");
            String host = preferences.getString(prefix + "host", "");
            int port = preferences.getInt(prefix + "port", 0);
            boolean autoReconnect = preferences.getBoolean(
                    prefix + "auto_reconnect",
                    false
            );
            // Entries failing the endpoint's own checks are skipped here, so the constructor below
            // cannot throw on them.
            if (profileId == null || profileId.trim().isEmpty()
                    || host == null || host.trim().isEmpty()
                    || port < 1 || port > 65535) {
                continue;
            }
            profiles.add(new TcpDeviceEndpoint(
                    profileId,
                    profileName == null ? "" : profileName,
                    host,
                    port,
                    autoReconnect
            ));
        }
        return profiles;
    }

    public void saveProfiles(List<TcpDeviceEndpoint> profiles) {
        // The old count decides how many indexed entries to clear, so if the list shrinks from 3
        // to 1, entries 1 and 2 are removed and entry 0 is rewritten.
        int previousCount = Math.max(
                0,
                Math.min(
                        preferences.getInt("tcp_profile_count", 0),
                        MAX_SAFE_PROFILE_COUNT
                )
        );
        SharedPreferences.Editor editor = preferences.edit()
                .putInt("tcp_profile_count", profiles.size());
        for (int index = 0; index < previousCount; index++) {
            String prefix = keyPrefix(index);
            editor.remove(prefix + "id")
                    .remove(prefix + "name")
                    .remove(prefix + "host")
                    .remove(prefix + "port")
                    .remove(prefix + "auto_reconnect");
        }
        for (int index = 0; index < profiles.size(); index++) {
            TcpDeviceEndpoint profile = profiles.get(index);
            String prefix = keyPrefix(index);
            editor.putString(prefix + "id", profile.getProfileId())
                    .putString(prefix + "name", profile.getProfileName())
                    .putString(prefix + "host", profile.getHost())
                    .putInt(prefix + "port", profile.getPort())
                    .putBoolean(
                            prefix + "auto_reconnect",
                            profile.isAutoReconnect()
                    );
        }
        editor.apply();
    }

    public String getSelectedProfileId() {
        return preferences.getString("tcp_profile_selected_id", null);
    }

    public void saveSelectedProfile(TcpDeviceEndpoint profile) {
        SharedPreferences.Editor editor = preferences.edit();
        if (profile == null) {
            editor.remove("tcp_profile_selected_id");
        } else {
            // The selection's host and port are also written under the tcp_client keys, keeping
            // those values in step with the chosen profile.
            editor.putString("tcp_profile_selected_id", profile.getProfileId())
                    .putString("tcp_client_host", profile.getHost())
                    .putInt("tcp_client_port", profile.getPort());
        }
        editor.apply();
    }

    public TcpDeviceEndpoint newProfile(String profileName, String host, int port) {
        // A random UUID gives each new profile its identity; the name and host still go through
        // the endpoint's validation.
        return new TcpDeviceEndpoint(UUID.randomUUID().toString(), profileName, host, port);
    }

    private void migrateLegacyProfileIfNeeded() {
        // Migration runs only before any list has been saved, since saving writes
        // tcp_profile_count.
        if (preferences.contains("tcp_profile_count")) {
            return;
        }
        if (!preferences.contains("tcp_client_host")) {
            return;
        }
        String host = preferences.getString("tcp_client_host", "");
        int port = preferences.getInt("tcp_client_port", 2101);
        if (host == null || host.trim().isEmpty() || port < 1 || port > 65535) {
            // An unusable value writes a count of 0 so this check is not repeated on every load.
            preferences.edit().putInt("tcp_profile_count", 0).apply();
            return;
        }
        // The migrated profile is named host:port and made the selected profile, so the saved
        // connection stays chosen after the list format takes over.
        TcpDeviceEndpoint legacyProfile = newProfile(host + ":" + port, host, port);
        List<TcpDeviceEndpoint> profiles = new ArrayList<>();
        profiles.add(legacyProfile);
        saveProfiles(profiles);
        saveSelectedProfile(legacyProfile);
    }

    private static String keyPrefix(int index) {
        return "tcp_profile_" + index + "_";
    }
}
