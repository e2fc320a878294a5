/*
 * Keeps a rolling ring buffer of received positions and draws them over a dashed metric grid,
 * together with overlay shapes and a scale label. Each position carries local east/north metres,
 * latitude/longitude, ECEF coordinates and a solution quality. addPoint writes under bufferLock.
 * Drawing and external readers copy the ring through snapshotPoints, which caches its copy until
 * the next write, or read a tail through snapshotLatLonSegment. The viewport is a world centre
 * plus a metres-per-pixel scale, and worldToScreenX/Y turn east/north into pixels with north
 * pointing up. The grid step follows the scale so lines stay about 50 px apart, and touch, zoom
 * and fit methods all change the same viewport fields before requesting a redraw.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dravenix.rtk.bridge.project.GnssQualityColors;
import com.dravenix.rtk.bridge.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 轨迹网格视图。
 * <p>
 * 绘制历史接收点轨迹与 QGIS 叠加图形，并在背景中绘制当前缩放级别下的网格步长，
 * 支持拖拽平移与双指缩放。
 */
public class TrackGridView extends View {

    /**
     * Log tag passed to AppLogger by setQgisOverlayState.
     */
    private static final String TAG = "TrackGridView";
    /**
     * Flat copy of the whole buffered track in oldest-to-newest order. Point i uses
     * points[2i..2i+1] (east, north), latLonPoints[2i..2i+1], ecefPoints[3i..3i+2] and
     * qualities[i]. The same cached instance is handed to every caller until the next addPoint, so
     * its arrays are shared between callers.
     */
    public static final class PointsSnapshot {
        public final float[] points;
        public final double[] ecefPoints;
        public final double[] latLonPoints;
        public final int[] qualities;
        PointsSnapshot(float[] points, double[] ecefPoints, double[] latLonPoints, int[] qualities) {
            this.points = points;
            this.ecefPoints = ecefPoints;
            this.latLonPoints = latLonPoints;
            this.qualities = qualities;
        }
    }

    /**
     * Counts taken together under the lock. pointCount is how many points the ring still holds.
     * totalPointsAdded counts every addPoint since the last clear, including trimmed points, so
     * the difference is the number dropped.
     */
    public static final class TrackMeta {
        public final int pointCount;
        public final long totalPointsAdded;
        TrackMeta(int pointCount, long totalPointsAdded) {
            this.pointCount = pointCount;
            this.totalPointsAdded = totalPointsAdded;
        }
    }

    /**
     * Result of snapshotLatLonSegment: the current kept count and running total, plus lat/lon
     * pairs and qualities only for the points from the requested offset to the newest.
     */
    public static final class TrackSegmentSnapshot {
        public final int totalPointCount;
        public final long totalPointsAdded;
        public final double[] latLonPoints;
        public final int[] qualities;

        TrackSegmentSnapshot(int totalPointCount, long totalPointsAdded,
                double[] latLonPoints, int[] qualities) {
            this.totalPointCount = totalPointCount;
            this.totalPointsAdded = totalPointsAdded;
            this.latLonPoints = latLonPoints;
            this.qualities = qualities;
        }
    }

    /**
     * Ring capacity. When a write would go past it, the oldest ROLL_TRIM_POINTS are dropped in one
     * step, so size falls from 5400 to 4860 and then grows again instead of sliding one point at a
     * time.
     */
    private static final int MAX_POINTS = 5400;
    private static final int ROLL_TRIM_POINTS = 540;
    /**
     * Normalized quality codes kept in qualityBuffer; normalizeQuality produces them and
     * getPaintForQuality maps them back to paints.
     */
    private static final int QUALITY_SINGLE = 0;
    private static final int QUALITY_FLOAT = 1;
    private static final int QUALITY_FIXED = 2;

    /**
     * Scale limits: zoom steps divide or multiply by ZOOM_FACTOR, and every scale change passes
     * through clampMetersPerPixel into [MIN, MAX].
     */
    private static final float DEFAULT_METERS_PER_PIXEL = 0.02f;
    private static final float MIN_METERS_PER_PIXEL = 0.0001f;
    private static final float MAX_METERS_PER_PIXEL = 20f;
    private static final float ZOOM_FACTOR = 1.5f;
    /**
     * Point overlay labels appear only at 0.2 metres per pixel or closer.
     */
    private static final float POINT_LABEL_MAX_METERS_PER_PIXEL = 0.2f;
    /**
     * Margin, in dp, around the visible area inside which track points still count as visible, so
     * lines that leave the screen keep running past the edge instead of stopping short.
     */
    private static final float TRACK_VIEWPORT_PADDING_PX = 24f;
    /**
     * Minimum on-screen spacing between consecutive trail vertices and between drawn quality dots;
     * closer samples are skipped to keep the path and dot count small.
     */
    private static final float TRACK_SEGMENT_MIN_STEP_PX = 0.75f;
    private static final float TRACK_POINT_MIN_STEP_PX = 7f;

    /** 网格步长自动选择的目标像素间距。 */
    private static final float AUTO_TICK_TARGET_PX = 50f;
    /**
     * Shared empty result returned whenever the buffer holds no points, so the empty case needs no
     * allocation.
     */
    private static final PointsSnapshot EMPTY_POINTS_SNAPSHOT = new PointsSnapshot(
            new float[0], new double[0], new double[0], new int[0]);

    /**
     * Guards the ring arrays, startIndex, size, totalPointsAdded and the snapshot cache, so a
     * write in addPoint and a copy in a snapshot method never interleave.
     */
    private final Object bufferLock = new Object();

