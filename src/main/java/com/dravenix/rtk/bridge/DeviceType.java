package com.dravenix.rtk.bridge;

/**
 * 设备类型枚举，表示可识别的设备类型
 */
public enum DeviceType {
    NANO_RTK,    // Nano RTK模块
    RTK_DEV,     // Dev开发板
    GENERIC      // 通用设备
}
