/*
 * Draws an NTRIP connection panel on a canvas: a "Status" title with a coloured dot, optional
 * server and mount point rows, a word-wrapped correction summary, byte counts, a progress bar
 * while connected and an optional message. Callers push all state through an updateStatus
 * overload, which stores it and asks for both a new layout and a redraw. onMeasure adds up the
 * same rows onDraw paints and wraps the summary at the same width, so the row counts stay in step.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dravenix.rtk.bridge.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Custom view displaying NTRIP connection status
 */
public class NtripStatusView extends View {

    /**
     * The progress bar fills once per 10 MiB received and then starts again from empty, since only
     * the remainder of receivedBytes modulo this value is shown.
     */
    private static final long PROGRESS_MAX_BYTES = 10 * 1024 * 1024L;
    private static final long HEARTBEAT_BLINK_PERIOD_MS = 2000L;
    private static final float HEARTBEAT_RADIUS_DP = 4.5f;
    /**
     * Subtracted from the available width before word wrapping, so a measured line stops a few
     * pixels short of the right edge.
     */
    private static final float TEXT_WIDTH_SAFETY_DP = 6f;

    private Paint titlePaint;
    private Paint textPaint;
    private Paint statusPaint;
    private Paint bgPaint;
    private Paint progressTrackPaint;
    private Paint progressFillPaint;

    private boolean isConnected = false;
    private String host = "";
    private String mountPoint = "";
    private long receivedBytes = 0;
    private long sentBytes = 0;
    private long lastUpdateTime = 0;
    private String message = "";
    private String serverLabel = "Server";
    private String mountLabel = "Mount Point";
    private String correctionSummary = "";

    private float density;

    public NtripStatusView(Context context) {
        super(context);
        init();
    }