    /** 全局网格样式。 */
    private final Paint gridPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trailPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 起点三角形样式。 */
    private final Paint startPointPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Parallel ring arrays indexed by slot. Slot s uses pointBuffer and latLonBuffer at 2s and
     * 2s+1, ecefBuffer at 3s to 3s+2, and qualityBuffer at s. Logical point i (0 = oldest) lives
     * in slot (startIndex + i) % MAX_POINTS.
     */
    private final float[] pointBuffer = new float[MAX_POINTS * 2];
    private final int[] qualityBuffer = new int[MAX_POINTS];
    private final double[] ecefBuffer = new double[MAX_POINTS * 3];
    private final double[] latLonBuffer = new double[MAX_POINTS * 2];
    /**
     * Ring head slot and count of valid entries. size stays at or below MAX_POINTS because
     * trimBufferIfNeeded runs before each write.
     */
    private int startIndex = 0;
    private int size = 0;
    private long totalPointsAdded = 0L;
    /**
     * Copy built by snapshotPoints. It is reused while the dirty flag is false, and each addPoint
     * sets the flag again.
     */
    private PointsSnapshot cachedPointsSnapshot;
    private boolean cachedPointsSnapshotDirty = true;

    /** 当前点亮色，按解状态区分。 */
    private final Paint singlePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint floatPointPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fixedPointPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPointOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 比例尺文字与背景样式。 */
    private final Paint textPaint        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF  scaleBackground = new RectF();
    private final Paint scaleBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint topBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayVertexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayLabelOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paths reused across frames and reset before each use, so drawing does not allocate new
     * paths.
     */
    private final Path trailPath = new Path();
    private final Path trianglePath = new Path();
    private final Path overlayPath = new Path();
    /**
     * Viewport: the world east/north in metres shown at the view centre, and the scale in metres
     * per screen pixel.
     */
    private float viewportCenterEast = 0f;
    private float viewportCenterNorth = 0f;
    private float metersPerPixel = DEFAULT_METERS_PER_PIXEL;
    private float pointRadiusPx;
    private float textPaddingPx;
    private float scaleMarginPx;
    private float density;
    /**
     * Extra lift of the scale label above its bottom margin, in pixels, set through
     * setScaleIndicatorBottomInsetPx.
     */
    private float scaleIndicatorBottomInsetPx = 0f;
    /**
     * Reference position for the next pan delta. During a pinch it holds the two-finger midpoint
     * taken when the second finger went down.
     */
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    private boolean isPanning = false;
    /**
     * Finger distance at the previous pinch step. Its ratio to the new distance scales
     * metersPerPixel.
     */
    private float lastPinchSpan = 0f;
    private boolean isPinching = false;
    /**
     * Overlay layers, drawn in order: base feature shapes, then the selected shape, then the draft
     * shape, so later layers paint on top.
     */
    private final List<OverlayShape> qgisFeatureShapes = new ArrayList<>();
    private OverlayShape selectedQgisShape;
    private OverlayShape activeDraftShape;

    public enum OverlayType {
        POINT,
        LINESTRING,
        POLYGON
    }

    /**
     * Overlay described in world metres. points holds east/north pairs, and POINT uses only the
     * first pair. A fillColor of TRANSPARENT skips the fill, and a highlightStrokeWidthPx of zero
     * or less skips the highlight. label is drawn only for POINT shapes.
     */
    public static final class OverlayShape {
        public final OverlayType type;
        public final float[] points;
        public final int strokeColor;
        public final int fillColor;
        public final float strokeWidthPx;
        public final float pointRadiusPx;
        public final boolean showVertices;
        public final int highlightColor;
        public final float highlightStrokeWidthPx;
        public final String label;

        public OverlayShape(OverlayType type, float[] points, int strokeColor, int fillColor,
                            float strokeWidthPx, float pointRadiusPx, boolean showVertices,
                            int highlightColor, float highlightStrokeWidthPx, String label) {
            this.type = type;
            this.points = points;
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.strokeWidthPx = strokeWidthPx;
            this.pointRadiusPx = pointRadiusPx;
            this.showVertices = showVertices;
            this.highlightColor = highlightColor;
            this.highlightStrokeWidthPx = highlightStrokeWidthPx;
            this.label = label;
        }
    }

    public TrackGridView(Context context) {
        super(context);
        init(context);
    }

    public TrackGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrackGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets sizes and paint styles once. Text sizes, margins and most stroke widths are multiplied
     * by screen density so they look alike across screens, while pointRadiusPx is a fixed pixel
     * value.
     */
    private void init(Context context) {
        density        = context.getResources().getDisplayMetrics().density;
        pointRadiusPx  = 3.15f;
        textPaddingPx  = 8f * density;
        scaleMarginPx  = 10f * density;

        // 细虚线网格。
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(0xFFc0c0c0);
        // Dashes of 10 px drawn and 10 px gap, starting at phase 0.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(Math.max(1f, density * 0.55f));
        trailPaint.setColor(0xFFD6D5D6);
        trailPaint.setStrokeJoin(Paint.Join.ROUND);
        trailPaint.setStrokeCap(Paint.Cap.ROUND);

        startPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        startPointPaint.setColor(0xFFC0C0C0);

        // 单点：红色
        singlePointPaint.setStyle(Paint.Style.FILL);
        singlePointPaint.setColor(GnssQualityColors.SINGLE_ARGB);

        // 浮点：桔色
        floatPointPaint.setStyle(Paint.Style.FILL);
        floatPointPaint.setColor(GnssQualityColors.FLOAT_ARGB);

        // 固定：绿色
        fixedPointPaint.setStyle(Paint.Style.FILL);
        fixedPointPaint.setColor(GnssQualityColors.FIXED_ARGB);

        currentPointOutlinePaint.setStyle(Paint.Style.FILL);
        currentPointOutlinePaint.setColor(0xFFFFFFFF);

        scaleBackgroundPaint.setStyle(Paint.Style.FILL);
        scaleBackgroundPaint.setColor(0x66000000);

        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(12f * density);

        topBorderPaint.setStyle(Paint.Style.STROKE);
        topBorderPaint.setStrokeWidth(1f * density);
        topBorderPaint.setColor(0xFF888888);

        overlayPointPaint.setStyle(Paint.Style.FILL);
        overlayStrokePaint.setStyle(Paint.Style.STROKE);
        overlayStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        overlayStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        overlayFillPaint.setStyle(Paint.Style.FILL);
        overlayHighlightPaint.setStyle(Paint.Style.STROKE);
        overlayHighlightPaint.setStrokeJoin(Paint.Join.ROUND);
        overlayHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        overlayVertexPaint.setStyle(Paint.Style.FILL);
        overlayLabelPaint.setStyle(Paint.Style.FILL);
        overlayLabelPaint.setColor(0xFFFFFFFF);
        overlayLabelPaint.setTextSize(12f * density);
        overlayLabelPaint.setTextAlign(Paint.Align.CENTER);
        overlayLabelOutlinePaint.setStyle(Paint.Style.STROKE);
        overlayLabelOutlinePaint.setColor(0xCC000000);
        overlayLabelOutlinePaint.setStrokeWidth(Math.max(2f, density * 2f));
        overlayLabelOutlinePaint.setTextSize(12f * density);
        overlayLabelOutlinePaint.setTextAlign(Paint.Align.CENTER);
        overlayLabelOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    // -------------------------- 绘制 --------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order sets the stacking: top border, grid, overlays, then the track above the
        // overlays, and the scale label last so nothing covers it. A view with zero width or
        // height, as before layout, draws nothing. tickMeters is computed once so the grid and the
        // label always agree.
        super.onDraw(canvas);

        int width  = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;

        float centerX = width / 2f;
        float centerY = height / 2f;
        float tickMeters = getGridStepMeters();
        canvas.drawLine(0, 0, width, 0, topBorderPaint);
        drawGrid(canvas, width, height, centerX, centerY, tickMeters);
        drawQgisOverlays(canvas, centerX, centerY);
        drawTrail(canvas, centerX, centerY);
        drawScaleIndicator(canvas, width, height, tickMeters);
    }

