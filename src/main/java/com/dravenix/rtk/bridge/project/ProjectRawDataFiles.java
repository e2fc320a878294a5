/*
 * Returns just the names of .rtcm3 files (any letter case) that sit directly in a project's raw
 * directory, without searching sub-directories, sorted in reverse string order.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ProjectRawDataFiles {
    private ProjectRawDataFiles() {
    }

    public static List<String> listRtcm3FileNames(File projectRoot) {
        File[] files = new File(projectRoot, "raw")
                .listFiles(candidate -> candidate.isFile() && candidate.getName().toLowerCase(Locale.US).endsWith(".rtcm3"));
        // A missing, unreadable or empty directory yields an immutable empty list.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<String> names = new ArrayList<>(files.length);
        for (File file : files) {
            names.add(file.getName());
        }
        names.sort(Collections.reverseOrder());
        return names;
    }
}
