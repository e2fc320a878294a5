/*
 * Draws a colored square in place of the span's text. The square's side is 0.6 of the text size
 * and the span advances by 0.8 of it, so the difference leaves a gap after the swatch.
 */
package com.dravenix.rtk.bridge.project;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/** Replacement span that draws a filled square swatch sized from the paint's text size. */
public final class GnssQualitySwatchSpan extends ReplacementSpan {
    /**
     * Object replacement character, to be inserted as the text that carries this span.
     */
    public static final char PLACEHOLDER = '\uFFFC';
    private final int color;

    public GnssQualitySwatchSpan(int color) {
        this.color = color;
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                                 Paint.FontMetricsInt metrics) {
        return Math.round(paint.getTextSize() * 0.8f);
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                               float x, int top, int baseline, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        float side = paint.getTextSize() * 0.6f;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this centres the square on the glyphs; for example, baseline 100,
        // ascent -40 and descent 10 give a centre of 85.
        float center = baseline + (metrics.ascent + metrics.descent) / 2f;
        float topEdge = center - side / 2f;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, topEdge, x + side, topEdge + side, paint);
        // The color and style are restored because the same Paint goes on to draw the rest of the
        // text.
        paint.setStyle(oldStyle);
        paint.setColor(oldColor);
    }
}