    /**
     * Draws only the grid lines inside the visible world rectangle. Lines sit at whole multiples
     * of tickMeters in world space, so they stay fixed to the world while panning. Example: a view
     * 1000 px wide at 0.02 m/px with centre east 3 covers east -7 to 13; tickMeters is 1, so
     * vertical lines are drawn for indices -7 through 13.
     */
    private void drawGrid(Canvas canvas, int width, int height,
                          float centerX, float centerY, float tickMeters) {
        if (tickMeters <= 0f) return;

        float halfWorldX = width * metersPerPixel * 0.5f;
        float halfWorldY = height * metersPerPixel * 0.5f;
        float minEast = viewportCenterEast - halfWorldX;
        float maxEast = viewportCenterEast + halfWorldX;
        float minNorth = viewportCenterNorth - halfWorldY;
        float maxNorth = viewportCenterNorth + halfWorldY;

        int minVertical = (int) Math.floor(minEast / tickMeters);
        int maxVertical = (int) Math.ceil(maxEast / tickMeters);
        for (int index = minVertical; index <= maxVertical; index++) {
            float worldX = index * tickMeters;
            float screenX = worldToScreenX(worldX, centerX);
            canvas.drawLine(screenX, 0, screenX, height, gridPaint);
        }

        int minHorizontal = (int) Math.floor(minNorth / tickMeters);
        int maxHorizontal = (int) Math.ceil(maxNorth / tickMeters);
        for (int index = minHorizontal; index <= maxHorizontal; index++) {
            float worldY = index * tickMeters;
            float screenY = worldToScreenY(worldY, centerY);
            canvas.drawLine(0, screenY, width, screenY, gridPaint);
        }
    }

    /**
     * 绘制历史轨迹线、轨迹点与当前点。
     */
    private void drawTrail(Canvas canvas,
                           float centerX, float centerY) {
        // Draws in three passes over one snapshot: one polyline through the visible points,
        // quality-coloured dots for the intermediate points, and an enlarged ringed marker for the
        // newest point. Fewer than two points (four floats) draws nothing.
        PointsSnapshot snapshot = snapshotPoints();
        float[] points = snapshot.points;
        int[] qualities = snapshot.qualities;
        if (points.length < 4) return;

        // Visible world rectangle grown on every side by the padding, converted from dp to pixels
        // to metres.
        float visibleMarginWorld = density * TRACK_VIEWPORT_PADDING_PX * metersPerPixel;
        float halfWorldX = getWidth() * 0.5f * metersPerPixel;
        float halfWorldY = getHeight() * 0.5f * metersPerPixel;
        float minEast = viewportCenterEast - halfWorldX - visibleMarginWorld;
        float maxEast = viewportCenterEast + halfWorldX + visibleMarginWorld;
        float minNorth = viewportCenterNorth - halfWorldY - visibleMarginWorld;
        float maxNorth = viewportCenterNorth + halfWorldY + visibleMarginWorld;

        trailPath.reset();
        boolean hasOpenSegment = false;
        float lastSegmentDrawX = 0f;
        float lastSegmentDrawY = 0f;
        for (int i = 0; i < points.length; i += 2) {
            float east = points[i];
            float north = points[i + 1];
            // A point outside the rectangle breaks the line. The next visible point then starts a
            // new subpath with moveTo instead of joining across the gap.
            if (!isWithinWorldBounds(east, north, minEast, maxEast, minNorth, maxNorth)) {
                hasOpenSegment = false;
                continue;
            }
            float drawX = worldToScreenX(east, centerX);
            float drawY = worldToScreenY(north, centerY);
            if (!hasOpenSegment) {
                trailPath.moveTo(drawX, drawY);
                lastSegmentDrawX = drawX;
                lastSegmentDrawY = drawY;
                hasOpenSegment = true;
            } else {
                float segmentDx = drawX - lastSegmentDrawX;
                float segmentDy = drawY - lastSegmentDrawY;
                // A vertex closer than 0.75 px to the last emitted one is skipped. The final point
                // is still joined even when close, so the line ends exactly at the current
                // position.
                boolean farEnough = segmentDx * segmentDx + segmentDy * segmentDy
                        >= TRACK_SEGMENT_MIN_STEP_PX * TRACK_SEGMENT_MIN_STEP_PX;
                if (farEnough || i >= points.length - 2) {
                    trailPath.lineTo(drawX, drawY);
                    lastSegmentDrawX = drawX;
                    lastSegmentDrawY = drawY;
                }
            }
        }
        canvas.drawPath(trailPath, trailPaint);

        float lastPointDrawX = 0f;
        float lastPointDrawY = 0f;
        boolean hasPrevDraw = false;

        // Skips index 0 and the last pair, so the first point gets no dot and the newest is drawn
        // separately below. A dot closer than 7 px to the previous drawn dot is skipped. i / 2
        // turns the float index into the point index used to look up its quality.
        for (int i = 2; i < points.length - 2; i += 2) {
            float east = points[i];
            float north = points[i + 1];
            if (!isWithinWorldBounds(east, north, minEast, maxEast, minNorth, maxNorth)) {
                continue;
            }
            float drawX = worldToScreenX(east, centerX);
            float drawY = worldToScreenY(north, centerY);

            if (hasPrevDraw) {
                float dx = drawX - lastPointDrawX;
                float dy = drawY - lastPointDrawY;
                if (dx * dx + dy * dy < TRACK_POINT_MIN_STEP_PX * TRACK_POINT_MIN_STEP_PX) {
                    continue;
                }
            }

            Paint paint = getPaintForQuality(qualities[i / 2]);
            canvas.drawCircle(drawX, drawY, pointRadiusPx, paint);
            lastPointDrawX = drawX;
            lastPointDrawY = drawY;
            hasPrevDraw = true;
        }
        float currentEast = points[points.length - 2];
        float currentNorth = points[points.length - 1];
        // When the newest point lies outside the padded rectangle, no current-point marker is
        // drawn.
        if (!isWithinWorldBounds(currentEast, currentNorth, minEast, maxEast, minNorth, maxNorth)) {
            return;
        }
        float currentX = worldToScreenX(currentEast, centerX);
        float currentY = worldToScreenY(currentNorth, centerY);
        Paint currentPaint = getPaintForQuality(qualities[qualities.length - 1]);
        // A white disc of 3.4× radius under a coloured disc of 2.5× radius leaves a white ring
        // around the current point.
        canvas.drawCircle(currentX, currentY, pointRadiusPx * 3.4f, currentPointOutlinePaint);
        canvas.drawCircle(currentX, currentY, pointRadiusPx * 2.5f, currentPaint);
    }

