// Stand-in for the AVLoadingIndicatorView library's indicator: a drawable that draws one frame
// with its paint and turns through a repeating animator while started.
package com.wang.avi;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public abstract class Indicator extends Drawable implements Animatable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;

    public abstract void draw(Canvas canvas, Paint paint);

    /**
     * The library's indicator builds a list of animators; this stub takes a single one.
     */
    public abstract ValueAnimator onCreateAnimator();

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, mPaint);
    }

    @Override
    public void start() {
        if (mAnimator == null) {
            mAnimator = onCreateAnimator();
        }
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    @Override
    public void stop() {
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    @Override
    public boolean isRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
