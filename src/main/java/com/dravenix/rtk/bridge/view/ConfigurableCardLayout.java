/*
 * FrameLayout that paints itself a rounded-rectangle background and can force its own height.
 * Colour, opacity and corner radius are read from XML attributes at construction and can be
 * changed later through the setters, each of which rebuilds the background at once. Height is
 * settled in onMeasure: in FIXED mode with a positive height, the parent's height spec is replaced
 * by an exact one; otherwise FrameLayout measures as usual.
 */
package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dravenix.rtk.bridge.R;

/**
 * A small FrameLayout wrapper for cards whose visual properties and height
 * behavior need to be configurable from XML.
 */
public class ConfigurableCardLayout extends FrameLayout {
    public enum HeightMode {
        CONTENT,
        FIXED
    }

    /**
     * Defaults used when no attribute or setter overrides them: opaque white, no stroke, content
     * height.
     */
    private int cardBackgroundColor = Color.WHITE;
    private float cardBackgroundOpacity = 1f;
    private int cardStrokeColor = Color.TRANSPARENT;
    private int cardStrokeWidthPx;
    private float cardCornerRadius;
    private HeightMode heightMode = HeightMode.CONTENT;
    private int fixedHeightPx;

    public ConfigurableCardLayout(Context context) {
        this(context, null);
    }

    public ConfigurableCardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfigurableCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default radius is 12dp, for example 24 px at density 2; it is set before the attributes
        // are read so that it serves as their fallback.
        cardCornerRadius = dpToPx(12f);
        readAttributes(context, attrs, defStyleAttr);
        applyCardBackground();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without attributes, as with the one-argument constructor, the field defaults stay in
        // place.
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ConfigurableCardLayout,
                defStyleAttr,
                0
        );
        try {
            cardBackgroundColor = a.getColor(
                    R.styleable.ConfigurableCardLayout_configCardBackgroundColor,
                    cardBackgroundColor
            );
            // Opacity from XML is clamped to 0..1, while the corner radius from XML is taken as
            // given.
            cardBackgroundOpacity = clampOpacity(a.getFloat(
                    R.styleable.ConfigurableCardLayout_configCardBackgroundOpacity,
                    cardBackgroundOpacity
            ));
            cardCornerRadius = a.getDimension(
                    R.styleable.ConfigurableCardLayout_configCardCornerRadius,
                    cardCornerRadius
            );
            int heightModeAttr = a.getInt(
                    R.styleable.ConfigurableCardLayout_configCardHeightMode,
                    0
            );
            // Only the value 1 selects FIXED; 0 or any other value gives CONTENT.
            heightMode = heightModeAttr == 1 ? HeightMode.FIXED : HeightMode.CONTENT;
            fixedHeightPx = a.getDimensionPixelSize(
                    R.styleable.ConfigurableCardLayout_configCardFixedHeight,
                    0
            );
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            a.recycle();
        }
    }

    public void setCardSurface(int color, float opacity) {
        cardBackgroundColor = color;
        cardBackgroundOpacity = clampOpacity(opacity);
        applyCardBackground();
    }

    public void setCardCornerRadius(float cornerRadiusPx) {
        cardCornerRadius = Math.max(0f, cornerRadiusPx);
        applyCardBackground();
    }

    public void setCardStroke(int color, int widthPx) {
        cardStrokeColor = color;
        // The stroke is set only here; a negative width becomes 0, and a width of 0 draws no
        // stroke.
        cardStrokeWidthPx = Math.max(0, widthPx);
        applyCardBackground();
    }

    public void useContentHeight() {
        // Returning early when the mode is unchanged avoids a needless layout pass.
        if (heightMode == HeightMode.CONTENT) return;
        heightMode = HeightMode.CONTENT;
        requestLayout();
    }

    public void useFixedHeight(int heightPx) {
        // A height of 0 still switches to FIXED, but onMeasure then ignores it and the card
        // measures as in CONTENT mode.
        fixedHeightPx = Math.max(0, heightPx);
        heightMode = HeightMode.FIXED;
        requestLayout();
    }

    public HeightMode getHeightMode() {
        return heightMode;
    }

    private void applyCardBackground() {
        // Opacity scales the colour's own alpha rather than replacing it: a colour alpha of 128
        // with opacity 0.5 gives round(64.0) = 64.
        int alpha = Math.round(Color.alpha(cardBackgroundColor) * cardBackgroundOpacity);
        int effectiveColor = Color.argb(
                alpha,
                Color.red(cardBackgroundColor),
                Color.green(cardBackgroundColor),
                Color.blue(cardBackgroundColor)
        );
        // Each call replaces the view's background with a freshly built drawable.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(effectiveColor);
        background.setCornerRadius(cardCornerRadius);
        if (cardStrokeWidthPx > 0) {
            background.setStroke(cardStrokeWidthPx, cardStrokeColor);
        }
        setBackground(background);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightMode == HeightMode.FIXED && fixedHeightPx > 0) {
            // EXACTLY makes FrameLayout use fixedHeightPx whatever height the parent offered; the
            // width spec passes through unchanged.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(fixedHeightPx, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private static float clampOpacity(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
