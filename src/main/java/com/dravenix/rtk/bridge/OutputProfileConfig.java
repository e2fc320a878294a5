/*
 * Holds one output destination, either an NTRIP server target (host, port, mountpoint, password)
 * or a local TCP server (port only), together with a display name. An object is built from
 * explicit fields or from a link string, and toLinkString turns it back into one. NTRIP link
 * parsing and formatting are handed to NtripServerManager.ServerConfig. All fields are final and
 * set once in a constructor.
 */
package com.dravenix.rtk.bridge;

public final class OutputProfileConfig {
    public enum Type {
        NTRIP_SERVER,
        TCP_SERVER
    }

    private final Type type;
    private final String profileName;
    private final String host;
    private final int port;
    private final String mountpoint;
    private final String password;

    public OutputProfileConfig(
            Type type,
            String profileName,
            String host,
            int port,
            String mountpoint,
            String password
    ) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.mountpoint = mountpoint;
        this.password = password;
        // profileName must not be null because it is trimmed. A blank name such as "  " is
        // replaced by a generated one; otherwise the trimmed text is kept.
        this.profileName = profileName.trim().isEmpty()
                ? buildDefaultProfileName(type, host, port, mountpoint)
                : profileName.trim();
    }

    public OutputProfileConfig(String linkString) {
        if (linkString.startsWith("ntripsvr://")) {
            type = Type.NTRIP_SERVER;
            NtripServerManager.ServerConfig config = NtripServerManager.ServerConfig.fromLinkString(linkString);
            host = config.getHost();
            port = config.getPort();
            mountpoint = config.getMountpoint();
            password = config.getPassword();
            profileName = buildDefaultProfileName(type, host, port, mountpoint);
            return;
        }
        if (linkString.startsWith("tcpsvr://")) {
            type = Type.TCP_SERVER;
            port = Integer.parseInt(linkString.substring("tcpsvr://".length()));
            host = "";
            mountpoint = "";
            password = "";
            profileName = buildDefaultProfileName(type, host, port, mountpoint);
            return;
        }
        throw new IllegalArgumentException("Unsupported output profile link: " + linkString);
    }

    /**
     * Generated names: TCP gives "TCP Server 2101", and NTRIP gives host:port/mountpoint, for
     * example "host:2101/MOUNT".
     */
    private static String buildDefaultProfileName(Type type, String host, int port, String mountpoint) {
        if (type == Type.TCP_SERVER) {
            return "TCP Server " + port;
        }
        return host + ":" + port + "/" + mountpoint;
    }

    public Type getType() {
        return type;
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

    public String getMountpoint() {
        return mountpoint;
    }

    public String getPassword() {
        return password;
    }

    public String getTypeLabel() {
        return type == Type.TCP_SERVER ? "TCP" : "NTRIP";
    }

    public String getSummary() {
        if (type == Type.TCP_SERVER) {
            return "Port " + port;
        }
        return host + ":" + port + " - " + mountpoint;
    }

    public String toLinkString() {
        if (type == Type.TCP_SERVER) {
            return "tcpsvr://" + port;
        }
        // The name passed here is profileName. The link constructor never reads a name, so a
        // profile rebuilt from a link string gets the generated name, not a custom one.
        return new NtripServerManager.ServerConfig(profileName, host, port, mountpoint, password).toLinkString();
    }
}
