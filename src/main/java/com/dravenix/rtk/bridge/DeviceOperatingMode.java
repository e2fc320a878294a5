/*
 * Lists the operating modes, each with a display label, a flag for the simplified base card and
 * the number of rows in the expanded position card. Only BASE uses the simplified card, and it has
 * 6 rows instead of 7.
 */
package com.dravenix.rtk.bridge;

public enum DeviceOperatingMode {
    ROVER("Rover", false, 7),
    BASE("Base", true, 6),
    PPK_ROVER("PPK Rover", false, 7);

    private final String displayName;
    private final boolean simplifiedBaseCard;
    private final int expandedPositionCardRows;

    DeviceOperatingMode(String displayName, boolean simplifiedBaseCard,
            int expandedPositionCardRows) {
        this.displayName = displayName;
        this.simplifiedBaseCard = simplifiedBaseCard;
        this.expandedPositionCardRows = expandedPositionCardRows;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean usesSimplifiedBaseCard() {
        return simplifiedBaseCard;
    }

    public int getExpandedPositionCardRows() {
        return expandedPositionCardRows;
    }

    /**
     * Every role other than BASE and PPK_ROVER maps to ROVER.
     */
    public static DeviceOperatingMode fromBleRole(BleDeviceConfig.Role role) {
        switch (role) {
            case BASE:
                return BASE;
            case PPK_ROVER:
                return PPK_ROVER;
            default:
                return ROVER;
        }
    }
}
