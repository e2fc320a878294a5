/*
 * Copies a project's directory tree into a new folder under an export root and returns that
 * folder. The folder is named from the project's safe file name and the current local time. Null
 * comes back when the project or its directory is missing, and failures to create directories or
 * copy files are thrown as IOException.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QgisProjectExporter {
    public File exportProject(RtkProject project, File exportRoot) throws IOException {
        if (project == null || project.getProjectDirPath() == null || project.getProjectDirPath().trim().isEmpty()) {
            return null;
        }

        File projectDir = new File(project.getProjectDirPath());
        if (!projectDir.exists() || !projectDir.isDirectory()) {
            return null;
        }

        if (!exportRoot.exists() && !exportRoot.mkdirs()) {
            throw new IOException("Failed to create export root: " + exportRoot.getAbsolutePath());
        }

        String baseName = RtkProject.toSafeFileName(project.getName());
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
        File destination = new File(exportRoot, baseName + "_" + timestamp);
        // If the timestamped name is taken, tries _2, _3 and so on until a free name turns up,
        // e.g. name_timestamp_2.
        int suffix = 2;
        while (destination.exists()) {
            destination = new File(exportRoot, baseName + "_" + timestamp + "_" + suffix);
            suffix++;
        }

        copyRecursively(projectDir, destination);
        return destination;
    }

    private void copyRecursively(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Failed to create directory: " + target.getAbsolutePath());
            }
            File[] children = source.listFiles();
            // listFiles returns null when the directory cannot be listed; the target directory is
            // then left created but empty.
            if (children == null) {
                return;
            }
            for (File child : children) {
                copyRecursively(child, new File(target, child.getName()));
            }
            return;
        }

        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create parent directory: " + parent.getAbsolutePath());
        }

        try (FileInputStream inputStream = new FileInputStream(source);
                FileOutputStream outputStream = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        }
    }
}
