/*
 * Parses a position solution file into a reference position and time-indexed solutions, and can
 * rewrite such a file with a new reference header. read scans the file once. Header lines starting
 * with % set the UTC flag and the reference position. Data lines become Solution objects kept in
 * two TreeMaps keyed by UTC milliseconds: one for quality 1 only, the other for quality 1 or 2.
 * Data then answers nearest-time lookups within a 500 ms tolerance and range checks.
 * prependReferencePosition writes the header in the same "% ref pos" form that read looks for, so
 * a rewritten file can be read back.
 */
package com.dravenix.rtk.bridge.project;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

/** Reads UTC .pos files: the reference position plus fixed and RTK solutions. */
public final class PpkPositionFile {
    /**
     * Largest gap allowed between a query time and a matched solution; it is also the margin added
     * on both ends of the solution range.
     */
    private static final long MATCH_TOLERANCE_MS = 500L;
    /**
     * Compared against the lowercased line, so the match ignores letter case.
     */
    private static final String REFERENCE_PREFIX = "% ref pos";

    private PpkPositionFile() {
    }

    public static final class BasePosition {
        public final double latitude;
        public final double longitude;
        public final double ellipsoidalHeight;

        public BasePosition(double latitude, double longitude, double ellipsoidalHeight) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.ellipsoidalHeight = ellipsoidalHeight;
        }
    }

    public static final class Solution {
        public final long utcMillis;
        public final double latitude;
        public final double longitude;
        public final double ellipsoidalHeight;
        public final int quality;
        public final double ratio;
        /**
         * Sum of the absolute values of the 8th to 10th columns, used only to break ties in
         * isBetterThan.
         */
        private final double uncertainty;

        private Solution(long utcMillis, double latitude, double longitude,
                         double ellipsoidalHeight, int quality, double ratio, double uncertainty) {
            this.utcMillis = utcMillis;
            this.latitude = latitude;
            this.longitude = longitude;
            this.ellipsoidalHeight = ellipsoidalHeight;
            this.quality = quality;
            this.ratio = ratio;
            this.uncertainty = uncertainty;
        }

        /**
         * Ranks rows that share a timestamp: a lower quality number wins, then a higher ratio,
         * then a smaller uncertainty sum. For example, quality 1 with ratio 2.0 beats quality 2
         * with ratio 9.0. Between two quality 1 rows with ratio 3.0, the one with uncertainty 0.05
         * beats the one with 0.08.
         */
        private boolean isBetterThan(@NonNull Solution other) {
            return quality < other.quality
                    || (quality == other.quality && ratio > other.ratio)
                    || (quality == other.quality && ratio == other.ratio
                    && uncertainty < other.uncertainty);
        }
    }

    public static final class Data {
        public final BasePosition basePosition;
        private final NavigableMap<Long, Solution> fixedSolutions;
        private final NavigableMap<Long, Solution> rtkSolutions;
        /**
         * Earliest and latest timestamps of every parsed data row, including rows whose quality
         * put them in neither map, so the range can extend past the stored solutions.
         */
        private final long firstSolutionUtcMillis;
        private final long lastSolutionUtcMillis;

        private Data(BasePosition basePosition,
                     NavigableMap<Long, Solution> fixedSolutions,
                     NavigableMap<Long, Solution> rtkSolutions,
                     long firstSolutionUtcMillis,
                     long lastSolutionUtcMillis) {
            this.basePosition = basePosition;
            this.fixedSolutions = fixedSolutions;
            this.rtkSolutions = rtkSolutions;
            this.firstSolutionUtcMillis = firstSolutionUtcMillis;
            this.lastSolutionUtcMillis = lastSolutionUtcMillis;
        }

        @Nullable
        public Solution findNearestFixed(long utcMillis) {
            return findNearest(fixedSolutions, utcMillis);
        }

        @Nullable
        public Solution findNearestRtk(long utcMillis) {
            return findNearest(rtkSolutions, utcMillis);
        }

        @Nullable
        private static Solution findNearest(NavigableMap<Long, Solution> solutions,
                                            long utcMillis) {
            // Takes the closest keys at or below and at or above the query. On an equal distance
            // the lower entry is kept, because the comparison is strict. With solutions at 1000
            // and 2000, a query of 1400 returns 1000, 1500 returns 1000 and 1501 returns 2000.
            // With only 1000 stored, a query of 1600 returns null because the gap exceeds 500 ms.
            Map.Entry<Long, Solution> lower = solutions.floorEntry(utcMillis);
            Map.Entry<Long, Solution> upper = solutions.ceilingEntry(utcMillis);
            Map.Entry<Long, Solution> nearest = lower;
            if (nearest == null || (upper != null
                    && Math.abs(upper.getKey() - utcMillis)
                    < Math.abs(nearest.getKey() - utcMillis))) {
                nearest = upper;
            }
            return nearest != null
                    && Math.abs(nearest.getKey() - utcMillis) <= MATCH_TOLERANCE_MS
                    ? nearest.getValue() : null;
        }

        public int getFixedSolutionCount() {
            return fixedSolutions.size();
        }

        @NonNull
        public List<Solution> getFixedSolutions() {
            // Copies the values into a new list in ascending time order and wraps it, so callers
            // get a read-only snapshot.
            return Collections.unmodifiableList(new ArrayList<>(fixedSolutions.values()));
        }

        @NonNull
        public List<Solution> getRtkSolutions() {
            return Collections.unmodifiableList(new ArrayList<>(rtkSolutions.values()));
        }

        public boolean isWithinSolutionRange(long utcMillis) {
            // With solutions from 1000 to 5000, times from 500 to 5500 inclusive count as inside.
            return utcMillis >= firstSolutionUtcMillis - MATCH_TOLERANCE_MS
                    && utcMillis <= lastSolutionUtcMillis + MATCH_TOLERANCE_MS;
        }
    }

    @NonNull
    public static Data read(@NonNull File posFile) throws IOException {
        // Only a missing or zero-length file is rejected up front. A missing header or missing
        // data is reported after the whole file has been scanned.
        if (!posFile.isFile() || posFile.length() == 0L) {
            throw new IOException("PPK position file is missing or empty");
        }
        NavigableMap<Long, Solution> fixed = new TreeMap<>();
        NavigableMap<Long, Solution> rtk = new TreeMap<>();
        // Timestamps are always parsed strictly and in UTC. The UTC header flag is checked only
        // after the loop and does not pick the zone.
        SimpleDateFormat timestampFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        timestampFormat.setLenient(false);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        BasePosition basePosition = null;
        boolean utcTimeSystem = false;
        Long firstSolutionUtcMillis = null;
        Long lastSolutionUtcMillis = null;
        int lineNumber = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(posFile), StandardCharsets.US_ASCII))) {
            String rawLine;
            while ((rawLine = reader.readLine()) != null) {
                lineNumber++;
                String line = rawLine.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("%")) {
                    // Matches a header line such as "% UTC ..." in any letter case and with any
                    // spacing after %, which is what the check after the loop requires.
                    if (line.matches("(?i)^%\\s*UTC\\b.*")) {
                        utcTimeSystem = true;
                    }
                    if (line.toLowerCase(Locale.US).startsWith(REFERENCE_PREFIX)) {
                        // If several reference lines appear, the last one parsed is kept.
                        basePosition = parseReferencePosition(line, lineNumber);
                    }
                    continue;
                }
                String[] fields = line.split("\\s+");
                // Rows with fewer than seven fields or a non-integer sixth field are skipped
                // silently. A bad date or coordinate in a row that passed these checks aborts the
                // whole read.
                if (fields.length < 7) continue;
                int quality;
                try {
                    quality = Integer.parseInt(fields[5]);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                try {
                    // The first two fields are joined with a space to match the yyyy/MM/dd
                    // HH:mm:ss.SSS pattern.
                    Date date = timestampFormat.parse(fields[0] + " " + fields[1]);
                    if (date == null) continue;
                    long utcMillis = date.getTime();
                    // The range bounds are updated before the quality filter, so every parsed row
                    // widens them.
                    if (firstSolutionUtcMillis == null
                            || utcMillis < firstSolutionUtcMillis) {
                        firstSolutionUtcMillis = utcMillis;
                    }
                    if (lastSolutionUtcMillis == null
                            || utcMillis > lastSolutionUtcMillis) {
                        lastSolutionUtcMillis = utcMillis;
                    }
                    // The 15th column is read as the ratio and defaults to 0.0 when it is absent
                    // or not numeric.
                    Solution solution = new Solution(utcMillis,
                            Double.parseDouble(fields[2]),
                            Double.parseDouble(fields[3]),
                            Double.parseDouble(fields[4]), quality,
                            parseOptional(fields, 14, 0.0), uncertainty(fields));
                    // Quality 1 rows go into both maps, quality 2 rows only into the RTK map, and
                    // any other quality is dropped after widening the range. For duplicate
                    // timestamps, each map keeps the better row as ranked by isBetterThan.
                    if (quality == 1) {
                        Solution current = fixed.get(solution.utcMillis);
                        if (current == null || solution.isBetterThan(current)) {
                            fixed.put(solution.utcMillis, solution);
                        }
                    }
                    if (quality == 1 || quality == 2) {
                        Solution current = rtk.get(solution.utcMillis);
                        if (current == null || solution.isBetterThan(current)) {
                            rtk.put(solution.utcMillis, solution);
                        }
                    }
                } catch (ParseException | NumberFormatException error) {
                    throw new IOException("Invalid PPK solution at line " + lineNumber, error);
                }
            }
        }
        // These checks run in this order, so a file lacking both the UTC marker and a reference
        // line reports the UTC problem.
        if (!utcTimeSystem) {
            throw new IOException("PPK position file is not marked as UTC");
        }
        if (basePosition == null) {
            throw new IOException("PPK position header does not contain a reference position");
        }
        if (firstSolutionUtcMillis == null || lastSolutionUtcMillis == null) {
            throw new IOException("PPK position file contains no position solutions");
        }
        return new Data(basePosition, fixed, rtk,
                firstSolutionUtcMillis, lastSolutionUtcMillis);
    }

    @NonNull
    private static BasePosition parseReferencePosition(@NonNull String line, int lineNumber)
            throws IOException {
        // The coordinates are the first three whitespace-separated fields after the first colon.
        int separator = line.indexOf(':');
        if (separator < 0) {
            throw new IOException("Invalid reference position at line " + lineNumber);
        }
        String[] fields = line.substring(separator + 1).trim().split("\\s+");
        if (fields.length < 3) {
            throw new IOException("Invalid reference position at line " + lineNumber);
        }
        try {
            double latitude = Double.parseDouble(fields[0]);
            double longitude = Double.parseDouble(fields[1]);
            double height = Double.parseDouble(fields[2]);
            // Out-of-range or non-finite values throw NumberFormatException, so they share the
            // catch below and surface as the same IOException as unparsable numbers.
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || !Double.isFinite(height) || latitude < -90.0 || latitude > 90.0
                    || longitude < -180.0 || longitude > 180.0) {
                throw new NumberFormatException("Reference position is outside WGS84 bounds");
            }
            return new BasePosition(latitude, longitude, height);
        } catch (NumberFormatException error) {
            throw new IOException("Invalid reference position at line " + lineNumber, error);
        }
    }

    private static double parseOptional(String[] fields, int index, double fallback) {
        // Returns the fallback when the column is absent or not a number.
        if (index >= fields.length) return fallback;
        try {
            return Double.parseDouble(fields[index]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double uncertainty(String[] fields) {
        // A missing or unparsable column makes the sum infinite, so such a row loses uncertainty
        // ties to any row that has all three values.
        return Math.abs(parseOptional(fields, 7, Double.POSITIVE_INFINITY))
                + Math.abs(parseOptional(fields, 8, Double.POSITIVE_INFINITY))
                + Math.abs(parseOptional(fields, 9, Double.POSITIVE_INFINITY));
    }

    /**
     * Writes a reference-position header line in front of the solutions, replacing any
     * existing reference-position lines.
     */
    public static void prependReferencePosition(@NonNull File posFile,
                                                @NonNull BasePosition basePosition)
            throws IOException {
        if (!posFile.isFile()) {
            throw new IOException("PPK position file does not exist: " + posFile.getName());
        }
        // The rewritten content goes to a sibling file ending in .header. Any leftover from an
        // earlier run is removed first.
        File temporary = new File(posFile.getAbsolutePath() + ".header");
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("Unable to replace temporary POS header file");
        }
        boolean originalDeleted = false;
        try {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(temporary), StandardCharsets.US_ASCII));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(
                         new FileInputStream(posFile), StandardCharsets.US_ASCII))) {
                // The header is written first and uses the "% ref pos" prefix, so read picks it
                // up. %% writes a literal percent sign and %n writes the platform line separator.
                writer.write(String.format(Locale.US,
                        "%% ref pos   : %.9f %.9f %.4f%n",
                        basePosition.latitude,
                        basePosition.longitude,
                        basePosition.ellipsoidalHeight));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Existing reference lines are dropped whatever their case, so the result
                    // holds exactly one line with this prefix.
                    if (!line.toLowerCase(Locale.US).startsWith(REFERENCE_PREFIX)) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
            }
            // Both streams are closed by this point, so the original is deleted only after the
            // temporary file is complete.
            if (!posFile.delete()) {
                throw new IOException("Unable to replace POS file with reference header");
            }
            originalDeleted = true;
            // If the rename fails, the content is copied byte for byte into the original path. The
            // temporary file is then removed, or scheduled for removal on exit.
            if (!temporary.renameTo(posFile)) {
                copyFile(temporary, posFile);
                if (!temporary.delete()) temporary.deleteOnExit();
            }
        } catch (IOException error) {
            // The temporary file is removed only while the original still exists. Once the
            // original has been deleted, the temporary file holds the only copy of the data and is
            // left in place.
            if (!originalDeleted && temporary.exists()) {
                temporary.delete();
            }
            throw error;
        }
    }

    private static void copyFile(@NonNull File source, @NonNull File destination)
            throws IOException {
        try (BufferedInputStream input = new BufferedInputStream(
                new FileInputStream(source));
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
    }
}
