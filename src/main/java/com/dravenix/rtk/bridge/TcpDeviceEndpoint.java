/*
 * Describes one user-defined TCP device as a DeviceEndpoint, holding a profile id, display name,
 * host, port and auto-reconnect flag. The constructor rejects a blank id, blank host or
 * out-of-range port and derives a name when none is given. Identity rests on the profile id alone,
 * which TcpProfileStore generates and persists.
 */
package com.dravenix.rtk.bridge;

import java.util.Objects;

public final class TcpDeviceEndpoint implements DeviceEndpoint {
    private final String profileId;
    private final String profileName;
    private final String host;
    private final int port;
    private final boolean autoReconnect;

    public TcpDeviceEndpoint(String profileId, String profileName, String host, int port) {
        // Auto-reconnect defaults to off for profiles made through this constructor.
        this(profileId, profileName, host, port, false);
    }

    public TcpDeviceEndpoint(
            String profileId,
            String profileName,
            String host,
            int port,
            boolean autoReconnect
    ) {
        // A null profileId, host or profileName fails with a NullPointerException from trim before
        // any of these checks.
        if (profileId.trim().isEmpty()) {
            throw new IllegalArgumentException("profileId is required");
        }
        String trimmedHost = host.trim();
        if (trimmedHost.isEmpty()) {
            throw new IllegalArgumentException("host is required");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port must be between 1 and 65535");
        }
        this.profileId = profileId;
        // A blank name falls back to the trimmed host and port; for example " rover.local " with
        // port 2101 becomes "rover.local:2101".
        this.profileName = profileName.trim().isEmpty()
                ? trimmedHost + ":" + port
                : profileName.trim();
        this.host = trimmedHost;
        this.port = port;
        this.autoReconnect = autoReconnect;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    @Override
    public String getStableId() {
        // The profile id is stored untrimmed, so the stable id keeps any surrounding spaces it
        // had.
        return "tcp:" + profileId;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.TCP;
    }

    @Override
    public String getDisplayName() {
        return profileName;
    }

    @Override
    public String getDetails() {
        return host + ":" + port;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.GENERIC;
    }

    /**
     * Two endpoints with the same profile id are equal even if host, port or name differ, so an
     * edited profile still matches its older copy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TcpDeviceEndpoint)) return false;
        TcpDeviceEndpoint that = (TcpDeviceEndpoint) other;
        return profileId.equals(that.profileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileId);
    }
}
