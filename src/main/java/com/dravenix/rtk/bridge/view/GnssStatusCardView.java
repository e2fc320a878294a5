/*
 * Custom view that paints a monospaced status card for a GNSS receiver: a mode row with an elapsed
 * timer, UTC time, latitude, longitude and altitude with sigmas, then speed and age, fix status,
 * satellite count and PDOP, or only a three-row summary in COMPACT mode. Callers push data through
 * updateGnssStateSnapshot, updateEpochState and the setters, which store state and invalidate, and
 * onDraw later reads it back. Where a value exists in both sources the snapshot usually wins, with
 * epoch-state caches and last-seen snapshot caches as fallbacks. The number of rows, and so the
 * measured height, depends on display mode, operating mode and whether a heading is cached, so
 * changes to those request a new layout.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.dravenix.rtk.bridge.DeviceOperatingMode;
import com.dravenix.rtk.bridge.R;
import com.dravenix.rtk.bridge.UnitSettings;
import com.dravenix.rtk.bridge.model.GnssEpochState;
import com.dravenix.rtk.bridge.model.gnss.GnssDataSourceType;
import com.dravenix.rtk.bridge.model.gnss.GnssStateSnapshot;
import com.dravenix.rtk.bridge.model.gnss.GstQualityMetrics;
import com.dravenix.rtk.bridge.model.gnss.PositionSolution;
import com.dravenix.rtk.bridge.model.gnss.SatelliteStatusSnapshot;
import com.dravenix.rtk.bridge.model.gnss.SolutionDiagnostics;
import com.dravenix.rtk.bridge.project.GnssQualityColors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GnssStatusCardView extends View {

    /**
     * Text sizes are in dp and are multiplied by density to get pixel sizes for the paint.
     */
    private static final int TITLE_TEXT_SIZE = 16;
    private static final int NMEA_INFO_TEXT_SIZE = 14;

    /**
     * Heartbeat dot geometry is in dp and timing in ms: data older than the timeout turns the dot
     * to the stale color, and while data is fresh its alpha pulses over one blink period.
     */
    private static final float HEARTBEAT_RADIUS_DP = 4.5f;
    private static final float HEARTBEAT_MARGIN_END_DP = 12f;
    private static final long HEARTBEAT_TIMEOUT_MS = 2500L;
    private static final long HEARTBEAT_BLINK_PERIOD_MS = 2000L;
    /**
     * Step of the STATUS row's dot animation: each 500 ms step adds one dot, cycling through 0 to
     * 3, and the draw reschedules itself at this interval while raw logging is active.
     */
    private static final long RAW_LOGGING_DOT_INTERVAL_MS = 500L;
    /**
     * Sigmas above this value, or NaN or infinite ones, are shown as "--" instead of a formatted
     * length.
     */
    private static final float MAX_VALID_POSITION_ERROR_M = 15.0f;
    private static final float MAX_VALID_RMS_M = 10.0f;
    /**
     * One formatter shared by every instance, producing ISO-8601 text with milliseconds;
     * SimpleDateFormat is not thread-safe, so each use synchronizes on it.
     */
    private static final SimpleDateFormat SNAPSHOT_TIME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        // Without this the formatter would use the device's default time zone while still printing
        // the literal Z suffix.
        SNAPSHOT_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Per-type message counters, all overwritten by updateMessageCounts, which also stores their
     * sum in lastTotalMessageCount.
     */
    private int ggaCount = 0;
    private int gsaCount = 0;
    private int gsvCount = 0;
    private int rmcCount = 0;
    private int gstCount = 0;
    private int palySblsCount = 0;

    /**
     * Inner padding in dp, added on top of the View's own padding when drawing and when computing
     * height.
     */
    private final int PADDING_START_DP = 8;
    private final int PADDING_END_DP = 8;
    private final int PADDING_TOP_DP = 5;
    private final int PADDING_BOTTOM_DP = 0;

    private final float LINE_SPACING = 45f;

    /**
     * Line height is text size times this ratio; height measurement and drawing use the same
     * formula, so the measured height matches the painted rows.
     */
    private final float LINE_SPACING_RATIO = 1.25f;

    /**
     * Display density read in the constructors before init, so every dp-to-pixel conversion in
     * init can use it.
     */
    private final float density;
    private final String TAG = "GnssStatusCardView";
    private Paint textPaint;
    /**
     * Width of one monospace space and how many of them fit the screen width minus start padding;
     * leftColumnWidth is 60 percent of that count. Example: 1059 usable px and 20 px characters
     * give 52 characters and a 31-character left column.
     */
    private float charWidth;
    private int maxCharsPerLine;
    private int leftColumnWidth;
    /**
     * Theme text color captured in init; each draw helper resets the paint to it after painting a
     * colored segment so no color carries into the next row.
     */
    private int baseTextColor;
    /**
     * Never null: starts as EMPTY and updateGnssStateSnapshot substitutes EMPTY for a null
     * argument.
     */
    private GnssStateSnapshot gnssStateSnapshot = GnssStateSnapshot.EMPTY;
    private UnitSettings unitSettings;
    /**
     * Values copied out of the latest epoch position; NaN, -1 or 0 mean absent, and
     * updateEpochState resets all of them together when the state or its position is null.
     */
    private double cachedLatitude = Double.NaN;
    private double cachedLongitude = Double.NaN;
    private double cachedAltitude = Double.NaN;
    /**
     * Externally supplied altitude that outranks every other altitude source while it is not NaN;
     * the boolean picks between the ALT H and ALT h labels.
     */
    private double displayedAltitudeOverride = Double.NaN;
    private boolean displayedAltitudeOrthometric;
    private float cachedSpeedKnots = Float.NaN;

    private float cachedCourseDeg = Float.NaN;
    private float cachedHeadingDeg = Float.NaN;
    private float cachedBaselineLength = Float.NaN;
    private float cachedAge = Float.NaN;
    private int cachedQuality = -1;
    private int cachedSatellitesUsed = 0;
    private float cachedHdop = Float.NaN;
    private float cachedPdop = Float.NaN;
    private float cachedVdop = Float.NaN;
    private String cachedModeIndicator;
    /**
     * Last non-null speed and sigmas seen in a snapshot, kept so a later snapshot lacking them
     * still shows the previous value; cleared for a snapshot without payload and on disconnect.
     */
    private Float cachedSnapshotSpeedMetersPerSecond;
    private Float cachedSnapshotLatSigmaMeters;
    private Float cachedSnapshotLonSigmaMeters;
    private Float cachedSnapshotAltSigmaMeters;
    private DisplayMode displayMode = DisplayMode.EXPANDED;
    private DeviceOperatingMode operatingMode = DeviceOperatingMode.ROVER;
    /**
     * May be null; the heading row test and the epoch fallbacks check it before use.
     */
    private GnssEpochState epochState;

    /**
     * Filled from the same map as the NMEA counters, keyed by message number as text.
     */
    private int rtcm1005Count = 0;
    private int rtcm1033Count = 0;
    private int rtcm1019Count = 0;
    private int rtcm1020Count = 0;
    private int rtcm1042Count = 0;
    private int rtcm1044Count = 0;
    private int rtcm1046Count = 0;
    private int rtcm1077Count = 0;
    private int rtcm1087Count = 0;
    private int rtcm1097Count = 0;
    private int rtcm1117Count = 0;
    private int rtcm1127Count = 0;
    private int alsCount = 0;

    private OnPositionLongPressListener positionLongPressListener;

    /**
     * Separate paint so setting the dot's color and alpha never changes textPaint.
     */
    private final Paint heartbeatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wall-clock time of the last markHeartbeatDataSeen call; 0 until then, so the dot starts in
     * the stale state.
     */
    private long lastDataTimestampMs = 0L;
    private int lastTotalMessageCount = 0;
    private boolean deviceConnected = false;
    private boolean rawLoggingActive = false;
    /**
     * Connection duration shown on the mode row; -1 means none, which makes buildElapsedOnly
     * return "-" and the mode row drop the timer.
     */
    private long elapsedMs = -1L;

    public GnssStatusCardView(Context context) {
        super(context);
        // Density has to be set before init, since init sizes the text from it.
        density = context.getResources().getDisplayMetrics().density;
        init();
    }

    public GnssStatusCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Sets up the monospace text paint, derives character metrics from the screen width rather
     * than the view width, configures the heartbeat paint and creates the unit formatter used for
     * every length, speed and coordinate string.
     */
    private void init() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(density * NMEA_INFO_TEXT_SIZE);
        textPaint.setTypeface(Typeface.MONOSPACE);

        textPaint.setColor(ThemeColors.textColor(getContext(), Color.BLACK));
        // Stored so helpers can restore it; it is also what values drawn with the Color.WHITE
        // sentinel receive.
        baseTextColor = textPaint.getColor();

        charWidth = textPaint.measureText(" ");
        int paddingStart = (int) (density * PADDING_START_DP);
        // Whole-screen width is used here, so these counts do not follow the view's actual
        // measured width.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int usableWidth = screenWidth - paddingStart;
        maxCharsPerLine = (int) (usableWidth / charWidth);

        leftColumnWidth = (int) (maxCharsPerLine * 0.6);

        heartbeatPaint.setStyle(Paint.Style.FILL);
        heartbeatPaint.setColor(0xFF4CAF50);
        unitSettings = new UnitSettings(getContext());

        setLongClickable(false);
    }

    public void setOnPositionLongPressListener(OnPositionLongPressListener listener) {
        this.positionLongPressListener = listener;
    }

    /**
     * Only a real change triggers relayout, because COMPACT and EXPANDED need different heights.
     */
    public void setDisplayMode(DisplayMode mode) {
        if (displayMode != mode) {
            displayMode = mode;
            requestLayout();
            invalidate();
        }
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }
    /**
     * Operating mode decides the expanded row count and whether the simplified base layout is
     * drawn, so a change needs a relayout as well as a redraw.
     */
    public void setOperatingMode(DeviceOperatingMode mode) {
        if (operatingMode != mode) {
            operatingMode = mode;
            requestLayout();
            invalidate();
        }
    }

    public DeviceOperatingMode getOperatingMode() {
        return operatingMode;
    }

    private float calculateRequiredHeight() {
        // Returns 0 if called before init has created the paint.
        if (textPaint == null) {
            return 0;
        }
        float lineHeight = density * NMEA_INFO_TEXT_SIZE * LINE_SPACING_RATIO;
        float contentStartBaseline = getContentStartBaseline();
        if (displayMode == DisplayMode.COMPACT) {
            return contentStartBaseline
                    + lineHeight * 3
                    + density * PADDING_BOTTOM_DP
                    + getPaddingBottom();
        }
        // The expanded row count comes from the operating mode; the optional HDG row adds one more
        // line.
        float requiredHeight = contentStartBaseline
                + operatingMode.getExpandedPositionCardRows() * lineHeight;
        // Must stay the same test as showHdg in drawNmeaInfo, or the last row is clipped or a
        // blank line is left.
        boolean showHdg = !operatingMode.usesSimplifiedBaseCard()
                && epochState != null
                && !Float.isNaN(cachedHeadingDeg);
        if (showHdg) {
            requiredHeight += lineHeight;
        }
        return requiredHeight
                + density * PADDING_BOTTOM_DP
                + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec whatever its mode; height ignores the spec and is the
        // computed content height.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = (int) calculateRequiredHeight();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Content box is the view padding plus the inner dp padding on each side.
        int contentStartX = getPaddingLeft() + (int) (PADDING_START_DP * density);
        int contentEndPadding = getPaddingRight() + (int) (PADDING_END_DP * density);
        int contentWidth = getWidth() - contentStartX - contentEndPadding;
        float currentContentY = getContentStartBaseline();

        drawNmeaInfo(canvas, contentStartX, currentContentY, contentWidth);
    }

    /**
     * The first baseline sits one text size below the top padding so the ascenders of the first
     * row stay inside the view.
     */
    private float getContentStartBaseline() {
        if (textPaint == null) {
            return getPaddingTop() + density * PADDING_TOP_DP;
        }
        return getPaddingTop() + density * PADDING_TOP_DP + textPaint.getTextSize();
    }

    /**
     * Paints rows top to bottom, moving the baseline down one line height per row; COMPACT hands
     * off to drawCompactInfo. Simplified base mode stops after a STATUS row for raw logging; other
     * modes add speed and age, the status summary and, when a heading is cached, an HDG and MODE
     * row. Returns the last row's baseline, but the base branch returns one line past it.
     */
    private float drawNmeaInfo(Canvas canvas, float contentStartX, float currentContentY, int contentWidth) {
        if (canvas == null || textPaint == null) {
            return currentContentY;
        }
        if (displayMode == DisplayMode.COMPACT) {
            return drawCompactInfo(canvas, contentStartX, currentContentY, contentWidth);
        }
        // Picks the source for time, sigmas, speed, age and the summary; latitude, longitude and
        // altitude use hasRtklibSnapshot instead, which needs a valid coordinate.
        boolean hasSnapshotData = hasSnapshotPayload();
        boolean hasEpochState = epochState != null && epochState.getPosition() != null;
        float lineHeight = density * NMEA_INFO_TEXT_SIZE * LINE_SPACING_RATIO;
        boolean showHdg = !operatingMode.usesSimplifiedBaseCard()
                && epochState != null && !Float.isNaN(cachedHeadingDeg);

        drawModeRow(canvas, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        // Snapshot time wins whenever any snapshot payload exists, even if the snapshot only
        // yields "-".
        String timeValue = hasSnapshotData
                ? resolveSnapshotTimeText()
                : hasEpochState ? epochState.getEpochUtcIso() : "-";
        drawKeyValuePair(canvas, "TIME  ", timeValue, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        // The right column starts after half the width less a gap of 4 dp plus one character; only
        // the HDG row uses it. Example: 300 px content and a 10 px gap give 145 px columns, with
        // the right column 155 px from the start.
        float columnGap = 4 * density + charWidth;
        int columnWidth = Math.max(0, Math.round((contentWidth - columnGap) / 2f));
        float rightColumnX = contentStartX + columnWidth + columnGap;
        // Sigmas stay "-" without snapshot data and become "--" when data is present but out of
        // range, so the two cases read differently.
        String latSigmaValue = "-";
        String lonSigmaValue = "-";
        String altSigmaValue = "-";

        if (hasSnapshotData) {
            Float latSigma = resolveDisplayLatSigma();
            Float lonSigma = resolveDisplayLonSigma();
            Float altSigma = resolveDisplayAltSigma();
            // safeAbs turns null into NaN so the range check rejects it before Math.abs unboxes
            // the Float.
            latSigmaValue = isValidPositionError(safeAbs(latSigma))
                    ? unitSettings.formatLength(Math.abs(latSigma), 3) : "--";
            lonSigmaValue = isValidPositionError(safeAbs(lonSigma))
                    ? unitSettings.formatLength(Math.abs(lonSigma), 3) : "--";
            altSigmaValue = isValidPositionError(safeAbs(altSigma))
                    ? unitSettings.formatElevation(Math.abs(altSigma), 3) : "--";
        }

        String latValue;
        // A valid snapshot coordinate beats the epoch cache; the cache is used only when an epoch
        // position exists and the cached value is not NaN.
        if (hasRtklibSnapshot()) {
            latValue = unitSettings.formatLatitude(snapshotPosition().getLatitude());
        } else if (hasEpochState && !Double.isNaN(cachedLatitude)) {
            latValue = unitSettings.formatLatitude(cachedLatitude);
        } else {
            latValue = "-";
        }
        // Base mode shows bare coordinates; other modes append the sigma column laid out by
        // formatValueWithSigma.
        latValue = operatingMode.usesSimplifiedBaseCard()
                ? latValue
                : formatValueWithSigma(latValue, latSigmaValue);
        drawKeyValuePair(canvas, "LAT   ", latValue, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        String lonValue;
        if (hasRtklibSnapshot()) {
            lonValue = unitSettings.formatLongitude(snapshotPosition().getLongitude());
        } else if (hasEpochState && !Double.isNaN(cachedLongitude)) {
            lonValue = unitSettings.formatLongitude(cachedLongitude);
        } else {
            lonValue = "-";
        }
        lonValue = operatingMode.usesSimplifiedBaseCard()
                ? lonValue
                : formatValueWithSigma(lonValue, lonSigmaValue);
        drawKeyValuePair(canvas, "LON   ", lonValue, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        String altValue = "-";
        // Precedence is the external override, then the snapshot coordinate, then the epoch cache.
        if (!Double.isNaN(displayedAltitudeOverride)) {
            altValue = formatAltitudeAligned(displayedAltitudeOverride);
        } else if (hasRtklibSnapshot()) {
            altValue = formatAltitudeAligned(snapshotPosition().getAltitude());
        } else if (hasEpochState && !Double.isNaN(cachedAltitude)) {
            altValue = formatAltitudeAligned(cachedAltitude);
        }
        // The label follows the orthometric flag even when the value came from the snapshot or
        // cache rather than the override.
        String altitudeLabel = displayedAltitudeOrthometric ? "ALT H " : "ALT h ";
        altValue = operatingMode.usesSimplifiedBaseCard()
                ? altValue
                : formatValueWithSigma(altValue, altSigmaValue);
        drawKeyValuePair(canvas, altitudeLabel, altValue, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        if (operatingMode.usesSimplifiedBaseCard()) {
            // The text comes from string resources; the value is drawn in a highlight color only
            // while logging.
            String statusValue = getContext().getString(rawLoggingActive
                    ? R.string.position_card_logging_raw_data
                    : R.string.position_card_not_logging_raw_data);
            if (rawLoggingActive) {
                // Posting a delayed redraw on each frame animates the dots; once logging is off no
                // further redraw is posted, so the chain ends.
                statusValue += animatedLoggingDots();
                postInvalidateDelayed(RAW_LOGGING_DOT_INTERVAL_MS);
            }
            drawKeyValuePair(canvas, "STATUS", statusValue, contentStartX, currentContentY, contentWidth,
                    rawLoggingActive ? 0xFF4CAF50 : baseTextColor);
            return currentContentY + lineHeight;
        }
        // Speed is resolved in knots and UnitSettings converts it to the user's unit; NaN is
        // passed on to that formatter as is.
        double speedKnots = resolveDisplaySpeedKnots(hasSnapshotData);
        String speedValue = unitSettings.formatSpeedFromKnots(speedKnots, 2);
        String ageValue = formatAge(resolveDisplayAgeSeconds(hasSnapshotData));
        drawSpeedAgeRow(canvas, contentStartX, currentContentY, contentWidth, speedValue, ageValue);

        currentContentY += lineHeight;
        String statusValue = resolveExpandedStatusText(hasSnapshotData, hasEpochState);
        String satsValue = resolveExpandedSatsValue(hasSnapshotData);
        String pdopValue = resolveExpandedPdopValue(hasSnapshotData, hasEpochState);
        drawExpandedSummaryRow(canvas, contentStartX, currentContentY, contentWidth,
                statusValue, satsValue, pdopValue,
                resolveExpandedStatusColor(hasSnapshotData, hasEpochState));

        // 航向（仅非简化模式展示）
        if (showHdg) {
            currentContentY += lineHeight;
            // The heading pair gets only the left column width, so a long value is ellipsized
            // before it reaches the right column.
            drawKeyValuePair(canvas, "HDG   ", String.format(Locale.US, "%.2f°", cachedHeadingDeg), contentStartX, currentContentY, columnWidth);
            // 模式指示（同一行，右侧）
            if (cachedModeIndicator != null) {
                drawKeyValuePair(canvas, "MODE  ", cachedModeIndicator, rightColumnX, currentContentY, columnWidth);
            }
        }

        return currentContentY;
    }

    /**
     * Dot count cycles 0, 1, 2, 3 with uptime: at 1,750 ms, 1750 / 500 = 3 gives three dots, and
     * at 2,000 ms, 4 % 4 = 0 gives none. The int passed to StringBuilder is only its capacity.
     */
    private String animatedLoggingDots() {
        int dots = (int) ((SystemClock.uptimeMillis() / RAW_LOGGING_DOT_INTERVAL_MS) % 4);
        StringBuilder builder = new StringBuilder(dots);
        for (int i = 0; i < dots; i++) {
            builder.append('.');
        }
        return builder.toString();
    }

    /**
     * Draws three rows, the mode and timer, the time, and the status summary without its STATUS
     * label, and returns the third row's baseline.
     */
    private float drawCompactInfo(Canvas canvas, float contentStartX, float currentContentY, int contentWidth) {
        boolean hasSnapshotData = hasSnapshotPayload();
        boolean hasEpochState = epochState != null && epochState.getPosition() != null;
        float lineHeight = density * NMEA_INFO_TEXT_SIZE * LINE_SPACING_RATIO;

        drawModeRow(canvas, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        String timeValue = hasSnapshotData
                ? resolveSnapshotTimeText()
                : hasEpochState ? epochState.getEpochUtcIso() : "-";
        drawKeyValuePair(canvas, "TIME  ", timeValue, contentStartX, currentContentY, contentWidth);

        currentContentY += lineHeight;
        String statusValue = resolveExpandedStatusText(hasSnapshotData, hasEpochState);
        String satsValue = resolveExpandedSatsValue(hasSnapshotData);
        String pdopValue = resolveExpandedPdopValue(hasSnapshotData, hasEpochState);
        drawCompactSummaryRow(canvas, contentStartX, currentContentY, contentWidth,
                statusValue, satsValue, pdopValue,
                resolveExpandedStatusColor(hasSnapshotData, hasEpochState));

        return currentContentY;
    }

    /**
     * Without an elapsed value this is a plain key/value row; otherwise the label and mode share
     * the width left after the right-aligned timer and an 8 dp gap. Example: 300 px content and a
     * 50 px timer at density 2 leave 234 px for label and mode.
     */
    private void drawModeRow(Canvas canvas, float contentStartX, float currentContentY, int contentWidth) {
        if (contentWidth <= 0) {
            return;
        }
        String elapsed = buildElapsedOnly();
        if ("-".equals(elapsed)) {
            drawKeyValuePair(canvas, "MODE  ", operatingMode.getDisplayName(), contentStartX, currentContentY, contentWidth);
            return;
        }
        textPaint.setTypeface(Typeface.MONOSPACE);
        String mode = operatingMode.getDisplayName();
        float elapsedWidth = textPaint.measureText(elapsed);
        float availableModeWidth = Math.max(0, contentWidth - elapsedWidth - 8 * density);
        textPaint.setColor(Color.GRAY);
        // The label itself may be ellipsized when the timer leaves very little room.
        String valueModeLabel = ellipsizeToWidth("MODE  : ", availableModeWidth);
        canvas.drawText(valueModeLabel, contentStartX, currentContentY, textPaint);
        float labelWidth = textPaint.measureText(valueModeLabel);
        textPaint.setColor(baseTextColor);
        canvas.drawText(ellipsizeToWidth(mode, Math.max(0, availableModeWidth - labelWidth)), contentStartX + labelWidth, currentContentY, textPaint);
        canvas.drawText(elapsed, contentStartX + contentWidth - elapsedWidth, currentContentY, textPaint);
        textPaint.setColor(baseTextColor);
    }

    /**
     * Snapshot quality wins whenever a snapshot payload exists; the epoch code is used only when
     * non-negative, as -1 marks no data.
     */
    private String resolveExpandedStatusText(boolean hasSnapshotData, boolean hasEpochState) {
        if (hasSnapshotData) {
            return resolveSnapshotStatusText();
        }
        if (hasEpochState && cachedQuality >= 0) {
            return mapGnssQuality(cachedQuality);
        }
        return "-";
    }

    /**
     * Uses the same conditions as resolveExpandedStatusText, so the color comes from the same
     * quality code as the text.
     */
    private int resolveExpandedStatusColor(boolean hasSnapshotData, boolean hasEpochState) {
        if (hasSnapshotData) {
            return GnssQualityColors.forGgaQualityOrDefault(snapshotPosition().getQuality(), baseTextColor);
        }
        if (hasEpochState && cachedQuality >= 0) {
            return GnssQualityColors.forGgaQualityOrDefault(cachedQuality, baseTextColor);
        }
        return baseTextColor;
    }

    /**
     * Falls back from the position's satellites-used count to the satellite status count when the
     * first is zero or less; a count of zero shows "-".
     */
    private String resolveExpandedSatsValue(boolean hasSnapshotData) {
        if (hasSnapshotData) {
            int satellitesUsed = snapshotPosition().getSatellitesUsed();
            if (satellitesUsed <= 0) {
                satellitesUsed = snapshotSatelliteStatus().getSatellitesInUse();
            }
            return satellitesUsed > 0 ? String.valueOf(satellitesUsed) : "-";
        }
        return cachedSatellitesUsed > 0 ? String.valueOf(cachedSatellitesUsed) : "-";
    }

    /**
     * Only positive PDOP values are shown, with one decimal; null, NaN and zero become "-".
     */
    private String resolveExpandedPdopValue(boolean hasSnapshotData, boolean hasEpochState) {
        if (hasSnapshotData) {
            Float pdop = snapshotDiagnostics().getPdop();
            return pdop != null && pdop > 0f ? formatStd(pdop) : "-";
        }
        return hasEpochState && !Float.isNaN(cachedPdop) && cachedPdop > 0f
                ? formatStd(cachedPdop) : "-";
    }

    /**
     * Status gets at least the width of "RTK Float ", so with a monospace font Sats and PDOP start
     * at the same x for every status of that length or shorter; PDOP takes what remains and is
     * ellipsized.
     */
    private void drawCompactSummaryRow(Canvas canvas, float contentStartX, float currentContentY, int contentWidth,
                                       String statusValue, String satsValue, String pdopValue, int statusColor) {
        if (contentWidth <= 0) {
            return;
        }
        textPaint.setTypeface(Typeface.MONOSPACE);
        float x = contentStartX;

        String fixedStatusValue = formatStatusSummaryValue(statusValue);
        String fixedSatsValue = formatSatsSummaryValue(satsValue);

        x = drawFixedWidthSegment(canvas, fixedStatusValue, x, currentContentY, statusColor,
                textPaint.measureText("RTK Float "));
        x = drawSegment(canvas, "Sats: ", x, currentContentY, 0xFF888888);
        x = drawSegment(canvas, fixedSatsValue + " ", x, currentContentY, baseTextColor);
        x = drawSegment(canvas, "PDOP: ", x, currentContentY, 0xFF888888);
        float pdopMaxWidth = Math.max(0, contentWidth + contentStartX - x);
        drawSegment(canvas, ellipsizeToWidth(pdopValue, pdopMaxWidth), x, currentContentY, baseTextColor);
        textPaint.setColor(baseTextColor);
    }

    /**
     * Like the compact row but with a STATUS label and a fixed width for the satellite count,
     * sized to "99 ", so PDOP stays in place for counts of up to two digits.
     */
    private void drawExpandedSummaryRow(Canvas canvas, float contentStartX, float currentContentY, int contentWidth,
                                        String statusValue, String satsValue, String pdopValue, int statusColor) {
        if (contentWidth <= 0) {
            return;
        }
        textPaint.setTypeface(Typeface.MONOSPACE);
        float x = contentStartX;

        String fixedStatusValue = formatStatusSummaryValue(statusValue);
        String fixedSatsValue = formatSatsSummaryValue(satsValue);

        x = drawSegment(canvas, "STATUS: ", x, currentContentY, 0xFF888888);
        x = drawFixedWidthSegment(canvas, fixedStatusValue, x, currentContentY, statusColor,
                textPaint.measureText("RTK Float "));
        x = drawSegment(canvas, "Sats: ", x, currentContentY, 0xFF888888);
        x = drawFixedWidthSegment(canvas, fixedSatsValue, x, currentContentY, baseTextColor,
                textPaint.measureText("99 "));
        x = drawSegment(canvas, "PDOP: ", x, currentContentY, 0xFF888888);
        float pdopStartX = x;
        float pdopMaxWidth = Math.max(0, contentWidth + contentStartX - pdopStartX);
        drawSegment(canvas, ellipsizeToWidth(pdopValue, pdopMaxWidth), pdopStartX, currentContentY, baseTextColor);
        textPaint.setColor(baseTextColor);
    }

    /**
     * Speed is followed by two spaces rather than a fixed width, so AGE shifts with the speed text
     * length; the age value is ellipsized to the remaining width.
     */
    private void drawSpeedAgeRow(Canvas canvas, float contentStartX, float currentContentY, int contentWidth,
                                 String speedValue, String ageValue) {
        if (contentWidth <= 0) {
            return;
        }
        textPaint.setTypeface(Typeface.MONOSPACE);
        float x = contentStartX;

        x = drawSegment(canvas, "SPEED : ", x, currentContentY, 0xFF888888);
        x = drawSegment(canvas, speedValue + "  ", x, currentContentY, baseTextColor);
        x = drawSegment(canvas, "AGE: ", x, currentContentY, 0xFF888888);
        float ageStartX = x;
        float ageMaxWidth = Math.max(0, contentWidth + contentStartX - ageStartX);
        drawSegment(canvas, ellipsizeToWidth(ageValue, ageMaxWidth), ageStartX, currentContentY, baseTextColor);
        textPaint.setColor(baseTextColor);
    }

    /**
     * Returns the x just after the drawn text so segments can be chained left to right.
     */
    private float drawSegment(Canvas canvas, String text, float x, float y, int color) {
        textPaint.setColor(color);
        canvas.drawText(text, x, y, textPaint);
        return x + textPaint.measureText(text);
    }

    /**
     * Advances by at least minWidth even for shorter text, which keeps later segments in fixed
     * columns.
     */
    private float drawFixedWidthSegment(Canvas canvas, String text, float x, float y, int color, float minWidth) {
        textPaint.setColor(color);
        canvas.drawText(text, x, y, textPaint);
        return x + Math.max(minWidth, textPaint.measureText(text));
    }


    /**
     * Color.WHITE acts as a sentinel for the theme base color, so a value cannot be drawn in white
     * through these helpers.
     */
    private float drawKeyValuePair(Canvas canvas, String key, String value, float startX, float currentY,
                                   int columnWidth) {
        return drawKeyValuePair(canvas, key, value, startX, currentY, columnWidth, Color.WHITE);
    }

    private float drawKeyValuePair(Canvas canvas, String key, String value, float startX, float currentY,
                                   int columnWidth, int valueColor) {
        // A zero or negative width draws nothing and returns the baseline unchanged.
        if (columnWidth <= 0) {
            return currentY;
        }
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(Color.GRAY);
        String valueKeyLabel = key + ": ";
        // The label is fitted first and the value gets only the width left over; if the label uses
        // it all, the value is not drawn.
        String label = ellipsizeToWidth(valueKeyLabel, columnWidth);
        canvas.drawText(label, startX, currentY, textPaint);

        float labelWidth = textPaint.measureText(label);
        float valueMaxWidth = Math.max(0, columnWidth - labelWidth);

        if (valueColor != Color.WHITE) {
            textPaint.setColor(valueColor);
        } else {
            textPaint.setColor(baseTextColor);
        }

        // Null, empty, or the literal text "NaN" from a formatter all show as "-".
        String valueString = (value == null || value.isEmpty() || value.equals("NaN")) ? "-" : value;
        if (valueMaxWidth > 0) {
            canvas.drawText(ellipsizeToWidth(valueString, valueMaxWidth), startX + labelWidth, currentY, textPaint);
        }

        textPaint.setColor(baseTextColor);
        // Returns the same y it was given; callers move the baseline themselves.
        return currentY;
    }

    private String safeTimestamp(String timestamp) {
        return timestamp == null ? "" : timestamp;
    }

    /**
     * A snapshot counts as present if any one part is set: a time, a known source type, at least
     * one satellite, or an epoch state in its diagnostics.
     */
    private boolean hasSnapshotPayload() {
        return gnssStateSnapshot.getSnapshotTimeMillis() != null
                || snapshotPosition().getSourceType() != GnssDataSourceType.UNKNOWN
                || !snapshotSatelliteStatus().getSatellites().isEmpty()
                || snapshotDiagnostics().getEpochState() != null;
    }

    /**
     * True when the snapshot position reports a valid coordinate; latitude, longitude and altitude
     * use this instead of hasSnapshotPayload.
     */
    private boolean hasRtklibSnapshot() {
        return snapshotPosition().hasValidCoordinate();
    }

    private PositionSolution snapshotPosition() {
        return gnssStateSnapshot.getPositionSolution();
    }

    private SatelliteStatusSnapshot snapshotSatelliteStatus() {
        return gnssStateSnapshot.getSatelliteStatus();
    }

    private SolutionDiagnostics snapshotDiagnostics() {
        return gnssStateSnapshot.getDiagnostics();
    }

    /**
     * Prefers the GST UTC text, trimmed and otherwise unchanged; failing that it formats the
     * position time, then the snapshot time, in UTC, and returns "-" when neither is set.
     */
    private String resolveSnapshotTimeText() {
        GstQualityMetrics gstMetrics = snapshotDiagnostics().getGstMetrics();
        String gstUtcTimeText = gstMetrics.getUtcTimeText();
        if (gstUtcTimeText != null && !gstUtcTimeText.trim().isEmpty()) {
            return gstUtcTimeText.trim();
        }

        Long positionTimestamp = snapshotPosition().getTimeMillis();
        Long timestampMs = positionTimestamp != null
                ? positionTimestamp
                : gnssStateSnapshot.getSnapshotTimeMillis();
        if (timestampMs == null) {
            return "-";
        }
        // The lock guards the shared static formatter, which keeps internal calendar state between
        // calls.
        synchronized (SNAPSHOT_TIME_FORMAT) {
            return SNAPSHOT_TIME_FORMAT.format(new Date(timestampMs));
        }
    }

    private String resolveSnapshotStatusText() {
        return mapGnssQuality(snapshotPosition().getQuality());
    }

    /**
     * The GST sigma takes priority over the diagnostics' own sigma, and both may be null; the
     * longitude and altitude variants below follow the same order.
     */
    private Float resolveSnapshotLatSigma() {
        GstQualityMetrics gstMetrics = snapshotDiagnostics().getGstMetrics();
        return gstMetrics.getSigmaLat() != null
                ? gstMetrics.getSigmaLat()
                : snapshotDiagnostics().getLatitudeSigma();
    }

    private Float resolveSnapshotLonSigma() {
        GstQualityMetrics gstMetrics = snapshotDiagnostics().getGstMetrics();
        return gstMetrics.getSigmaLon() != null
                ? gstMetrics.getSigmaLon()
                : snapshotDiagnostics().getLongitudeSigma();
    }

    private Float resolveSnapshotAltSigma() {
        GstQualityMetrics gstMetrics = snapshotDiagnostics().getGstMetrics();
        return gstMetrics.getSigmaAlt() != null
                ? gstMetrics.getSigmaAlt()
                : snapshotDiagnostics().getAltitudeSigma();
    }

    /**
     * Null maps to NaN so isValidPositionError rejects a missing value.
     */
    private float safeAbs(Float value) {
        return value == null ? Float.NaN : Math.abs(value);
    }

    /**
     * Current snapshot sigma first, then the value cached from an earlier snapshot; the result can
     * still be null.
     */
    private Float resolveDisplayLatSigma() {
        Float snapshotValue = resolveSnapshotLatSigma();
        return snapshotValue != null ? snapshotValue : cachedSnapshotLatSigmaMeters;
    }

    private Float resolveDisplayLonSigma() {
        Float snapshotValue = resolveSnapshotLonSigma();
        return snapshotValue != null ? snapshotValue : cachedSnapshotLonSigmaMeters;
    }

    private Float resolveDisplayAltSigma() {
        Float snapshotValue = resolveSnapshotAltSigma();
        return snapshotValue != null ? snapshotValue : cachedSnapshotAltSigmaMeters;
    }

    /**
     * Snapshot speed is in m/s and divided by 0.5144445, metres per second per knot, to get knots:
     * 5.14 m/s gives about 10.0 knots. It falls back to the cached snapshot speed, then the epoch
     * speed, else NaN.
     */
    private double resolveDisplaySpeedKnots(boolean hasSnapshotData) {
        if (hasSnapshotData) {
            Float snapshotSpeedMetersPerSecond = snapshotPosition().getSpeedMetersPerSecond();
            if (snapshotSpeedMetersPerSecond != null && !Float.isNaN(snapshotSpeedMetersPerSecond)) {
                return snapshotSpeedMetersPerSecond / 0.5144445f;
            }
            if (cachedSnapshotSpeedMetersPerSecond != null
                    && !Float.isNaN(cachedSnapshotSpeedMetersPerSecond)) {
                return cachedSnapshotSpeedMetersPerSecond / 0.5144445f;
            }
        }
        return !Float.isNaN(cachedSpeedKnots) ? cachedSpeedKnots : Double.NaN;
    }

    /**
     * Snapshot age is used when present and not NaN; otherwise the epoch age, else NaN, which
     * formatAge shows as "-".
     */
    private double resolveDisplayAgeSeconds(boolean hasSnapshotData) {
        if (hasSnapshotData) {
            Float snapshotAgeSeconds = snapshotDiagnostics().getAgeSeconds();
            if (snapshotAgeSeconds != null && !Float.isNaN(snapshotAgeSeconds)) {
                return snapshotAgeSeconds;
            }
        }
        return !Float.isNaN(cachedAge) ? cachedAge : Double.NaN;
    }

    /**
     * Runs on each new snapshot: each cache is updated only when the new value exists, so missing
     * fields keep the last value, and all caches are cleared when the snapshot carries no payload.
     */
    private void refreshSnapshotDerivedCaches() {
        if (!hasSnapshotPayload()) {
            clearSnapshotDerivedCaches();
            return;
        }
        Float snapshotSpeedMetersPerSecond = snapshotPosition().getSpeedMetersPerSecond();
        if (snapshotSpeedMetersPerSecond != null && !Float.isNaN(snapshotSpeedMetersPerSecond)) {
            cachedSnapshotSpeedMetersPerSecond = snapshotSpeedMetersPerSecond;
        }
        Float latSigma = resolveSnapshotLatSigma();
        if (latSigma != null) {
            cachedSnapshotLatSigmaMeters = latSigma;
        }
        Float lonSigma = resolveSnapshotLonSigma();
        if (lonSigma != null) {
            cachedSnapshotLonSigmaMeters = lonSigma;
        }
        Float altSigma = resolveSnapshotAltSigma();
        if (altSigma != null) {
            cachedSnapshotAltSigmaMeters = altSigma;
        }
    }

    /**
     * Runs on disconnect and for snapshots without payload, so the display falls back past these
     * values.
     */
    private void clearSnapshotDerivedCaches() {
        cachedSnapshotSpeedMetersPerSecond = null;
        cachedSnapshotLatSigmaMeters = null;
        cachedSnapshotLonSigmaMeters = null;
        cachedSnapshotAltSigmaMeters = null;
    }

    /**
     * Shows a time only while connected and after a non-negative elapsed value has been set.
     */
    private String buildElapsedOnly() {
        if (!deviceConnected || elapsedMs < 0L) {
            return "-";
        }
        return formatElapsedMmSs(elapsedMs);
    }

    /**
     * Negative input is clamped to zero and minutes do not wrap at 60: 3,725,000 ms is 3725 s,
     * shown as 62:05.
     */
    private String formatElapsedMmSs(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private String formatCoordinate(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return String.format(Locale.US, "%.8f", value);
    }

    /**
     * The 12-character width pads short values on the left so columns of coordinates line up.
     */
    private String formatCoordinateAligned(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return String.format(Locale.US, "%12.8f", value);
    }

    /**
     * Altitude uses the elevation unit with three decimals; NaN short-circuits to "-".
     */
    private String formatAltitudeAligned(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return unitSettings.formatElevation(value, 3);
    }

    /**
     * Left-justifies the value in 16 characters before the sigma so sigmas line up across LAT, LON
     * and ALT; a longer value pushes its sigma to the right.
     */
    private String formatValueWithSigma(String value, String sigma) {
        return String.format(Locale.US, "%-16s %s", value, sigma);
    }

    private String formatStd(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return String.format(Locale.US, "%.1f", value);
    }

    private String formatAge(double value) {
        if (Double.isNaN(value)) {
            return "-";
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Pads the status to nine characters, the longest label mapGnssQuality returns, plus one
     * space, matching the "RTK Float " width the summary rows reserve.
     */
    private String formatStatusSummaryValue(String statusValue) {
        String normalized = statusValue != null && !statusValue.trim().isEmpty()
                ? statusValue.trim() : "-";
        return String.format(Locale.US, "%-9s ", normalized);
    }

    /**
     * Right-aligns in two characters: 7 becomes " 7" and 12 stays "12"; non-numeric text is padded
     * the same way, and "-" becomes "- ".
     */
    private String formatSatsSummaryValue(String satsValue) {
        String normalized = satsValue != null && !satsValue.trim().isEmpty()
                ? satsValue.trim() : "-";
        if ("-".equals(normalized)) {
            return "- ";
        }
        try {
            return String.format(Locale.US, "%2d", Integer.parseInt(normalized));
        } catch (NumberFormatException ignored) {
            return String.format(Locale.US, "%2s", normalized);
        }
    }

    /**
     * Labels a separate code scheme in which 1 is FIX and 5 is SINGLE; any other positive code
     * shows as its number and zero or negatives as "-".
     */
    private String mapPppQuality(int quality) {
        switch (quality) {
            case 1: return "FIX";
            case 2: return "FLOAT";
            case 3: return "SBAS";
            case 4: return "DGPS";
            case 5: return "SINGLE";
            case 6: return "PPP";
            case 7: return "DR";
            default: return quality > 0 ? String.valueOf(quality) : "-";
        }
    }

    /**
     * Labels for codes 0 to 8; any other positive code is shown as its number and negatives as
     * "-", so the -1 no-data marker never gets a label.
     */
    private String mapGnssQuality(int quality) {
        switch (quality) {
            case 0: return "Invalid";
            case 1: return "Single";
            case 2: return "DGPS";
            case 3: return "PPP";
            case 4: return "RTK Fixed";
            case 5: return "RTK Float";
            case 6: return "Estimated";
            case 7: return "Manual";
            case 8: return "Simulated";
            default: return quality > 0 ? String.valueOf(quality) : "-";
        }
    }

    /**
     * Below 10,240 bytes whole bytes are printed; below 1 MiB KB with one decimal, e.g. 20,480
     * gives "   20.0 KB"; every number field is seven characters wide so lines align.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 10240) {
            return String.format(Locale.US, "%7d B ", bytes);
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%7.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%7.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Accepts zero and negative values too; callers pass absolute values.
     */
    private static boolean isValidPositionError(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value) && value <= MAX_VALID_POSITION_ERROR_M;
    }

    /**
     * Drops trailing characters one at a time until the text plus "..." fits, measuring each
     * candidate; returns an empty string when even the ellipsis does not fit or the width is zero
     * or less.
     */
    private String ellipsizeToWidth(String text, float maxWidth) {
        if (text == null) {
            text = "";
        }
        if (maxWidth <= 0 || text.isEmpty()) {
            return "";
        }
        if (textPaint.measureText(text) <= maxWidth) {
            return text;
        }
        final String ellipsis = "...";
        if (textPaint.measureText(ellipsis) >= maxWidth) {
            return "";
        }
        for (int i = text.length(); i > 0; i--) {
            String candidate = text.substring(0, i) + ellipsis;
            if (textPaint.measureText(candidate) <= maxWidth) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * Line height is taken from the font metrics before switching to the bold title size, so the
     * advance follows the body size. Afterwards the paint keeps the default normal typeface, and
     * the row helpers set MONOSPACE themselves before drawing.
     */
    private float drawTitle(Canvas canvas, float startX, float currentY, int contentWidth, String title) {

        float lineHeight = (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) * LINE_SPACING_RATIO;

        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(density * TITLE_TEXT_SIZE);

        canvas.drawText(title, startX, currentY, textPaint);

        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        textPaint.setTextSize(density * NMEA_INFO_TEXT_SIZE);

        return currentY + lineHeight;
    }

    /**
     * Overwrites every counter from the map, with missing keys becoming 0, and stores their sum.
     * getOrDefault needs API 24, so on older releases the counters keep their old values while the
     * view still redraws.
     */
    public void updateMessageCounts(Map<String, Integer> messageCounts) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ggaCount = messageCounts.getOrDefault("GGA", 0);
            gsaCount = messageCounts.getOrDefault("GSA", 0);
            gsvCount = messageCounts.getOrDefault("GSV", 0);
            rmcCount = messageCounts.getOrDefault("RMC", 0);
            gstCount = messageCounts.getOrDefault("GST", 0);

            rtcm1005Count = messageCounts.getOrDefault("1005", 0);
            rtcm1033Count = messageCounts.getOrDefault("1033", 0);
            rtcm1019Count = messageCounts.getOrDefault("1019", 0);
            rtcm1020Count = messageCounts.getOrDefault("1020", 0);
            rtcm1042Count = messageCounts.getOrDefault("1042", 0);
            rtcm1044Count = messageCounts.getOrDefault("1044", 0);
            rtcm1046Count = messageCounts.getOrDefault("1046", 0);
            rtcm1077Count = messageCounts.getOrDefault("1077", 0);
            rtcm1087Count = messageCounts.getOrDefault("1087", 0);
            rtcm1097Count = messageCounts.getOrDefault("1097", 0);
            rtcm1117Count = messageCounts.getOrDefault("1117", 0);
            rtcm1127Count = messageCounts.getOrDefault("1127", 0);
            alsCount = messageCounts.getOrDefault("ALS", 0);
            palySblsCount = messageCounts.getOrDefault("PALYSBLS", 0);

            lastTotalMessageCount = ggaCount + gsaCount + gsvCount + rmcCount + gstCount
                    + rtcm1005Count + rtcm1033Count + rtcm1019Count + rtcm1020Count
                    + rtcm1042Count + rtcm1044Count + rtcm1046Count
                    + rtcm1077Count + rtcm1087Count + rtcm1097Count + rtcm1117Count + rtcm1127Count
                    + alsCount + palySblsCount;
        }
        invalidate();
    }

    /**
     * Uses wall-clock time, the same clock drawPositionHeartbeat compares against.
     */
    public void markHeartbeatDataSeen() {
        lastDataTimestampMs = System.currentTimeMillis();
    }

    /**
     * Draws a dot right-aligned in the content width and centred on the text line. While data is
     * at most 2.5 s old it pulses and requests another animation frame on each draw; after that it
     * switches to the stale color with a fixed alpha of 180 and stops requesting frames.
     */
    private void drawPositionHeartbeat(Canvas canvas, float startX, float currentY, int contentWidth) {
        long now = System.currentTimeMillis();
        boolean alive = (now - lastDataTimestampMs) <= HEARTBEAT_TIMEOUT_MS;
        int dotColor = alive ? 0xFF4CAF50 : 0xFFE53935;
        int dotAlpha = alive ? pulseAlpha(now) : 180;
        if (alive) {
            postInvalidateOnAnimation();
        }

        heartbeatPaint.setColor(dotColor);
        // Alpha is clamped to 60 through 255, so the dot never fully disappears.
        heartbeatPaint.setAlpha(Math.max(60, Math.min(dotAlpha, 255)));

        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // Ascent is negative, so the baseline plus half of ascent and descent lands on the text's
        // vertical middle.
        float textCenterY = currentY + (fm.ascent + fm.descent) * 0.5f;
        float radius = HEARTBEAT_RADIUS_DP * density;
        float dotRightX = startX + contentWidth - HEARTBEAT_MARGIN_END_DP * density;
        float cx = dotRightX - radius;
        float cy = textCenterY;
        canvas.drawCircle(cx, cy, radius, heartbeatPaint);
    }

    /**
     * Cosine pulse from 70 at the start of each period to 255 at mid-period and back. Example: now
     * % 2000 = 500 gives phase 0.25, cos(-pi/2) = 0, unit 0.5, so alpha is round(92.5) = 93 plus
     * 70, that is 163.
     */
    private static int pulseAlpha(long now) {
        float phase = (float) (now % HEARTBEAT_BLINK_PERIOD_MS) / HEARTBEAT_BLINK_PERIOD_MS;
        float unit = (float) ((Math.cos((phase * 2.0 * Math.PI) - Math.PI) + 1.0) * 0.5);
        return Math.round(unit * 185f) + 70;
    }

    /**
     * Compares by reference only: the same instance again is ignored, while an equal new object
     * still refreshes the caches and redraws.
     */
    public void updateGnssStateSnapshot(GnssStateSnapshot snapshot) {
        GnssStateSnapshot nextSnapshot = snapshot != null ? snapshot : GnssStateSnapshot.EMPTY;
        if (gnssStateSnapshot == nextSnapshot) {
            return;
        }
        gnssStateSnapshot = nextSnapshot;
        refreshSnapshotDerivedCaches();
        invalidate();
    }

    /**
     * Copies the epoch position's fields into the caches, or resets them all when the state or its
     * position is null. Relayout is requested only when heading visibility flips, since that adds
     * or removes the HDG row.
     */
    public void updateEpochState(GnssEpochState state) {
        // Must be worked out before epochState is replaced, so it reflects the previous state.
        boolean hadHeading = this.epochState != null && !Float.isNaN(cachedHeadingDeg);
        this.epochState = state;
        if (state == null || state.getPosition() == null) {
            cachedLatitude = Double.NaN;
            cachedLongitude = Double.NaN;
            cachedAltitude = Double.NaN;
            cachedSpeedKnots = Float.NaN;
            cachedCourseDeg = Float.NaN;
            cachedHeadingDeg = Float.NaN;
            cachedBaselineLength = Float.NaN;
            cachedAge = Float.NaN;
            cachedQuality = -1;
            cachedSatellitesUsed = 0;
            cachedHdop = Float.NaN;
            cachedPdop = Float.NaN;
            cachedVdop = Float.NaN;
            cachedModeIndicator = null;
        } else {
            GnssEpochState.PositionStatus position = state.getPosition();
            GnssEpochState.PalySblsStatus palysbls = state.getPalySblsStatus();
            cachedLatitude = position.getLatitudeDeg();
            cachedLongitude = position.getLongitudeDeg();
            cachedAltitude = position.getAltitudeM();
            cachedSpeedKnots = position.getSpeedKnots();
            cachedCourseDeg = position.getCourseDeg();
            cachedHeadingDeg = position.getHeadingDeg();
            cachedBaselineLength = position.getBaselineLengthM();
            cachedAge = position.getAgeSeconds();
            cachedQuality = position.getQualityCode();
            cachedSatellitesUsed = position.getSatellitesUsed();
            cachedHdop = position.getHdop();
            cachedPdop = position.getPdop();
            cachedVdop = position.getVdop();
            // Mode indicator is null when the state has no PALYSBLS part, which hides MODE on the
            // heading row.
            cachedModeIndicator = palysbls != null ? palysbls.getModeIndicator() : null;
        }
        boolean hasHeading = this.epochState != null && !Float.isNaN(cachedHeadingDeg);
        if (hadHeading != hasHeading) {
            requestLayout();
        }
        invalidate();
    }

    /**
     * Returns early only when nothing would change: same connection state and, if disconnected,
     * the timer already cleared. Disconnecting resets the timer and the snapshot-derived caches;
     * the snapshot itself and the epoch caches are kept.
     */
    public void setDeviceConnected(boolean connected) {
        if (this.deviceConnected == connected && (connected || this.elapsedMs == -1L)) {
            return;
        }
        this.deviceConnected = connected;
        if (!connected) {
            elapsedMs = -1L;
            clearSnapshotDerivedCaches();
        }
        invalidate();
    }

    public void setRawLoggingActive(boolean active) {
        if (rawLoggingActive == active) {
            return;
        }
        rawLoggingActive = active;
        invalidate();
    }

    /**
     * Any value is stored, and a negative one hides the timer on the mode row.
     */
    public void setElapsedMs(long elapsedMs) {
        if (this.elapsedMs == elapsedMs) return;
        this.elapsedMs = elapsedMs;
        invalidate();
    }

    /**
     * Double.compare treats NaN as equal to NaN, so repeated NaN calls with the same flag are
     * ignored; passing NaN removes the override.
     */
    public void setDisplayedAltitudeOverride(double altitudeMeters, boolean isOrthometric) {
        if (Double.compare(this.displayedAltitudeOverride, altitudeMeters) == 0
                && this.displayedAltitudeOrthometric == isOrthometric) {
            return;
        }
        this.displayedAltitudeOverride = altitudeMeters;
        this.displayedAltitudeOrthometric = isOrthometric;
        invalidate();
    }

    public interface OnPositionLongPressListener {
        void onPositionLongPress();
    }
    /**
     * COMPACT draws the three-row summary, EXPANDED the full card.
     */
    public enum DisplayMode {
        EXPANDED,
        COMPACT
    }

}