    /**
     * 绘制起点三角形。
     */
    private void drawStartTriangle(Canvas canvas, float x, float y) {
        // Triangle tip sits 1.2 point radii above (x, y). The base corners lie 0.96 radii left and
        // right of x and 0.96 radii below y.
        float triangleSize = pointRadiusPx * 1.2f;
        trianglePath.reset();
        trianglePath.moveTo(x, y - triangleSize);
        trianglePath.lineTo(x - triangleSize * 0.8f, y + triangleSize * 0.8f);
        trianglePath.lineTo(x + triangleSize * 0.8f, y + triangleSize * 0.8f);
        trianglePath.close();
        canvas.drawPath(trianglePath, startPointPaint);
    }

    /**
     * 绘制左下角比例尺。
     */
    private void drawScaleIndicator(Canvas canvas, int width, int height, float tickMeters) {
        // Sizes a rounded box to the text width plus padding on both sides and anchors it at the
        // bottom-left, raised by the bottom inset. The text baseline sits one padding above the
        // box bottom.
        String scaleText = formatScaleLabel(tickMeters);
        float scaleTextWidth = textPaint.measureText(scaleText);
        float scaleHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
        float left = scaleMarginPx;
        float bottom = height - scaleMarginPx - scaleIndicatorBottomInsetPx;
        float top = bottom - scaleHeight - textPaddingPx;
        float right = left + scaleTextWidth + textPaddingPx * 2f;
        scaleBackground.set(left, top, right, bottom);
        canvas.drawRoundRect(scaleBackground, 12f, 12f, scaleBackgroundPaint);
        canvas.drawText(scaleText, left + textPaddingPx, bottom - textPaddingPx, textPaint);
    }

    /**
     * Negative insets become 0. An unchanged value returns early, so no redraw is posted.
     */
    public void setScaleIndicatorBottomInsetPx(float insetPx) {
        float normalized = Math.max(0f, insetPx);
        if (Float.compare(scaleIndicatorBottomInsetPx, normalized) == 0) return;
        scaleIndicatorBottomInsetPx = normalized;
        postInvalidateOnAnimation();
    }

    /**
     * The selected and draft shapes are drawn after the base list. A selected shape that is also
     * in the list is therefore painted again on top.
     */
    private void drawQgisOverlays(Canvas canvas, float centerX, float centerY) {
        for (OverlayShape shape : qgisFeatureShapes) {
            drawOverlayShape(canvas, shape, centerX, centerY);
        }
        if (selectedQgisShape != null) {
            drawOverlayShape(canvas, selectedQgisShape, centerX, centerY);
        }
        if (activeDraftShape != null) {
            drawOverlayShape(canvas, activeDraftShape, centerX, centerY);
        }
    }

    private void drawOverlayShape(Canvas canvas, OverlayShape shape,
                                  float centerX, float centerY) {
        // Shapes without at least one east/north pair are skipped, so drawOverlayPoint can read
        // points[0] and points[1].
        if (shape == null || shape.points.length < 2) return;
        switch (shape.type) {
            case POINT:
                drawOverlayPoint(canvas, shape, centerX, centerY);
                break;
            case LINESTRING:
                drawOverlayLine(canvas, shape, centerX, centerY, false);
                break;
            case POLYGON:
                drawOverlayLine(canvas, shape, centerX, centerY, true);
                break;
        }
    }

    private void drawOverlayPoint(Canvas canvas, OverlayShape shape,
                                  float centerX, float centerY) {
        // Point symbol: a stroked circle with a cross whose arms reach 0.52 of the radius, stroke
        // at least 1.25 px. The label is drawn before the highlight ring, so the ring lies over
        // the label.
        float x = worldToScreenX(shape.points[0], centerX);
        float y = worldToScreenY(shape.points[1], centerY);
        overlayStrokePaint.setColor(shape.strokeColor);
        overlayStrokePaint.setStrokeWidth(Math.max(1.25f, density * 1.25f));
        canvas.drawCircle(x, y, shape.pointRadiusPx, overlayStrokePaint);
        float crossLen = shape.pointRadiusPx * 0.52f;
        canvas.drawLine(x, y - crossLen, x, y + crossLen, overlayStrokePaint);
        canvas.drawLine(x - crossLen, y, x + crossLen, y, overlayStrokePaint);
        drawOverlayPointLabel(canvas, shape, x, y);
        if (shape.highlightStrokeWidthPx > 0f) {
            overlayHighlightPaint.setColor(shape.highlightColor);
            overlayHighlightPaint.setStrokeWidth(shape.highlightStrokeWidthPx);
            canvas.drawCircle(x, y, shape.pointRadiusPx + shape.highlightStrokeWidthPx, overlayHighlightPaint);
        }
    }

