/*
 * Draws a polar sky plot of GNSS satellites, with elevation mapped to distance from the centre and
 * azimuth to angle, plus compass crosshairs, N/E/S/W labels and a legend of system letters.
 * updateSatellites replaces the shared satellite map and invalidates; onDraw then renders rings,
 * crosshairs, labels, the legend and the satellite discs in that order. In heading-up mode, a
 * compass provider feeds a heading that rotates everything drawn. The "sky_heading_up" preference
 * turns this mode on and off through a listener. The listener is registered on attach, and the
 * sensor runs only while the view is attached and the mode is on.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dravenix.rtk.bridge.Constants;
import com.dravenix.rtk.bridge.GNSSData;
import com.dravenix.rtk.bridge.RtkApplication;
import com.dravenix.rtk.bridge.sensor.CompassHeadingProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometry fields are set in onSizeChanged; until it runs, radius and centre are zero and drawing
 * collapses to a point.
 */
public class SkyPlotView extends View {
    private static final String TAG = "SkyPlotView";
    private static final int SKYPLOT_TEXT_SIZE = 10;
    private static final int SKYPLOT_SAT_RADIUS = 10;
    private static final int SKYPLOT_NSWE_TEXT_SIZE = 12;
    private static final boolean need_draw_min_elevation = false;
    private static final int MIN_EL_ANGLE = 10;

    private Paint skyplotPaint;
    private Paint skyplotTextPaint;
    private Paint satellitePaint;
    private Paint satelliteIdTextPaint;   // for satellite ID labels (always skyplotTextPaint, not legendTextPaint)
    private Paint legendTextPaint;        // for system letter legends (larger font)

    private RectF skyplotRect;
    private float centerX, centerY;
    private float radius;
    /**
     * Pixels per dp, used to scale every text size, stroke and disc radius.
     */
    private final float density;

    // Heading-up support.
    private static final long HEADING_REDRAW_INTERVAL_NANOS = 33_000_000L; // throttle redraws to ~30 FPS
    private CompassHeadingProvider compassHeadingProvider;
    private SharedPreferences.OnSharedPreferenceChangeListener headingPrefListener;
    private boolean headingUpEnabled = false;          // mirrors the "sky_heading_up" preference
    /**
     * NaN means no heading reading yet, and drawSkyplot then falls back to north-up.
     */
    private float smoothedHeadingDeg = Float.NaN;
    /**
     * Time of the last heading-driven invalidate, compared against the 33 ms throttle interval.
     */
    private long lastHeadingRedrawNanos = 0L;

    /**
     * Keyed by each satellite's own getKey(), so a later entry with the same key replaces an
     * earlier one.
     */
    private final Map<String, GNSSData.GsvData.SatelliteInfo> satellites = new HashMap<>();

