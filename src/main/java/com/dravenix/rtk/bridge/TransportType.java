/*
 * Maps each transport kind to an integer link type, and fromLinkType maps back, returning USB for
 * any unknown value.
 */
package com.dravenix.rtk.bridge;

public enum TransportType {
    USB(0),
    BLE(1),
    TCP(2),
    INTERNAL(3);

    private final int linkType;

    TransportType(int linkType) {
        this.linkType = linkType;
    }

    public int getLinkType() {
        return linkType;
    }

    public static TransportType fromLinkType(int linkType) {
        for (TransportType type : values()) {
            if (type.linkType == linkType) {
                return type;
            }
        }
        return USB;
    }
}
