/*
 * Image button with a transparent background that draws a text glyph over its normal content: "+"
 * when collapsed and "-" when expanded. setCollapsed stores the state and redraws only when it
 * changes. onDraw sizes and centres the glyph again on every pass, so the glyph follows the
 * current view size.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;

import com.dravenix.rtk.bridge.R;

/** Main-info section toggle button whose +/- glyph is drawn in B612 Mono. */
public class MainInfoToggleButton extends AppCompatImageButton {
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private boolean collapsed = false;

    public MainInfoToggleButton(Context context) {
        super(context);
        init();
    }

    public MainInfoToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainInfoToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        Typeface fontFace = ResourcesCompat.getFont(getContext(), R.font.b612_mono_regular);
        // Falls back to the platform monospace face if getFont returns null.
        glyphPaint.setTypeface(fontFace != null ? fontFace : Typeface.MONOSPACE);
        glyphPaint.setColor(ThemeColors.textColor(getContext(), glyphPaint.getColor()));
        glyphPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCollapsed(boolean collapsed) {
        if (this.collapsed == collapsed) return;
        this.collapsed = collapsed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String glyph = collapsed ? "+" : "-";
        // The glyph size follows the smaller side: a 48×40 px button gets 32 px text.
        float textSize = Math.min(getWidth(), getHeight()) * 0.8f;
        glyphPaint.setTextSize(textSize);
        glyphPaint.getTextBounds(glyph, 0, glyph.length(), textBounds);

        float x = getWidth() / 2f;
        // The bounds are measured from the baseline, so exactCenterY is negative; subtracting it
        // moves the baseline down until the glyph's own centre sits at the view's centre.
        float y = getHeight() / 2f - textBounds.exactCenterY();
        canvas.drawText(glyph, x, y, glyphPaint);
    }
}