    public SkyPlotView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        init();
    }

    public SkyPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSkyplot(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The plot fills 80% of the shorter side, centred; e.g. w=1000, h=600 gives size 480,
        // radius 240 and centre (500, 300).
        super.onSizeChanged(w, h, oldw, oldh);

        // Calculate skyplot area (square, centered)
        float size = Math.min(w, h) * 0.8f;
        centerX = w / 2f;
        centerY = h / 2f;
        radius = size / 2f;

        skyplotRect = new RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
        );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering on detach keeps the preference store from holding a
        // listener for a detached view.
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(headingPrefListener);
        }
        // headingUpEnabled may have been set while detached; the sensor starts now only if the
        // mode is on.
        if (headingUpEnabled) {
            compassHeadingProvider.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The sensor is stopped on every detach, whether or not heading-up is on.
        compassHeadingProvider.stop();
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(headingPrefListener);
        }
    }

    /**
     * Returns null when no application instance exists; every caller checks for this.
     */
    private static SharedPreferences getSharedPreferences() {
        RtkApplication app = RtkApplication.getInstance();
        return app != null ? app.getPrefs() : null;
    }

    /** Starts/stops sensors to match the heading-up preference and resets the filter on turn-off. */
    private void setHeadingUpEnabled(boolean enabled) {
        // Ignoring repeats avoids a second start() or a needless reset when the preference is
        // rewritten with the same value.
        if (enabled == headingUpEnabled) return;
        headingUpEnabled = enabled;
        if (enabled) {
            // When detached, start is deferred to onAttachedToWindow, which checks
            // headingUpEnabled.
            if (isAttachedToWindow()) compassHeadingProvider.start();
        } else {
            compassHeadingProvider.stop();
            // Clearing the stored heading makes the next draw fall back to north-up; invalidate
            // triggers that draw at once.
            compassHeadingProvider.reset();
            smoothedHeadingDeg = Float.NaN;
            invalidate();
        }
    }

    private void init() {
        // Pull paint colors from the active theme so the skyplot follows
        // the rest of the UI.
        TypedValue bg = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        int textColor = ThemeColors.textColor(getContext(), Color.BLACK);
        // resolveRefs is true, and the resolved data word is then used as the background colour.
        theme.resolveAttribute(android.R.attr.windowBackground, bg, true);
        setBackgroundColor(bg.data);

        // Initialize paints
        skyplotPaint = new Paint();
        skyplotPaint.setAntiAlias(true);
        skyplotPaint.setStyle(Paint.Style.STROKE);
        skyplotPaint.setStrokeWidth(0.5f * density);
        skyplotPaint.setColor(textColor);
        // setColor also sets alpha from the colour, so the 80/255 translucency must come after it.
        skyplotPaint.setAlpha(80);

        satellitePaint = new Paint();
        satellitePaint.setAntiAlias(true);
        satellitePaint.setStyle(Paint.Style.FILL);

        skyplotTextPaint = new Paint();
        skyplotTextPaint.setAntiAlias(true);
        skyplotTextPaint.setTextSize(SKYPLOT_TEXT_SIZE * density);
        skyplotTextPaint.setColor(textColor);

        // Copies colour and antialiasing from skyplotTextPaint; the size is then raised for the
        // legend.
        legendTextPaint = new Paint(skyplotTextPaint);
        legendTextPaint.setTextSize(SKYPLOT_NSWE_TEXT_SIZE * density);
        legendTextPaint.setTextAlign(Paint.Align.LEFT);

        // Dedicated paint for satellite ID labels — always uses skyplotTextPaint
        // settings regardless of whether a legend is currently being drawn.
        // Bold so the PRN is readable on top of coloured satellite circles.
        satelliteIdTextPaint = new Paint(skyplotTextPaint);
        satelliteIdTextPaint.setTextAlign(Paint.Align.CENTER);
        satelliteIdTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        skyplotRect = new RectF();

        // Heading-up: redraws on heading updates, throttled to ~30 FPS by System.nanoTime().
        compassHeadingProvider = new CompassHeadingProvider(getContext(), heading -> {
            smoothedHeadingDeg = heading;
            long now = System.nanoTime();
            if (now - lastHeadingRedrawNanos >= HEADING_REDRAW_INTERVAL_NANOS) {
                lastHeadingRedrawNanos = now;
                invalidate();
            }
        });
        // Other preference keys are ignored, so unrelated changes never touch the sensor.
        headingPrefListener = (sp, key) -> {
            if ("sky_heading_up".equals(key)) {
                setHeadingUpEnabled(sp.getBoolean("sky_heading_up", false));
            }
        };
        SharedPreferences prefs = getSharedPreferences();
        // Initial mode is read without starting the sensor; the start happens in
        // onAttachedToWindow.
        headingUpEnabled = prefs != null && prefs.getBoolean("sky_heading_up", false);
    }

    /**
     * Applies the same visibility filter as the satellite loop (elevation at least 1, best SNR at
     * least 20), so a letter appears only for systems with a drawn satellite.
     */
    private void drawLegend(Canvas canvas) {
        float paddingPx = 10 * density;
        Map<Character, GNSSData.GNSSSystem> visibleSystems = new LinkedHashMap<>();
        for (GNSSData.GsvData.SatelliteInfo satellite : satellites.values()) {
            if (satellite.getElevation() < 1 || satellite.getBestSnr() < 20) {
                continue;
            }
            GNSSData.GNSSSystem system = satellite.getSystem();
            if (system != null) {
                // putIfAbsent keeps one entry per system letter, however many satellites share it.
                visibleSystems.putIfAbsent(system.getSysId(), system);
            }
        }
        if (visibleSystems.isEmpty()) {
            return;
        }

        List<GNSSData.GNSSSystem> systems = new ArrayList<>(visibleSystems.values());
        // Orders letters by their position in LEGEND_SYSTEM_ORDER; a letter not in that string
        // gets index -1 and sorts first.
        Collections.sort(systems, (a, b) -> Integer.compare(
                LEGEND_SYSTEM_ORDER.indexOf(a.getSysId()),
                LEGEND_SYSTEM_ORDER.indexOf(b.getSysId())));

        legendTextPaint.setTextAlign(Paint.Align.LEFT);
        legendTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Size and typeface are reapplied on every call instead of relying on init, since this
        // paint is reconfigured here.
        legendTextPaint.setTextSize(16 * density);

        // Measure total width so we can right-align
        String[] letters = new String[systems.size()];
        int[] colors = new int[systems.size()];
        float[] widths = new float[systems.size()];
        float gap = 14 * density;
        float totalW = 0;
        for (int i = 0; i < systems.size(); i++) {
            letters[i] = String.valueOf(systems.get(i).getSysId());
            colors[i] = Constants.getSystemColor(systems.get(i));
            widths[i] = legendTextPaint.measureText(letters[i]);
            totalW += widths[i];
        }
        // n letters need n-1 gaps; n is at least 1 because the empty case returned above.
        totalW += gap * (systems.size() - 1);
        // Font ascent is negative, so negating it puts the baseline low enough for the glyph tops
        // to sit at the padding.
        float ascent = -legendTextPaint.getFontMetrics().ascent;
        float y = paddingPx + ascent;
        // Right-aligns the row; e.g. width 1080 and density 2 give padding 20 and gap 28, and two
        // letters of width 20 give totalW 68 and xPos 992.
        float xPos = getWidth() - paddingPx - totalW;

        for (int i = 0; i < letters.length; i++) {
            legendTextPaint.setColor(colors[i]);
            canvas.drawText(letters[i], xPos, y, legendTextPaint);
            xPos += widths[i] + gap;
        }
    }

    private static String displayId(String key) {
        // Drops the first character, so "G12" shows as "12"; null or one-character keys are
        // returned unchanged.
        return (key != null && key.length() > 1) ? key.substring(1) : key;
    }

    private static final String LEGEND_SYSTEM_ORDER = "GREJCIS";

    private static int contrastingTextColor(int bgColor) {
        int r = Color.red(bgColor);
        int g = Color.green(bgColor);
        int b = Color.blue(bgColor);
        // Weighted luminance in 0..1; pure red gives 0.299, which is at most 0.5, so white text is
        // used.
        double luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    // Dim and make translucent a color for satellites not used in the fix
    private int applyDimColor(int color) {
        // Scales each channel to 45% and fixes alpha at 130, dropping the input alpha; e.g. red
        // 200 becomes 90.
        return Color.argb(130,
            Math.round(Color.red(color) * 0.45f),
            Math.round(Color.green(color) * 0.45f),
            Math.round(Color.blue(color) * 0.45f));
    }

    private void drawSkyplot(Canvas canvas) {
        // Draw concentric circles with 30-degree (3-ring) spacing.
        for (int i = 1; i <= 3; i++) {
            float circleRadius = radius * i / 3f;
            canvas.drawCircle(centerX, centerY, circleRadius, skyplotPaint);
        }

        // N/S/E/W crosshair + labels. Heading-up rotates them opposite to the
        // device rotation so N points toward north; north-up keeps
        // the usual static ticks.
        float headingDeg = (headingUpEnabled && !Float.isNaN(smoothedHeadingDeg)) ? smoothedHeadingDeg : 0f;
        double nRad = Math.toRadians(0 - headingDeg);
        double eRad = Math.toRadians(90 - headingDeg);
        // Each line runs through the centre from one rim point to the opposite one, rotated by the
        // heading.
        canvas.drawLine(centerX - radius * (float) Math.sin(nRad), centerY + radius * (float) Math.cos(nRad),
                centerX + radius * (float) Math.sin(nRad), centerY - radius * (float) Math.cos(nRad), skyplotPaint);
        canvas.drawLine(centerX - radius * (float) Math.sin(eRad), centerY + radius * (float) Math.cos(eRad),
                centerX + radius * (float) Math.sin(eRad), centerY - radius * (float) Math.cos(eRad), skyplotPaint);

        String[] directions = {"N", "E", "S", "W"};
        float[] angles = {0, 90, 180, 270};
        skyplotTextPaint.setTextSize(SKYPLOT_NSWE_TEXT_SIZE * density);
        skyplotTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        skyplotTextPaint.setTextAlign(Paint.Align.CENTER);
        // Half of ascent plus descent is the offset that centres the text vertically on the
        // computed point.
        float nswePaintAscent = (skyplotTextPaint.getFontMetrics().ascent + skyplotTextPaint.getFontMetrics().descent) / 2f;
        for (int i = 0; i < 4; i++) {
            // With heading 90, N is drawn at -90 degrees, on the left, pointing north while the
            // device faces east.
            float labelAngle = angles[i] - headingDeg;
            float x = centerX + radius * 1.1f * (float) Math.sin(Math.toRadians(labelAngle));
            // Labels sit at 1.1 × radius, just outside the outer ring.
            float y = centerY - radius * 1.1f * (float) Math.cos(Math.toRadians(labelAngle)) - nswePaintAscent;
            canvas.drawText(directions[i], x, y, skyplotTextPaint);
        }
        // Returns the shared paint to its base size and normal weight after the bold direction
        // labels.
        skyplotTextPaint.setTextSize(SKYPLOT_TEXT_SIZE * density);
        skyplotTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        // The legend is drawn before the satellites, so any overlapping disc covers it.
        drawLegend(canvas);

        // Draw satellites. Distance from the centre grows linearly as the
        // elevation drops from 90 degrees to the horizon.
        for (GNSSData.GsvData.SatelliteInfo satellite : satellites.values()) {
            if (satellite.getElevation() < 1 || satellite.getBestSnr() < 20) {
                continue;
            }

            // Subtracting the heading rotates satellites with the crosshair so azimuths stay true
            // to the sky.
            double azRad = Math.toRadians(satellite.getAzimuth() - headingDeg);
            // Elevation 90 maps to the centre and 45 to half the radius; elevations below 1 were
            // skipped above.
            float pointRadius = radius * (1f - satellite.getElevation() / 90f);
            float x = centerX + pointRadius * (float) Math.sin(azRad);
            float y = centerY - pointRadius * (float) Math.cos(azRad);

            int systemColor = Constants.getSystemColor(satellite.getSystem());

            // Satellites outside the fix are dimmed; the label contrast below is computed from the
            // dimmed colour.
            if (!satellite.isUsedInFix()) {
                systemColor = applyDimColor(systemColor);
            }

            satellitePaint.setColor(systemColor);
            canvas.drawCircle(x, y, SKYPLOT_SAT_RADIUS * density, satellitePaint);

            // Draw satellite number
            String satId = displayId(satellite.getKey());
            // Contrast: black text on bright bg, white on dark bg
            satelliteIdTextPaint.setColor(contrastingTextColor(systemColor));
            // Measured on each iteration using satelliteIdTextPaint, which draws only IDs and
            // keeps its own size.
            float idPaintAscent = (satelliteIdTextPaint.getFontMetrics().ascent + satelliteIdTextPaint.getFontMetrics().descent) / 2f;
            canvas.drawText(satId, x, y - idPaintAscent, satelliteIdTextPaint);
        }
    }

    /**
     * Replaces rather than merges: satellites missing from the new map vanish at the next draw.
     */
    public void updateSatellites(Map<String, GNSSData.GsvData.SatelliteInfo> satelliteMap) {
        satellites.clear();
        for (GNSSData.GsvData.SatelliteInfo satellite : satelliteMap.values()) {
            String key = satellite.getKey();
            // Satellites reporting no signal are left out, so they never reach the legend or the
            // plot.
            if (!satellite.hasAnySignal()) {
                continue;
            }
            satellites.put(key, satellite);
        }

        invalidate();
    }
}
