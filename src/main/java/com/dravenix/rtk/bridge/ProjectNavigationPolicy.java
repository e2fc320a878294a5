package com.dravenix.rtk.bridge;

/** Pure Activity navigation decisions that do not depend on Android views or preferences. */
final class ProjectNavigationPolicy {
    private ProjectNavigationPolicy() {
    }

    enum Screen {
        MAIN,
        SATELLITE,
        MONITOR,
        DEBUG,
        NTRIP,
        OUTPUT,
        GNSS_CONFIG,
        NANO_RTK,
        OTHER
    }

    /**
     * When disconnected, the satellite, NTRIP, output and GNSS config screens always return to
     * main, even if suppressed. Monitor and debug stay, and any other screen falls through to the
     * rule below.
     */
    static boolean shouldReturnToMainOnConnectionChange(boolean connected, boolean suppressed,
                                                        Screen currentScreen) {
        if (!connected) {
            switch (currentScreen) {
                case SATELLITE:
                case NTRIP:
                case OUTPUT:
                case GNSS_CONFIG:
                    return true;
                case MONITOR:
                case DEBUG:
                    return false;
                default:
                    break;
            }
        }

        // Otherwise only the nanoRTK screen returns to main, unless suppressed.
        return !suppressed && currentScreen == Screen.NANO_RTK;
    }
}
