/*
 * Draws a ring of 16 short arcs that light up one after another and then restart, driven by an
 * endlessly repeating linear ValueAnimator whose listener stores the fraction in progress and
 * invalidates. Attach, detach and visibility callbacks all route through updateAnimationState, so
 * the animation runs only while the view and its window are visible and the view is attached.
 * Stopping also resets progress so the ring redraws fully dimmed.
 */
package com.dravenix.rtk.bridge.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Lightweight segmented loading indicator.
 *
 * The indicator always keeps 16 dimmed segments on the track.
 * Instead of rotating, it lights up sector by sector while the animation runs.
 */
public class SegmentedLoadingView extends View {

    private static final int SEGMENT_COUNT = 16;
    /**
     * Each arc covers 12° of its 22.5° slot (360 / 16), leaving the rest as a gap.
     */
    private static final float SWEEP_PER_SEGMENT = 12f;
    private static final float GAP_DEGREES = 10.5f;
    private static final float START_ANGLE = -90f;
    private static final long ANIMATION_DURATION_MS = 1400L;

    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator animator;

    private float progress = 0f;

    public SegmentedLoadingView(Context context) {
        this(context, null);
    }

    public SegmentedLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = context.getResources().getDisplayMetrics().density;
        segmentPaint.setStyle(Paint.Style.STROKE);
        segmentPaint.setStrokeCap(Paint.Cap.ROUND);
        segmentPaint.setStrokeWidth(4f * density);
        segmentPaint.setColor(0xFF2C7BE5);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so its listener no longer invalidates the view after it leaves the
        // window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float strokeWidth = segmentPaint.getStrokeWidth();
        // Insetting by the full stroke width keeps the stroke, which extends half its width
        // outside the oval, and its round caps inside the view.
        arcBounds.set(
                strokeWidth,
                strokeWidth,
                getWidth() - strokeWidth,
                getHeight() - strokeWidth
        );

        // One extra step so the fully lit ring stays visible briefly before restarting.
        float scaledProgress = progress * (SEGMENT_COUNT + 1);
        // Example: progress 0.5 scales to 8.5, so eight segments are full and segment 8 is halfway
        // lit, with alpha 42 + 107 = 149. From progress 16/17 on, the cap at 16 leaves every
        // segment lit for the last 1/17 of 1400 ms, about 82 ms.
        int fullSegments = Math.min(SEGMENT_COUNT, (int) scaledProgress);
        float partialSegment = scaledProgress - fullSegments;
        float clampedPartial = Math.max(0f, Math.min(1f, partialSegment));

        for (int i = 0; i < SEGMENT_COUNT; i++) {
            int alpha;
            if (i < fullSegments) {
                // Fully lit sectors belong to the already-completed portion.
                alpha = 255;
            } else if (i == fullSegments && fullSegments < SEGMENT_COUNT) {
                // Fade in the current sector as the loading animation advances.
                alpha = 42 + Math.round(213f * clampedPartial);
            } else {
                // The ring still shows every sector, just keeps the future ones subdued.
                alpha = 42;
            }

            segmentPaint.setAlpha(alpha);
            float startAngle = START_ANGLE + (360f / SEGMENT_COUNT) * i;
            canvas.drawArc(arcBounds, startAngle, SWEEP_PER_SEGMENT, false, segmentPaint);
        }
    }

    /**
     * Starts only when the view, its window and the attachment all allow it; any other state stops
     * and resets.
     */
    private void updateAnimationState() {
        if (getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE && isAttachedToWindow()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Starts only an animator that is not already started, so repeated visibility callbacks leave
     * a running cycle alone; a paused one is resumed.
     */
    private void startAnimation() {
        if (!animator.isStarted()) {
            animator.start();
        } else if (animator.isPaused()) {
            animator.resume();
        }
    }

    /**
     * Resetting progress and invalidating shows the fully dimmed ring while stopped instead of
     * freezing at the last lit segment.
     */
    private void stopAnimation() {
        if (animator.isRunning() || animator.isStarted()) {
            animator.cancel();
        }
        progress = 0f;
        invalidate();
    }
}
