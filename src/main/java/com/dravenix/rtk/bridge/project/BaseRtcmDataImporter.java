/*
 * Copies an uploaded stream into the project's Base subfolder under a checked name, replacing any
 * file of that name without leaving a half-written file in its place. importData checks the name
 * and makes sure the folder exists. It then writes the bytes to a hidden temporary file, and
 * replaceRtcm3 moves the old file aside to a backup, renames the temporary file into place and
 * deletes the backup. If that fails, the backup is renamed back. A random UUID token gives each
 * call its own temporary and backup names.
 */
package com.dravenix.rtk.bridge.project;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/** Imports base RTCM3 files into the project's Base directory. */
public final class BaseRtcmDataImporter {
    private static final String BASE_DIRECTORY_NAME = "Base";

    private BaseRtcmDataImporter() {}

    /**
     * @param fileName RTCM3 file strictly matching {@code Base*.rtcm3}
     * @param inputStream source of the file content
     */
    public static void importData(File projectRoot, String fileName,
                                  InputStream inputStream) throws IOException {
        if (!isValidRtcm3FileName(fileName)) {
            throw new IOException("Invalid Base RTCM3 file name");
        }
        File baseDirectory = new File(projectRoot, BASE_DIRECTORY_NAME);
        // Grouped as (missing and mkdirs failed) or not a directory, so an existing regular file
        // named Base also aborts the import.
        if (!baseDirectory.exists() && !baseDirectory.mkdirs() || !baseDirectory.isDirectory()) {
            throw new IOException("Unable to create Base directory");
        }
        String token = UUID.randomUUID().toString();
        File destination = new File(baseDirectory, fileName);
        File temporary = new File(baseDirectory, ".import-" + token + ".rtcm3");
        File backup = new File(baseDirectory, ".backup-" + token + ".rtcm3");
        try {
            copy(inputStream, temporary);
            replaceRtcm3(temporary, destination, backup);
        } finally {
            // Runs on success and on failure; after a successful rename the temporary file no
            // longer exists, so the exists check skips the delete.
            deleteQuietly(temporary);
        }
    }

    private static void replaceRtcm3(File temporary, File destination, File backup) throws IOException {
        boolean hadExisting = false;
        boolean destinationInstalled = false;
        try {
            // hadExisting becomes true only once the old file has reached the backup name, so a
            // failed move leaves restoreBackup nothing to undo.
            hadExisting = moveExistingToBackup(destination, backup);
            if (!temporary.renameTo(destination)) {
                throw new IOException("Unable to install Base RTCM3 file");
            }
            destinationInstalled = true;
            deleteQuietly(backup);
        } catch (IOException error) {
            if (destinationInstalled) deleteQuietly(destination);
            restoreBackup(backup, destination, hadExisting);
            throw error;
        }
    }

    private static boolean moveExistingToBackup(File destination, File backup) throws IOException {
        if (!destination.exists()) return false;
        // A directory or other non-file under the destination name is refused rather than
        // replaced.
        if (!destination.isFile() || !destination.renameTo(backup)) {
            throw new IOException("Unable to replace existing Base file: " + destination.getName());
        }
        return true;
    }

    private static void restoreBackup(File backup, File destination, boolean hadExisting) {
        if (hadExisting && backup.exists()) backup.renameTo(destination);
    }

    /**
     * Case-insensitive in Locale.US, so "BASE_2.RTCM3" passes while "rover.rtcm3" and
     * "x/Base.rtcm3" fail; rejecting both slash kinds keeps the name to one segment inside Base.
     */
    public static boolean isValidRtcm3FileName(String displayName) {
        return displayName != null &&
                !displayName.contains("/") && !displayName.contains("\\") &&
                displayName.toLowerCase(Locale.US).startsWith("base") &&
                displayName.toLowerCase(Locale.US).endsWith(".rtcm3");
    }

    private static void copy(InputStream source, File destination) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (BufferedInputStream input = new BufferedInputStream(source);
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination, false))) {
            // read returns -1 at end of stream and zero-length reads write nothing; closing the
            // buffered wrapper also closes the caller's stream.
            for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
                if (count > 0) output.write(buffer, 0, count);
            }
        }
    }

    private static void deleteQuietly(File file) {
        if (file.exists()) file.delete();
    }
}
