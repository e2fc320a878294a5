/*
 * Draws a small schematic diagram for one of six coordinate-geometry operations, picked by an
 * integer index. The constructor sets up three paints that every diagram shares: a thin
 * secondary-colour stroke for the given geometry, a thicker primary-colour stroke for results, and
 * a filled primary-colour paint for result points. onDraw passes the stored index to one drawing
 * method. Each method places its shapes at fixed fractions of the current width and height, so the
 * diagram scales with the view. Shared helpers draw arrows, dashed lines and point markers, and
 * all fixed sizes are scaled by display density.
 */
package com.dravenix.rtk.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CogoOperationDiagramView extends View {

    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the diagram to draw, kept in 0..5 by setOperation; until that is called it is 0,
     * which draws equal division.
     */
    private int operation;

    public CogoOperationDiagramView(Context context) {
        this(context, null);
    }

    public CogoOperationDiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, 1.5 dp at density 2 gives a 3 px stroke for the guide paint.
        float stroke = dp(1.5f);

        guidePaint.setColor(ContextCompat.getColor(context, R.color.settings_text_secondary));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(stroke);
        guidePaint.setStrokeCap(Paint.Cap.ROUND);
        guidePaint.setStrokeJoin(Paint.Join.ROUND);

        resultPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        resultPaint.setStyle(Paint.Style.STROKE);
        resultPaint.setStrokeWidth(dp(2f));
        resultPaint.setStrokeCap(Paint.Cap.ROUND);
        resultPaint.setStrokeJoin(Paint.Join.ROUND);

        pointPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        pointPaint.setStyle(Paint.Style.FILL);
    }

    public void setOperation(int operation) {
        // Out-of-range input is clamped rather than rejected, so -3 becomes 0 and 9 becomes 5;
        // invalidate then schedules a redraw so the new diagram shows.
        this.operation = Math.max(0, Math.min(5, operation));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Case 0 and the default branch share one body, so any value the clamp lets through still
        // draws equal division.
        switch (operation) {
            case 1:
                drawBearingDistance(canvas, w, h);
                break;
            case 2:
                drawCircleIntersection(canvas, w, h);
                break;
            case 3:
                drawParallelOffset(canvas, w, h);
                break;
            case 4:
                drawPerpendicularFoot(canvas, w, h);
                break;
            case 5:
                drawLineExtension(canvas, w, h);
                break;
            case 0:
            default:
                drawEqualDivision(canvas, w, h);
                break;
        }
    }

    private void drawEqualDivision(Canvas canvas, float w, float h) {
        float startX = w * 0.12f;
        float endX = w * 0.88f;
        float y = h * 0.55f;
        canvas.drawLine(startX, y, endX, y, guidePaint);
        drawGuidePoint(canvas, startX, y);
        drawGuidePoint(canvas, endX, y);
        // Three interior points at the quarter marks split the segment into four equal parts; for
        // example, with w = 400 the ends are 48 and 352 and the points fall at 124, 200 and 276.
        for (int i = 1; i <= 3; i++) {
            float x = startX + (endX - startX) * i / 4f;
            drawResultPoint(canvas, x, y);
        }
    }

    private void drawBearingDistance(Canvas canvas, float w, float h) {
        float px = w * 0.23f;
        float py = h * 0.78f;
        drawGuidePoint(canvas, px, py);
        drawDashedLine(canvas, px, py, px, h * 0.14f, guidePaint);
        // The sweep starts at -90 degrees, which points straight up along the dashed reference
        // line, and turns 45 degrees clockwise to mark the bearing angle.
        canvas.drawArc(px - w * 0.13f, h * 0.27f, px + w * 0.25f, py + h * 0.10f,
                -90f, 45f, false, guidePaint);
        drawArrow(canvas, px, py, w * 0.78f, h * 0.23f, resultPaint);
        drawResultPoint(canvas, w * 0.78f, h * 0.23f);
    }

    private void drawCircleIntersection(Canvas canvas, float w, float h) {
        // The smaller of the width-based and height-based limits is used so both circles fit the
        // view whatever its aspect ratio.
        float radius = Math.min(w * 0.25f, h * 0.34f);
        float y = h * 0.53f;
        float leftX = w * 0.39f;
        float rightX = w * 0.61f;
        canvas.drawCircle(leftX, y, radius, guidePaint);
        canvas.drawCircle(rightX, y, radius, guidePaint);
        float dx = (rightX - leftX) / 2f;
        // Half-chord from the Pythagorean theorem. The centres are 0.22w apart, so dx = 0.11w.
        // With w = 400 and h = 200, radius = 68, dx = 44 and dy ≈ 51.8. If the radius is smaller
        // than dx, the clamp gives dy = 0 instead of NaN.
        float dy = (float) Math.sqrt(Math.max(0f, radius * radius - dx * dx));
        float midX = w * 0.5f;
        drawResultPoint(canvas, midX, y - dy);
        drawResultPoint(canvas, midX, y + dy);
        drawGuidePoint(canvas, leftX, y);
        drawGuidePoint(canvas, rightX, y);
    }

    private void drawParallelOffset(Canvas canvas, float w, float h) {
        float startX = w * 0.14f;
        float endX = w * 0.86f;
        float y1 = h * 0.70f;
        float y2 = h * 0.30f;
        canvas.drawLine(startX, y1, endX, y1, guidePaint);
        canvas.drawLine(startX, y2, endX, y2, resultPaint);
        drawGuidePoint(canvas, startX, y1);
        drawGuidePoint(canvas, endX, y1);
        drawResultPoint(canvas, startX, y2);
        drawResultPoint(canvas, endX, y2);
        float x = w * 0.5f;
        // The arrow starts and ends 2 dp inside the two lines, pointing from the original line to
        // the offset one.
        drawArrow(canvas, x, y1 - dp(2f), x, y2 + dp(2f), resultPaint);
    }

    private void drawPerpendicularFoot(Canvas canvas, float w, float h) {
        float startX = w * 0.12f;
        float endX = w * 0.88f;
        float baseY = h * 0.72f;
        float footX = w * 0.55f;
        float pointY = h * 0.18f;
        canvas.drawLine(startX, baseY, endX, baseY, guidePaint);
        drawGuidePoint(canvas, startX, baseY);
        drawGuidePoint(canvas, endX, baseY);
        drawGuidePoint(canvas, footX, pointY);
        canvas.drawLine(footX, pointY, footX, baseY, resultPaint);
        drawResultPoint(canvas, footX, baseY);
        // A 6 dp square corner drawn above and to the right of the foot marks the right angle.
        float r = dp(6f);
        Path path = new Path();
        path.moveTo(footX, baseY - r);
        path.lineTo(footX + r, baseY - r);
        path.lineTo(footX + r, baseY);
        canvas.drawPath(path, guidePaint);
    }

    private void drawLineExtension(Canvas canvas, float w, float h) {
        float y = h * 0.55f;
        float startX = w * 0.12f;
        float lineEndX = w * 0.58f;
        float extendEndX = w * 0.88f;
        canvas.drawLine(startX, y, lineEndX, y, guidePaint);
        drawGuidePoint(canvas, startX, y);
        drawGuidePoint(canvas, lineEndX, y);
        drawArrow(canvas, lineEndX, y, extendEndX, y, resultPaint);
        drawResultPoint(canvas, extendEndX, y);
    }

    private void drawArrow(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        canvas.drawLine(startX, startY, endX, endY, paint);
        // atan2 gives the shaft direction. Each wing is 5 dp long, angled 30 degrees either side,
        // and subtracted from the tip so it points back along the shaft; for a rightward arrow the
        // wings end 2.5 dp above and 2.5 dp below the tip.
        double angle = Math.atan2(endY - startY, endX - startX);
        float arrowLength = dp(5f);
        double angle1 = angle - Math.PI / 6.0;
        double angle2 = angle + Math.PI / 6.0;
        canvas.drawLine(endX, endY,
                endX - (float) Math.cos(angle1) * arrowLength,
                endY - (float) Math.sin(angle1) * arrowLength,
                paint);
        canvas.drawLine(endX, endY,
                endX - (float) Math.cos(angle2) * arrowLength,
                endY - (float) Math.sin(angle2) * arrowLength,
                paint);
    }

    private void drawDashedLine(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        // The line is split into five equal parts and only the even ones (0, 2, 4) are drawn,
        // giving three dashes and two gaps, with dashes touching both ends.
        int segments = 5;
        for (int i = 0; i < segments; i += 2) {
            float t1 = i / (float) segments;
            float t2 = (i + 1) / (float) segments;
            canvas.drawLine(
                    startX + (endX - startX) * t1,
                    startY + (endY - startY) * t1,
                    startX + (endX - startX) * t2,
                    startY + (endY - startY) * t2,
                    paint);
        }
    }

    private void drawGuidePoint(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, dp(2.5f), guidePaint);
    }

    private void drawResultPoint(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, dp(3f), pointPaint);
    }

    private float dp(float value) {
        // Converts density-independent units to pixels using the current display density.
        return value * getResources().getDisplayMetrics().density;
    }
}
