/*
 * Draws a ring, a progress arc starting at the top, and a marker dot on the ring. The setters
 * store a value and call invalidate; onDraw computes the geometry from the current size on each
 * pass. The arc sweeps clockwise by the absolute progress, capped at a full turn. The marker's
 * position is not capped: any whole turn lands it back at the same point.
 */
package com.hf.rain.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with a progress arc starting at the top and a small marker dot. A progress of 1 (or -1)
 * is a full circle; the sign is ignored.
 */
public class CircularProgressBar extends View {

    private static final int PROGRESS_COLOR = 0xFF03CCEF;
    private static final int MARKER_COLOR = 0xFF0277BD;

    private float mProgress = 0;
    private float mMarkerProgress = 0;

    /**
     * Paints and bounds are made once and reused by every onDraw pass.
     */
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private final float mStrokeWidth;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 8 dp in pixels: at density 2 it is 16 px.
        mStrokeWidth = 8 * context.getResources().getDisplayMetrics().density;

        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);
        mBackgroundPaint.setColor(0xFFFFFFFF);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setColor(PROGRESS_COLOR);

        mMarkerPaint.setStyle(Paint.Style.FILL);
        mMarkerPaint.setColor(MARKER_COLOR);
    }

    /**
     * Returns the value as set, sign included, though drawing uses its absolute value.
     */
    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setMarkerProgress(float progress) {
        mMarkerProgress = progress;
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The marker dot's radius is one stroke width, so that much is kept free around the ring.
        float radius = Math.min(cx, cy) - mStrokeWidth;
        // Square bounds centred in the view, used to draw the arc on the same circle as the ring.
        mCircleBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);

        // A progress of 0.25 sweeps 90 degrees; -1.5 is capped to 360.
        float sweep = 360 * Math.min(Math.abs(mProgress), 1f);
        // Starts at -90 degrees, the top, and sweeps clockwise.
        canvas.drawArc(mCircleBounds, -90, sweep, false, mProgressPaint);

        // The angle is measured from the top: 0 puts the dot at the top, 0.25 at the right, and
        // 1.25 again at the right.
        double angle = Math.toRadians(360 * Math.abs(mMarkerProgress) - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
                cy + (float) (radius * Math.sin(angle)), mStrokeWidth, mMarkerPaint);
    }
}
