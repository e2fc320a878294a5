/*
 * Holds at most one stake-out target in memory, tied to the project path it was started from.
 * start replaces any current target and clear drops it. getForProject returns the target only if
 * the paths match and clears it otherwise, so a read can end the session.
 */
package com.dravenix.rtk.bridge.project;

public final class StakeOutSessionState {
    /**
     * Immutable description of one target point: its project path, name, zone label, easting,
     * northing and altitude.
     */
    public static final class Target {
        private final String projectPath;
        private final String name;
        private final String utmZone;
        private final double easting;
        private final double northing;
        private final double altitude;

        public Target(String projectPath,
                      String name,
                      String utmZone,
                      double easting,
                      double northing,
                      double altitude) {
            this.projectPath = projectPath;
            this.name = name;
            this.utmZone = utmZone;
            this.easting = easting;
            this.northing = northing;
            this.altitude = altitude;
        }

        public String getProjectPath() {
            return projectPath;
        }

        public String getName() {
            return name;
        }

        public String getUtmZone() {
            return utmZone;
        }

        public double getEasting() {
            return easting;
        }

        public double getNorthing() {
            return northing;
        }

        public double getAltitude() {
            return altitude;
        }
    }

    private Target activeTarget;

    public void start(Target target) {
        activeTarget = target;
    }

    public void clear() {
        activeTarget = null;
    }

    public Target getForProject(String projectPath) {
        Target target = activeTarget;
        if (target == null) {
            return null;
        }
        // A null path or a different project discards the target, so asking from another project
        // ends the session as a side effect of this lookup.
        if (projectPath == null || !target.getProjectPath().equals(projectPath)) {
            activeTarget = null;
            return null;
        }
        return activeTarget;
    }

    /**
     * Unlike getForProject, this reads the target without checking the project or clearing
     * anything.
     */
    public Target getActiveTarget() {
        return activeTarget;
    }
}