    public NtripStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the paints once from resources and the theme; both constructors call it, so onDraw
     * and onMeasure can rely on the paints and density being set.
     */
    private void init() {
        density = getResources().getDisplayMetrics().density;

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(18 * density);
        titlePaint.setColor(ContextCompat.getColor(getContext(), R.color.status_text_title));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_primary));

        statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusPaint.setStyle(Paint.Style.FILL);

        // Resolve window background color from theme so the view always matches the app theme.
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
        bgPaint = new Paint();
        bgPaint.setColor(tv.data);

        progressTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressTrackPaint.setStyle(Paint.Style.FILL);
        progressTrackPaint.setColor(ContextCompat.getColor(getContext(), R.color.dividerLight));

        progressFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressFillPaint.setStyle(Paint.Style.FILL);
        progressFillPaint.setColor(ContextCompat.getColor(getContext(), R.color.status_connected));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float padding = 2 * density;

        canvas.drawRect(0, 0, width, height, bgPaint);

        float y = padding + titlePaint.getTextSize();

        canvas.drawText("Status", padding, y, titlePaint);

        float circleX = padding + titlePaint.measureText("Status") + 10 * density;
        int statusColor = isConnected
            ? ContextCompat.getColor(getContext(), R.color.status_connected)
            : ContextCompat.getColor(getContext(), R.color.status_disconnected);
        int statusAlpha = isConnected ? pulseAlpha(System.currentTimeMillis()) : 200;
        statusPaint.setColor(statusColor);
        statusPaint.setAlpha(statusAlpha);
        // Raising the centre a third of the title size above the baseline lifts the dot toward the
        // middle of the title glyphs.
        canvas.drawCircle(circleX, y - titlePaint.getTextSize() / 3, HEARTBEAT_RADIUS_DP * density, statusPaint);
        if (isConnected) {
            // Requesting the next animation frame from inside onDraw keeps redrawing while
            // connected, which drives the pulse; once disconnected, the loop ends after the next
            // draw.
            postInvalidateOnAnimation();
        }

        y += 12 * density + textPaint.getTextSize();

        if (!host.isEmpty()) {
            canvas.drawText(serverLabel + ": " + host, padding, y, textPaint);
            y += 8 * density + textPaint.getTextSize();
        }
        if (!mountPoint.isEmpty()) {
            canvas.drawText(mountLabel + ": " + mountPoint, padding, y, textPaint);
            y += 8 * density + textPaint.getTextSize();
        }

        List<String> correctionLines = buildCorrectionSummaryLines(width - (int) (padding * 2));
        if (!correctionLines.isEmpty()) {
            for (String line : correctionLines) {
                canvas.drawText(line, padding, y, textPaint);
                y += 8 * density + textPaint.getTextSize();
            }
        }

        String receivedLabel = formatBytes(receivedBytes);
        String sentLabel = formatBytes(sentBytes);
        // No y advance follows this row because the progress bar and the message below are
        // positioned relative to this baseline.
        canvas.drawText(String.format(Locale.US, "Received: %s, Sent: %s", receivedLabel, sentLabel), padding, y, textPaint);

        float progressHeight = textPaint.getTextSize() + 8 * density;

        if (isConnected) {
            float barRight = width - padding;
            float barHeight = progressHeight / 3f;
            float barTop = y + 6 * density + (progressHeight - barHeight) / 2f;
            float barBottom = barTop + barHeight;
            float radius = barHeight / 2f;
            // Adding PROGRESS_MAX_BYTES before the second modulo keeps the ratio in [0, 1) even
            // for a negative count. Example: 15,728,640 bytes leaves 5,242,880, a ratio of 0.5.
            float progressRatio = (receivedBytes % PROGRESS_MAX_BYTES + PROGRESS_MAX_BYTES) % PROGRESS_MAX_BYTES / (float) PROGRESS_MAX_BYTES;
            float fillRight = padding + (barRight - padding) * progressRatio;
            canvas.drawRoundRect(new RectF(padding, barTop, barRight, barBottom), radius, radius, progressTrackPaint);
            if (fillRight > padding) {
                canvas.drawRoundRect(new RectF(padding, barTop, fillRight, barBottom), radius, radius, progressFillPaint);
            }
        }

        String statusText = String.format(Locale.US, "Status: %s", message);

        if (!message.isEmpty()) {
            // Skips past the space reserved for the progress bar plus one text line, so the
            // message lands in the same place whether or not the bar is drawn.
            y += progressHeight + textPaint.getTextSize() + 8 * density;
            canvas.drawText(statusText, padding, y, textPaint);
        }
    }

    /**
     * Picks a unit by threshold and pads to seven characters so the number keeps its column; the
     * space after B matches the two-letter units. Example: 5000 gives "   5000 B " and 2,621,440
     * gives "    2.5 MB".
     */
    static String formatBytes(long bytes) {
        if (bytes < 10_240) return String.format(Locale.US, "%7d B ", bytes);
        if (bytes < 1_048_576) return String.format(Locale.US, "%7.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%7.1f MB", bytes / (1024.0 * 1024.0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float padding = 2 * density;
        float progressHeight = textPaint.getTextSize() + 8 * density;
        // Mirrors onDraw row by row, counting each row as a text height plus 8 dp; this start
        // matches onDraw's first two baseline advances.
        float y = padding + titlePaint.getTextSize() + 12 * density + textPaint.getTextSize();
        if (!host.isEmpty()) {
            y += progressHeight;
        }
        if (!mountPoint.isEmpty()) {
            y += progressHeight;
        }
        List<String> correctionLines = buildCorrectionSummaryLines(MeasureSpec.getSize(widthMeasureSpec) - (int) (padding * 2));
        y += progressHeight * correctionLines.size();
        y += progressHeight;
        if (isConnected) {
            y += progressHeight;
        }
        if (!message.isEmpty()) {
            y += progressHeight + textPaint.getTextSize() + 8 * density;
        }
        y += 4 * density;

        // Honours the parent's height spec: EXACTLY takes the given size, AT_MOST caps the
        // computed height and UNSPECIFIED uses it as is; width is always the spec size.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min((int) Math.ceil(y), heightSize);
        } else {
            measuredHeight = (int) Math.ceil(y);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
    }

    public void updateStatus(boolean connected, String host, String mountPoint,
                             long receivedBytes, long sentBytes, String message) {
        updateStatus(connected, host, mountPoint, receivedBytes, sentBytes, message, "", "Server", "Mount Point");
    }

    public void updateStatus(boolean connected, String host, String mountPoint,
                             long receivedBytes, long sentBytes, String message,
                             String serverLabel, String mountLabel) {
        updateStatus(connected, host, mountPoint, receivedBytes, sentBytes, message, "", serverLabel, mountLabel);
    }

    /**
     * requestLayout is needed because the number of rows, and so the height, depends on which
     * strings are empty and on the connection state; invalidate repaints the new values.
     */
    public void updateStatus(boolean connected, String host, String mountPoint,
                             long receivedBytes, long sentBytes, String message, String correctionSummary,
                             String serverLabel, String mountLabel) {
        this.isConnected = connected;
        this.host = host;
        this.mountPoint = mountPoint;
        this.receivedBytes = receivedBytes;
        this.sentBytes = sentBytes;
        this.lastUpdateTime = System.currentTimeMillis();
        this.message = message;
        this.correctionSummary = correctionSummary;
        this.serverLabel = serverLabel;
        this.mountLabel = mountLabel;
        requestLayout();
        invalidate();
    }

    /**
     * Greedy word wrap of "Type: " plus the trimmed summary: words join the current line until its
     * measured width would exceed the limit, then a new line starts. A word wider than the limit
     * still gets a line of its own. A null or blank summary, or a width of zero or less, gives an
     * empty list.
     */
    private List<String> buildCorrectionSummaryLines(int contentWidth) {
        List<String> lines = new ArrayList<>();
        String summary = correctionSummary == null ? "" : correctionSummary.trim();
        if (summary.isEmpty() || contentWidth <= 0) {
            return lines;
        }

        String content = "Type: " + summary;
        float maxWidth = Math.max(0f, contentWidth - TEXT_WIDTH_SAFETY_DP * density);
        String[] segments = content.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            String combined = line.length() == 0 ? segment : line + " " + segment;
            if (line.length() > 0 && textPaint.measureText(combined) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(segment);
            } else {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(segment);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Alpha follows a cosine from 70 up to 255 and back over each 2000 ms period. Example: 500 ms
     * into the period the phase is 0.25, the cosine is 0, wave is 0.5 and the alpha is 70 + 93 =
     * 163.
     */
    private static int pulseAlpha(long nowMillis) {
        float phase = (nowMillis % HEARTBEAT_BLINK_PERIOD_MS) / (float) HEARTBEAT_BLINK_PERIOD_MS;
        float wave = (float) ((Math.cos(2.0 * Math.PI * phase - Math.PI) + 1.0) * 0.5);
        return 70 + Math.round(wave * 185f);
    }
}
