/*
 * Decides raw RTCM logging behaviour from a project's template and finds where its raw logs live.
 * Only the RTK base and PPK rover templates turn logging on by default and use the tagged
 * recorder, and each of those two maps to its own file-name prefix.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;

public final class ProjectRawLogPolicy {
    private ProjectRawLogPolicy() {
    }

    public static boolean defaultLoggingEnabledForTemplate(RtkProject.Template template) {
        return template == RtkProject.Template.RTK_BASE
                || template == RtkProject.Template.PPK_ROVER;
    }

    public static boolean usesTaggedRtcmRecorder(RtkProject project) {
        if (project == null) {
            return false;
        }
        RtkProject.Template template = project.getTemplate();
        return template == RtkProject.Template.RTK_BASE
                || template == RtkProject.Template.PPK_ROVER;
    }

    /**
     * The project must be non-null. Every other template throws here, so callers should check
     * usesTaggedRtcmRecorder first.
     */
    public static String taggedRtcmFilePrefix(RtkProject project) {
        if (project.getTemplate() == RtkProject.Template.RTK_BASE) {
            return "base_";
        }
        if (project.getTemplate() == RtkProject.Template.PPK_ROVER) {
            return "ppkrov_";
        }
        throw new IllegalArgumentException("Project template does not use tagged RTCM recording");
    }

    /**
     * Picks the raw directory in this order: the fallback root when there is no project, then a
     * non-blank project directory, then the folder holding the project file. Returns null when the
     * project has neither usable path.
     */
    public static File resolveRawDirectory(String fallbackProjectRootPath, RtkProject project) {
        if (project == null) {
            return new File(fallbackProjectRootPath, "raw");
        }

        String projectDirPath = project.getProjectDirPath();
        if (projectDirPath != null && !projectDirPath.trim().isEmpty()) {
            return new File(projectDirPath, "raw");
        }

        String filePath = project.getFilePath();
        if (filePath == null || filePath.trim().isEmpty()) {
            return null;
        }

        File projectParent = new File(filePath).getParentFile();
        if (projectParent == null) {
            return null;
        }
        return new File(projectParent, "raw");
    }
}