    /**
     * Skipped for blank labels and when zoomed out beyond 0.2 m/px. The dark stroke is drawn first
     * and the white fill over it at the same baseline, which gives an outline. The baseline puts
     * the text's descent 6 dp above the top of the circle.
     */
    private void drawOverlayPointLabel(Canvas canvas, OverlayShape shape, float x, float y) {
        if (shape.label == null || shape.label.trim().isEmpty()) return;
        if (metersPerPixel > POINT_LABEL_MAX_METERS_PER_PIXEL) return;
        Paint.FontMetrics fontMetrics = overlayLabelPaint.getFontMetrics();
        float baselineY = y - shape.pointRadiusPx - density * 6f - fontMetrics.descent;
        canvas.drawText(shape.label, x, baselineY, overlayLabelOutlinePaint);
        canvas.drawText(shape.label, x, baselineY, overlayLabelPaint);
    }

    /**
     * Builds one path through every pair, and closed adds the edge back to the first vertex for
     * polygons. Fill, stroke, highlight and vertex dots are drawn in that order, so the highlight
     * lies over the stroke. Vertex dots use the highlight colour unless it is transparent, and
     * then use the stroke colour.
     */
    private void drawOverlayLine(Canvas canvas, OverlayShape shape,
                                 float centerX, float centerY, boolean closed) {
        overlayPath.reset();
        for (int i = 0; i < shape.points.length; i += 2) {
            float x = worldToScreenX(shape.points[i], centerX);
            float y = worldToScreenY(shape.points[i + 1], centerY);
            if (i == 0) {
                overlayPath.moveTo(x, y);
            } else {
                overlayPath.lineTo(x, y);
            }
        }
        if (closed) {
            overlayPath.close();
        }
        if (shape.fillColor != Color.TRANSPARENT) {
            overlayFillPaint.setColor(shape.fillColor);
            canvas.drawPath(overlayPath, overlayFillPaint);
        }
        overlayStrokePaint.setColor(shape.strokeColor);
        overlayStrokePaint.setStrokeWidth(shape.strokeWidthPx);
        canvas.drawPath(overlayPath, overlayStrokePaint);
        if (shape.highlightStrokeWidthPx > 0f) {
            overlayHighlightPaint.setColor(shape.highlightColor);
            overlayHighlightPaint.setStrokeWidth(shape.highlightStrokeWidthPx);
            canvas.drawPath(overlayPath, overlayHighlightPaint);
        }
        if (shape.showVertices) {
            overlayVertexPaint.setColor(shape.highlightColor != Color.TRANSPARENT
                    ? shape.highlightColor : shape.strokeColor);
            for (int i = 0; i < shape.points.length; i += 2) {
                float x = worldToScreenX(shape.points[i], centerX);
                float y = worldToScreenY(shape.points[i + 1], centerY);
                canvas.drawCircle(x, y, shape.pointRadiusPx, overlayVertexPaint);
            }
        }
    }

    /**
     * Decimals follow the size of the step: 1 m and above shows none, 0.1 up to 1 shows one,
     * smaller steps show two. For example 2 gives "2 m / grid" and 0.05 gives "0.05 m / grid". The
     * default locale also decides the decimal separator.
     */
    private String formatScaleLabel(float meters) {
        int decimals;
        if (meters >= 1f) decimals = 0;
        else if (meters >= 0.1f) decimals = 1;
        else decimals = 2;
        String format = decimals == 0 ? "%.0f" : decimals == 1 ? "%.1f" : "%.2f";
        return String.format(Locale.getDefault(), format, meters) + " m / grid";
    }

    // -------------------------- 新增坐标点 --------------------------

    public void addPoint(float east, float north, double latDeg, double lonDeg,
                         double ecefX, double ecefY, double ecefZ, int solutionStat) {
        // Trims first so the target slot is free, then writes at slot (startIndex + size) %
        // MAX_POINTS. For example, with startIndex 540 and size 4860 the write wraps to slot 0.
        // The snapshot is marked dirty under the lock, and the redraw is requested after the lock
        // is released.
        synchronized (bufferLock) {
            trimBufferIfNeeded();
            int writeIndex = (startIndex + size) % MAX_POINTS;
            int pointBase = writeIndex * 2;
            int ecefBase = writeIndex * 3;
            pointBuffer[pointBase] = east;
            pointBuffer[pointBase + 1] = north;
            latLonBuffer[pointBase] = latDeg;
            latLonBuffer[pointBase + 1] = lonDeg;
            ecefBuffer[ecefBase] = ecefX;
            ecefBuffer[ecefBase + 1] = ecefY;
            ecefBuffer[ecefBase + 2] = ecefZ;
            // Stores the normalized code, not the raw status, so getPaintForQuality sees only the
            // three known values.
            qualityBuffer[writeIndex] = normalizeQuality(solutionStat);
            size++;
            totalPointsAdded++;
            cachedPointsSnapshotDirty = true;
        }
        postInvalidateOnAnimation();
    }

    // -------------------------- 清除 --------------------------

    public void clear() {
        // Resets the ring and the running total and installs the empty snapshot as a clean cache.
        // The viewport returns to the origin at the default scale, and overlay shapes are left
        // unchanged.
        synchronized (bufferLock) {
            startIndex = 0;
            size = 0;
            totalPointsAdded = 0L;
            cachedPointsSnapshot = EMPTY_POINTS_SNAPSHOT;
            cachedPointsSnapshotDirty = false;
        }
        viewportCenterEast = 0f;
        viewportCenterNorth = 0f;
        metersPerPixel = DEFAULT_METERS_PER_PIXEL;
        postInvalidateOnAnimation();
    }

