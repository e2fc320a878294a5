/*
 * Keeps one process-wide, immutable snapshot of the connected device's identity and metadata. The
 * snapshot is replaced as a whole on every change under the class lock, so readers of getSnapshot
 * never see a half-updated record. Each beginConnection hands out a new generation number, and
 * every later setter takes that number; an update is ignored unless the number matches the current
 * snapshot and that snapshot is still connected. markDisconnected moves to a fresh generation with
 * connected set to false, so late results from an earlier link are dropped while the last name,
 * address and versions stay readable.
 */
package com.dravenix.rtk.bridge;

/** Connected-device identity cache. */
public final class DeviceInfoStore
{
    /**
     * Counter shared by connects, disconnects and resets. Each of these bumps it, so a generation
     * that has gone stale never matches again.
     */
    private static long nextGeneration = 0L;
    private static Snapshot current = Snapshot.disconnected(0L);

    private DeviceInfoStore()
    {
    }

    public static synchronized long beginConnection(int linkType, String displayName)
    {
        return beginConnection(linkType, displayName, "");
    }

    public static synchronized long beginConnection(int linkType, String displayName,
            String deviceAddress)
    {
        // Example: if the last disconnect left the counter at 6, this connection gets 7, and
        // updates still carrying 5 or 6 are ignored from now on.
        long generation = ++nextGeneration;
        // Link type 1 starts with a metadata query pending
        current = new Snapshot(generation, true, linkType, displayName, deviceAddress, "", "", "",
                linkType == Constants.LINK_TYPE_BLE);
        return generation;
    }

    public static synchronized void setGnssHardwareVersion(long generation, String rawVersion)
    {
        if (!current.connected || current.generation != generation)
        {
            return;
        }
        String version = normalizeGnssHardwareVersion(rawVersion);
        // An unrecognised or empty version leaves the previously stored one in place rather than
        // blanking it.
        if (version.isEmpty())
        {
            return;
        }
        current = new Snapshot(current.generation, true, current.linkType, current.displayName,
                current.deviceAddress, version, current.firmwareVersion, current.wifiIpAddress,
                current.metadataQueryInProgress);
    }

    public static synchronized void setFirmwareVersion(long generation, String firmwareVersion)
    {
        if (!isCurrentConnection(generation))
        {
            return;
        }
        // Unlike the hardware version, a null or blank firmware string is stored as empty and
        // overwrites any earlier value.
        current = current.withBleProperties(normalizeValue(firmwareVersion),
                current.wifiIpAddress, current.metadataQueryInProgress);
    }

    public static synchronized void beginMetadataQuery(long generation)
    {
        if (!isCurrentConnection(generation))
        {
            return;
        }
        // Clears the firmware version and Wi-Fi address so values from an earlier query on this
        // link are not shown while the new query runs.
        current = current.withBleProperties("", "", true);
    }

    public static synchronized void setWifiIpAddress(long generation, String wifiIpAddress)
    {
        if (!isCurrentConnection(generation))
        {
            return;
        }
        current = current.withBleProperties(current.firmwareVersion, normalizeValue(wifiIpAddress),
                current.metadataQueryInProgress);
    }

    public static synchronized void finishMetadataQuery(long generation)
    {
        if (!isCurrentConnection(generation))
        {
            return;
        }
        current = current.withBleProperties(current.firmwareVersion, current.wifiIpAddress, false);
    }

    public static synchronized void markDisconnected()
    {
        nextGeneration++;
        // Keeps the last identity fields for display but clears the query flag. The new generation
        // matches no connection, so every setter is a no-op until the next beginConnection.
        current = new Snapshot(nextGeneration, false, current.linkType, current.displayName,
            current.deviceAddress, current.gnssHardwareVersion, current.firmwareVersion,
            current.wifiIpAddress, false);
    }

    static synchronized void resetForTests()
    {
        // This also bumps the counter, so generations issued before the reset stop matching.
        current = Snapshot.disconnected(++nextGeneration);
    }

    public static synchronized Snapshot getSnapshot()
    {
        return current;
    }

    static String normalizeGnssHardwareVersion(String rawVersion)
    {
        if (rawVersion == null)
        {
            return "";
        }
        String value = rawVersion.trim();
        // After trimming, anything that does not start with this exact prefix yields an empty
        // string, which setGnssHardwareVersion then ignores.
        if (!value.startsWith("D10PC."))
        {
            return "";
        }
        int end = 0;
        // Keeps the leading run of letters, digits, '.', '_' and '-'; for example, "  D10PC.1_2
        // rev" becomes "D10PC.1_2", cut at the space.
        while (end < value.length())
        {
            char ch = value.charAt(end);
            if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '_' && ch != '-')
            {
                break;
            }
            end++;
        }
        return value.substring(0, end);
    }

    private static boolean isCurrentConnection(long generation)
    {
        return current.connected && current.generation == generation;
    }

    private static String normalizeValue(String rawValue)
    {
        return rawValue == null ? "" : rawValue.trim();
    }

    /**
     * Immutable view of the stored state; every string field is non-null because null inputs are
     * stored as empty strings.
     */
    public static final class Snapshot
    {
        private final long generation;
        private final boolean connected;
        private final int linkType;
        private final String displayName;
        private final String deviceAddress;
        private final String gnssHardwareVersion;
        private final String firmwareVersion;
        private final String wifiIpAddress;
        private final boolean metadataQueryInProgress;

        private Snapshot(long generation, boolean connected, int linkType, String displayName,
                String deviceAddress, String gnssHardwareVersion, String firmwareVersion,
                String wifiIpAddress, boolean metadataQueryInProgress)
        {
            this.generation = generation;
            this.connected = connected;
            this.linkType = linkType;
            this.displayName = displayName == null ? "" : displayName;
            this.deviceAddress = deviceAddress == null ? "" : deviceAddress;
            this.gnssHardwareVersion = gnssHardwareVersion == null ? "" : gnssHardwareVersion;
            this.firmwareVersion = firmwareVersion == null ? "" : firmwareVersion;
            this.wifiIpAddress = wifiIpAddress == null ? "" : wifiIpAddress;
            this.metadataQueryInProgress = metadataQueryInProgress;
        }

        /**
         * The initial and reset state has no link type (-1) and all strings empty.
         */
        private static Snapshot disconnected(long generation)
        {
            return new Snapshot(generation, false, -1, "", "",
                    "", "", "", false);
        }

        /**
         * Copies every field except firmware version, Wi-Fi address and the query flag, and keeps
         * generation and connected unchanged.
         */
        private Snapshot withBleProperties(String firmwareVersion, String wifiIpAddress,
                boolean metadataQueryInProgress)
        {
            return new Snapshot(generation, connected, linkType, displayName, deviceAddress,
                    gnssHardwareVersion, firmwareVersion, wifiIpAddress,
                    metadataQueryInProgress);
        }

        public boolean isConnected()
        {
            return connected;
        }

        public int getLinkType()
        {
            return linkType;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getDeviceAddress()
        {
            return deviceAddress;
        }

        public String getGnssHardwareVersion()
        {
            return gnssHardwareVersion;
        }

        public String getFirmwareVersion()
        {
            return firmwareVersion;
        }

        public String getWifiIpAddress()
        {
            return wifiIpAddress;
        }

        public boolean isMetadataQueryInProgress()
        {
            return metadataQueryInProgress;
        }
    }
}
