/*
 * Small static helpers that decide how BLE details are formatted and whether the main list binds
 * its empty view.
 */
package com.dravenix.rtk.bridge;

final class DeviceListVisibilityPolicy
{
    private DeviceListVisibilityPolicy()
    {
    }

    static String formatBleDetails(String primaryDetails,
            boolean showAddress, String address)
    {
        // For example, ("A", true, "B") gives "A" and "B" on two lines.
        return showAddress ? primaryDetails + "\n" + address : primaryDetails;
    }

    /**
     * Every link type except BLE binds the empty view.
     */
    static boolean shouldBindMainListEmptyView(int linkType)
    {
        return linkType != Constants.LINK_TYPE_BLE;
    }
}