    /**
     * Copies the elements into the view's own list, so later adds or removes on the caller's list
     * do not change what is drawn. null just empties the base layer.
     */
    public void setQgisFeatureShapes(List<OverlayShape> shapes) {
        qgisFeatureShapes.clear();
        if (shapes != null) {
            qgisFeatureShapes.addAll(shapes);
        }
        postInvalidateOnAnimation();
    }

    public void setSelectedQgisShape(OverlayShape shape) {
        selectedQgisShape = shape;
        postInvalidateOnAnimation();
    }

    public void setActiveDraftShape(OverlayShape shape) {
        activeDraftShape = shape;
        postInvalidateOnAnimation();
    }

    /**
     * Replaces all three overlay layers with a single redraw.
     */
    public void setQgisOverlayState(List<OverlayShape> featureShapes,
                                    OverlayShape selectedShape,
                                    OverlayShape draftShape) {
        qgisFeatureShapes.clear();
        if (featureShapes != null) {
            qgisFeatureShapes.addAll(featureShapes);
        }
        selectedQgisShape = selectedShape;
        activeDraftShape = draftShape;
        // Logging only: works out where the selected shape's first vertex lands on screen, using
        // the same formula as worldToScreenX/Y.
        if (selectedShape != null && selectedShape.points.length >= 2) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float screenX = centerX + ((selectedShape.points[0] - viewportCenterEast) / metersPerPixel);
            float screenY = centerY - ((selectedShape.points[1] - viewportCenterNorth) / metersPerPixel);
            AppLogger.d(TAG, "setQgisOverlayState:selected world=("
                    + selectedShape.points[0] + "," + selectedShape.points[1]
                    + ") viewportCenter=(" + viewportCenterEast + "," + viewportCenterNorth
                    + ") metersPerPixel=" + metersPerPixel
                    + " viewSize=" + getWidth() + "x" + getHeight()
                    + " visibility=" + getVisibility()
                    + " -> screen=(" + screenX + "," + screenY + ")");
        } else {
            AppLogger.d(TAG, "setQgisOverlayState:selected=null baseShapes=" + qgisFeatureShapes.size());
        }
        postInvalidateOnAnimation();
    }

    public void clearQgisOverlayShapes() {
        qgisFeatureShapes.clear();
        selectedQgisShape = null;
        activeDraftShape = null;
        postInvalidateOnAnimation();
    }

    /**
     * Each step divides the scale by 1.5, for example 0.02 to about 0.0133 m/px. At the minimum it
     * returns false and changes nothing, and near the limit the clamp stops exactly at
     * MIN_METERS_PER_PIXEL.
     */
    public boolean zoomIn() {
        if (!canZoomIn()) return false;
        metersPerPixel = clampMetersPerPixel(metersPerPixel / ZOOM_FACTOR);
        invalidate();
        return true;
    }

    /**
     * Each step multiplies the scale by 1.5, clamped at MAX_METERS_PER_PIXEL. It returns false
     * once the maximum is reached.
     */
    public boolean zoomOut() {
        if (!canZoomOut()) return false;
        metersPerPixel = clampMetersPerPixel(metersPerPixel * ZOOM_FACTOR);
        invalidate();
        return true;
    }

    public boolean canZoomIn() {
        return metersPerPixel > MIN_METERS_PER_PIXEL;
    }

    public boolean canZoomOut() {
        return metersPerPixel < MAX_METERS_PER_PIXEL;
    }

    /**
     * Same step that drawGrid and the scale label use for the current scale.
     */
    public float getMetersPerGrid() {
        return getGridStepMeters();
    }

    /**
     * Drops the oldest ROLL_TRIM_POINTS by moving the head forward, without clearing the slots.
     * Because size never passes MAX_POINTS, the loop trims at most once per write. The size > 0
     * test stops it from looping forever.
     */
    private void trimBufferIfNeeded() {
        while (size + 1 > MAX_POINTS && size > 0) {
            int trimCount = Math.min(ROLL_TRIM_POINTS, size);
            startIndex = (startIndex + trimCount) % MAX_POINTS;
            size -= trimCount;
        }
    }

    /**
     * Unrolls the ring into flat arrays, oldest first. Example: with startIndex 5000 and size 600,
     * logical points 0–399 come from slots 5000–5399 and points 400–599 from slots 0–199. An empty
     * ring returns the shared empty snapshot. Otherwise the cached copy is reused until the next
     * addPoint.
     */
    public PointsSnapshot snapshotPoints() {
        synchronized (bufferLock) {
            if (size == 0) {
                cachedPointsSnapshot = EMPTY_POINTS_SNAPSHOT;
                cachedPointsSnapshotDirty = false;
                return cachedPointsSnapshot;
            }
            if (!cachedPointsSnapshotDirty && cachedPointsSnapshot != null) {
                return cachedPointsSnapshot;
            }
            float[] out = new float[size * 2];
            double[] outEcef = new double[size * 3];
            double[] outLatLon = new double[size * 2];
            int[] outQuality = new int[size];
            for (int i = 0; i < size; i++) {
                int src = (startIndex + i) % MAX_POINTS;
                int vecSrc = src * 2;
                int vecDst = i * 2;
                int ecefSrc = src * 3;
                int ecefDst = i * 3;
                out[vecDst] = pointBuffer[vecSrc];
                out[vecDst + 1] = pointBuffer[vecSrc + 1];
                outLatLon[vecDst] = latLonBuffer[vecSrc];
                outLatLon[vecDst + 1] = latLonBuffer[vecSrc + 1];
                outEcef[ecefDst] = ecefBuffer[ecefSrc];
                outEcef[ecefDst + 1] = ecefBuffer[ecefSrc + 1];
                outEcef[ecefDst + 2] = ecefBuffer[ecefSrc + 2];
                outQuality[i] = qualityBuffer[src];
            }
            cachedPointsSnapshot = new PointsSnapshot(out, outEcef, outLatLon, outQuality);
            cachedPointsSnapshotDirty = false;
            return cachedPointsSnapshot;
        }
    }

    /**
     * Reads both counts under one lock, so they describe the same moment.
     */
    public TrackMeta getTrackMeta() {
        synchronized (bufferLock) {
            return new TrackMeta(size, totalPointsAdded);
        }
    }

    /**
     * Returns the points from logical index lastReturnedPointCount to the newest, with the offset
     * clamped into [0, size]. For example, size 100 and offset 90 give 10 points, while offset 120
     * or 100 gives empty arrays with the counts. The offset counts from the current oldest point,
     * so after a trim of 540 it refers to different points. The returned totalPointsAdded and
     * totalPointCount let a caller notice that change.
     */
    public TrackSegmentSnapshot snapshotLatLonSegment(int lastReturnedPointCount) {
        synchronized (bufferLock) {
            int safeLast = Math.min(lastReturnedPointCount, size);
            int fromIndex = Math.max(0, safeLast);
            int segmentSize = size - fromIndex;
            if (segmentSize <= 0) {
                return new TrackSegmentSnapshot(size, totalPointsAdded, new double[0], new int[0]);
            }
            double[] outLatLon = new double[segmentSize * 2];
            int[] outQuality = new int[segmentSize];
            for (int i = 0; i < segmentSize; i++) {
                int src = (startIndex + fromIndex + i) % MAX_POINTS;
                int vecSrc = src * 2;
                int vecDst = i * 2;
                outLatLon[vecDst] = latLonBuffer[vecSrc];
                outLatLon[vecDst + 1] = latLonBuffer[vecSrc + 1];
                outQuality[i] = qualityBuffer[src];
            }
            return new TrackSegmentSnapshot(size, totalPointsAdded, outLatLon, outQuality);
        }
    }

    // -------------------------- 网格调度 --------------------------

    /**
     * 根据期望像素间距选取"干净"网格步长。
     * <p>
     * 目标是让网格视觉间距尽量稳定：每个网格固定间隔约 50px。
     */
    private float getGridStepMeters() {
        // Desired spacing is 50 px times the scale, rounded up by autoTick. At 0.02 m/px that is 1
        // m, which gives a 1 m step 50 px apart. At 0.03 m/px it is 1.5 m, which rounds to 2 m,
        // about 67 px apart.
        return autoTick(metersPerPixel * AUTO_TICK_TARGET_PX);
    }

    /**
     * Rounds up to the next 1, 2, 5 or 10 times a power of ten. Example: 3.7 has magnitude 1 and
     * yields 5. For 0.013, log10 is about -1.89, the floor is -2, the magnitude is 0.01, and the
     * first candidate at or above it is 0.02. Zero or negative input yields 1.
     */
    private float autoTick(float desiredMeters) {
        if (desiredMeters <= 0f) return 1f;
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(desiredMeters)));
        float[] candidateMultipliers = {1f, 2f, 5f, 10f};
        for (float multiplier : candidateMultipliers) {
            float candidate = multiplier * magnitude;
            if (desiredMeters <= candidate) return candidate;
        }
        return 10f * magnitude;
    }

    /**
     * Keeps the scale within [MIN_METERS_PER_PIXEL, MAX_METERS_PER_PIXEL] for every zoom, pinch
     * and fit.
     */
    private float clampMetersPerPixel(float value) {
        return Math.max(MIN_METERS_PER_PIXEL, Math.min(MAX_METERS_PER_PIXEL, value));
    }

    /**
     * Screen x grows with east, at one pixel per metersPerPixel metres from the viewport centre.
     */
    private float worldToScreenX(float worldEast, float centerX) {
        return centerX + ((worldEast - viewportCenterEast) / metersPerPixel);
    }

    /**
     * Subtracts because screen y grows downward while north grows upward. Example: centre north 10
     * at 0.02 m/px puts north 11 50 px above the view centre.
     */
    private float worldToScreenY(float worldNorth, float centerY) {
        return centerY - ((worldNorth - viewportCenterNorth) / metersPerPixel);
    }

    /**
     * Any code other than fixed or float falls back to the single-solution paint.
     */
    private Paint getPaintForQuality(int quality) {
        switch (quality) {
            case QUALITY_FIXED:
                return fixedPointPaint;
            case QUALITY_FLOAT:
                return floatPointPaint;
            case QUALITY_SINGLE:
            default:
                return singlePointPaint;
        }
    }

    public boolean hasPoints() {
        synchronized (bufferLock) {
            return size > 0;
        }
    }

    /**
     * Centres on the bounding box of all points and picks the scale so the box plus 20% fits both
     * axes. Example: a 40 m east span in 800 px gives 48/800 = 0.06, and a 10 m north span in 1200
     * px gives 0.01; the larger, 0.06, is used so both fit. An axis with zero span uses the
     * default scale for that axis. Before layout only the centre changes, and with no points the
     * viewport resets.
     */
    public void fitToData() {
        PointsSnapshot snapshot = snapshotPoints();
        float[] points = snapshot.points;
        if (points.length < 2) {
            viewportCenterEast = 0f;
            viewportCenterNorth = 0f;
            metersPerPixel = DEFAULT_METERS_PER_PIXEL;
            invalidate();
            return;
        }

        float minEast = points[0];
        float maxEast = points[0];
        float minNorth = points[1];
        float maxNorth = points[1];
        for (int index = 2; index < points.length; index += 2) {
            float east = points[index];
            float north = points[index + 1];
            if (east < minEast) minEast = east;
            if (east > maxEast) maxEast = east;
            if (north < minNorth) minNorth = north;
            if (north > maxNorth) maxNorth = north;
        }

        viewportCenterEast = (minEast + maxEast) * 0.5f;
        viewportCenterNorth = (minNorth + maxNorth) * 0.5f;

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            invalidate();
            return;
        }

        float spanEast = (maxEast - minEast) * 1.2f;
        float spanNorth = (maxNorth - minNorth) * 1.2f;
        float metersPerPixelX = spanEast > 0f ? spanEast / width : DEFAULT_METERS_PER_PIXEL;
        float metersPerPixelY = spanNorth > 0f ? spanNorth / height : DEFAULT_METERS_PER_PIXEL;
        metersPerPixel = clampMetersPerPixel(Math.max(metersPerPixelX, metersPerPixelY));
        invalidate();
    }

    /**
     * Like fitToData but for a caller-given box with a 40% margin. Each span is at least
     * minSpanMeters, so a single point does not zoom to the limit. abs accepts swapped bounds.
     * Example: a point with minSpanMeters 5 gives 7 m across 700 px, which is 0.01 m/px. Before
     * layout only the centre changes.
     */
    public void fitToWorldBounds(float minEast, float maxEast,
                                 float minNorth, float maxNorth,
                                 float minSpanMeters) {
        viewportCenterEast = (minEast + maxEast) * 0.5f;
        viewportCenterNorth = (minNorth + maxNorth) * 0.5f;

        int width = getWidth();
        int height = getHeight();
        float spanEast = Math.max(Math.abs(maxEast - minEast), minSpanMeters) * 1.4f;
        float spanNorth = Math.max(Math.abs(maxNorth - minNorth), minSpanMeters) * 1.4f;

        if (width > 0 && height > 0) {
            float metersPerPixelX = spanEast / Math.max(1, width);
            float metersPerPixelY = spanNorth / Math.max(1, height);
            metersPerPixel = clampMetersPerPixel(Math.max(metersPerPixelX, metersPerPixelY));
        }
        invalidate();
    }

    /**
     * Moves only the centre; the scale stays as it is.
     */
    public void focusOnWorldPoint(float east, float north) {
        viewportCenterEast = east;
        viewportCenterNorth = north;
        invalidate();
    }

    public float getViewportCenterEast() {
        return viewportCenterEast;
    }

    public float getViewportCenterNorth() {
        return viewportCenterNorth;
    }

    public float getMetersPerPixel() {
        return metersPerPixel;
    }

    /**
     * Centres on the newest point and keeps the scale. With no points it returns to the origin.
     */
    public void recenterToLatestPoint() {
        PointsSnapshot snapshot = snapshotPoints();
        float[] points = snapshot.points;
        if (points.length < 2) {
            viewportCenterEast = 0f;
            viewportCenterNorth = 0f;
            invalidate();
            return;
        }
        viewportCenterEast = points[points.length - 2];
        viewportCenterNorth = points[points.length - 1];
        invalidate();
    }

    /**
     * Small gesture state machine: one finger pans, and a second finger switches to pinch-zoom.
     * While a gesture is active the parent is asked not to intercept, so an enclosing scroll
     * container does not take over the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int pointerCount = event.getPointerCount();

        // When the second finger lands, panning stops, the finger distance is stored, and the
        // midpoint becomes the fixed zoom focus.
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2) {
            isPanning = false;
            isPinching = true;
            lastPinchSpan = pinchSpan(event);
            lastTouchX = (event.getX(0) + event.getX(1)) * 0.5f;
            lastTouchY = (event.getY(0) + event.getY(1)) * 0.5f;
            requestParentDisallowIntercept(true);
            return true;
        }

        // Lifting any finger ends the pinch. If two pointers were down, the one that stays becomes
        // the pan reference so the next move does not jump. Index 1 is used when index 0 lifted
        // and index 0 otherwise, which covers the two-pointer case.
        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            isPinching = false;
            if (pointerCount >= 2) {
                int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remainingIndex);
                lastTouchY = event.getY(remainingIndex);
                isPanning = true;
            }
            return true;
        }

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isPanning = true;
                isPinching = false;
                requestParentDisallowIntercept(true);
                return true;
            // Scale changes by old span over new span, so spreading the fingers from 100 to 200 px
            // halves metersPerPixel (zoom in). The world point under the focus is computed before
            // the change and the centre is solved afterwards so that point stays under the same
            // pixel. lastTouchX/Y are not updated while pinching, so the focus stays at the
            // starting midpoint. A zero span skips the scale change.
            case MotionEvent.ACTION_MOVE:
                if (isPinching && pointerCount >= 2) {
                    float pinchSpan = pinchSpan(event);
                    if (lastPinchSpan > 0f && pinchSpan > 0f) {
                        int width = getWidth();
                        int height = getHeight();
                        float focusWorldEastBefore = viewportCenterEast +
                                (lastTouchX - width * 0.5f) * metersPerPixel;
                        float focusWorldNorthBefore = viewportCenterNorth -
                                (lastTouchY - height * 0.5f) * metersPerPixel;
                        metersPerPixel = clampMetersPerPixel(metersPerPixel * (lastPinchSpan / pinchSpan));
                        viewportCenterEast = focusWorldEastBefore -
                                (lastTouchX - width * 0.5f) * metersPerPixel;
                        viewportCenterNorth = focusWorldNorthBefore +
                                (lastTouchY - height * 0.5f) * metersPerPixel;
                        lastPinchSpan = pinchSpan;
                    }
                    invalidate();
                    return true;
                }
                // A drag moves the centre opposite to the finger, so the content follows it.
                // Dragging 50 px right at 0.02 m/px moves the centre 1 m west. Dragging down moves
                // the centre north, because screen y is inverted.
                if (!isPanning) return false;
                float x = event.getX();
                float y = event.getY();
                viewportCenterEast -= (x - lastTouchX) * metersPerPixel;
                viewportCenterNorth += (y - lastTouchY) * metersPerPixel;
                lastTouchX = x;
                lastTouchY = y;
                invalidate();
                return true;
            // Ends both gestures and lets the parent intercept touches again.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isPanning = false;
                isPinching = false;
                requestParentDisallowIntercept(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1, so callers need at least two pointers down.
     */
    private float pinchSpan(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void requestParentDisallowIntercept(boolean disallowIntercept) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private boolean isWithinWorldBounds(float east, float north,
                                        float minEast, float maxEast,
                                        float minNorth, float maxNorth) {
        return east >= minEast
                && east <= maxEast
                && north >= minNorth
                && north <= maxNorth;
    }

    /**
     * Status 4 maps to fixed and 5 to float. Every other value, including negatives, is treated as
     * single.
     */
    private int normalizeQuality(int solutionStat) {
        if (solutionStat == 4) return QUALITY_FIXED;
        if (solutionStat == 5) return QUALITY_FLOAT;
        return QUALITY_SINGLE;
    }
}
