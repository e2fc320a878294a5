/*
 * Finds recorded RTCM3 log files under a project and derives the output file paths that sit beside
 * them for replay. The rover and base listings both walk their directory breadth-first through one
 * shared helper, which keeps only non-empty .rtcm3 files whose lowercased name starts with a given
 * prefix and returns them in descending absolute-path order. findCoveringBaseFile pairs a rover
 * log with the base log whose file-name timestamp is closest, using fileNameTimeMillis. The result
 * and trace helpers rewrite a file name in the same folder. All methods are static and keep no
 * state.
 */
package com.dravenix.rtk.bridge.project;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PpkReplayFiles {
    private static final String ROVER_DIRECTORY = "raw";
    private static final String BASE_DIRECTORY = "Base";

    // yyMMddHHmm in local device time.
    private static final Pattern COMPACT_MINUTE_TIME = Pattern.compile("(?<!\\d)(\\d{10})(?!\\d)");
    // yyyyMMdd_HHmmss in local device time.
    private static final Pattern FULL_SECOND_TIME = Pattern.compile("(?<!\\d)(\\d{8}_\\d{6})(?!\\d)");

    private PpkReplayFiles() {
    }

    /**
     * Collects rover logs at any depth under raw whose names start with ppkrov_, in any letter
     * case.
     */
    public static List<File> listRoverFiles(File projectRoot) {
        return listRtcm3Files(new File(projectRoot, ROVER_DIRECTORY), "ppkrov_");
    }

    /**
     * Only startsWith is checked, so this prefix matches base_ names and any other name that
     * begins with base.
     */
    public static List<File> listBaseFiles(File projectRoot) {
        return listRtcm3Files(new File(projectRoot, BASE_DIRECTORY), "base");
    }

    /**
     * Strips a .rtcm3 suffix in any case. It then finds the first rov in the lowercased name and
     * replaces it in the original-case name with resule. Without rov, resule_ is prefixed instead.
     * Example: ppkrov_A.rtcm3 becomes ppk + resule + _A, giving ppkresule_A.pos.
     */
    public static File resultFileForRover(File rover) {
        String fileName = rover.getName();
        if (fileName.toLowerCase(Locale.US).endsWith(".rtcm3")) {
            // Six is the length of .rtcm3.
            fileName = fileName.substring(0, fileName.length() - 6);
        }

        String lowerName = fileName.toLowerCase(Locale.US);
        String resultName;
        int roverIndex = lowerName.indexOf("rov");
        if (roverIndex >= 0) {
            resultName = fileName.substring(0, roverIndex)
                    + "resule"
                    + fileName.substring(roverIndex + 3);
        } else {
            resultName = "resule_" + fileName;
        }

        // A bare file name has no parent, so the result is placed in the current directory.
        File parent = rover.getParentFile();
        return new File(parent == null ? new File(".") : parent, resultName + ".pos");
    }

    /**
     * A trailing .pos in any case is swapped for .trace, so x.pos gives x.trace. Any other name
     * gets .trace appended, so x.txt gives x.txt.trace.
     */
    public static File traceFileForResult(File resultFile) {
        String name = resultFile.getName();
        String traceName = name.toLowerCase(Locale.US).endsWith(".pos")
                ? name.substring(0, name.length() - 4) + ".trace"
                : name + ".trace";
        File parent = resultFile.getParentFile();
        return new File(parent == null ? new File(".") : parent, traceName);
    }

    /**
     * Returns null when no non-empty .rtcm3 file exists anywhere under baseDirectory. Without a
     * rover timestamp, the first file in descending path order wins. Otherwise the smallest
     * absolute time gap wins, ties go to the ascending absolute path, and base files without a
     * timestamp sort last.
     */
    public static File findCoveringBaseFile(File baseDirectory, File rover) {
        List<File> baseFiles = listRtcm3Files(baseDirectory, "");
        Long roverTime = fileNameTimeMillis(rover);
        if (roverTime != null) {
            baseFiles.sort(Comparator
                    .comparingLong((File base) -> fileNameTimeDistance(roverTime, base))
                    .thenComparing(File::getAbsolutePath));
        }
        return baseFiles.isEmpty() ? null : baseFiles.get(0);
    }

    /**
     * Untimed files get Long.MAX_VALUE, so they rank behind every timed file.
     */
    private static long fileNameTimeDistance(long roverTime, File file) {
        Long fileTime = fileNameTimeMillis(file);
        return fileTime == null ? Long.MAX_VALUE : Math.abs(roverTime - fileTime);
    }

    /**
     * The seconds form is tried first, and the ten-digit minute form only when that yields
     * nothing. The result is in epoch milliseconds, or null.
     */
    static Long fileNameTimeMillis(File file) {
        String fileName = file.getName();
        Long secondTime = parseFileNameTime(fileName, FULL_SECOND_TIME, "yyyyMMdd_HHmmss");
        return secondTime != null
                ? secondTime
                : parseFileNameTime(fileName, COMPACT_MINUTE_TIME, "yyMMddHHmm");
    }

    /**
     * Only the first match in the name is parsed, so a later candidate is never tried. Strict
     * parsing turns out-of-range fields, such as a month of 13, into null instead of rolling them
     * over. The digits are read in the device's default time zone.
     */
    private static Long parseFileNameTime(String fileName, Pattern pattern, String format) {
        Matcher matcher = pattern.matcher(fileName);
        if (!matcher.find()) {
            return null;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getDefault());
        try {
            return formatter.parse(matcher.group(1)).getTime();
        } catch (ParseException | NullPointerException ignored) {
            return null;
        }
    }

    /**
     * The prefix is compared against the lowercased name, so only a lowercase prefix can match,
     * and an empty prefix accepts every .rtcm3 file.
     */
    private static List<File> listRtcm3Files(File directory, String fileNamePrefix) {
        List<File> files = new ArrayList<>();
        ArrayDeque<File> pending = new ArrayDeque<>();
        Set<String> visitedDirectories = new HashSet<>();

        if (directory.isDirectory()) {
            pending.add(directory);
        }

        while (!pending.isEmpty()) {
            File currentDirectory = pending.removeFirst();
            try {
                // Comparing canonical paths stops a directory reached twice, for instance through
                // a symbolic link loop, from being walked again.
                String canonicalPath = currentDirectory.getCanonicalPath();
                if (!visitedDirectories.add(canonicalPath)) {
                    continue;
                }
            } catch (IOException ignored) {
                continue;
            }

            // listFiles returns null for a directory that cannot be read, and such directories are
            // skipped.
            File[] children = currentDirectory.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    pending.addLast(child);
                    continue;
                }

                String name = child.getName().toLowerCase(Locale.US);
                if (name.startsWith(fileNamePrefix)
                        && name.endsWith(".rtcm3")
                        && child.length() != 0L) {
                    files.add(child);
                }
            }
        }

        // Sorts by descending absolute path, so among names sharing a prefix the lexically later
        // one comes first.
        files.sort(Comparator.comparing(File::getAbsolutePath).reversed());
        return files;
    }
}
