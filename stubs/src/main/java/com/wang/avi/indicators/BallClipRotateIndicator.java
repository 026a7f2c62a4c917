// Stand-in for the AVLoadingIndicatorView library's BallClipRotateIndicator: an arc of 270
// degrees in the indicator's colour that turns once every 750 ms.
package com.wang.avi.indicators;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;

import com.wang.avi.Indicator;

public class BallClipRotateIndicator extends Indicator {

    private float degrees;

    @Override
    public void draw(Canvas canvas, Paint paint) {
        Rect bounds = getBounds();
        float strokeWidth = 3;
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - strokeWidth;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.save();
        canvas.rotate(degrees, cx, cy);
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -45, 270, false, paint);
        canvas.restore();
    }

    @Override
    public ValueAnimator onCreateAnimator() {
        // The library's indicator also shrinks and grows the arc (scale 1 down to 0.5 and back)
        // while it turns; this stub only turns it.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(750);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        return animator;
    }
}
