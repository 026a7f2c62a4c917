// Stand-in for the AVLoadingIndicatorView library's view: it draws its Indicator in its padded
// bounds and runs the indicator's animation only while the view is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private Indicator mIndicator;
    private int mIndicatorColor = Color.WHITE;

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    /**
     * Unlike the library's view, which reads indicatorName and indicatorColor from the XML
     * attributes and falls back to a default indicator, this stub ignores the attributes and draws
     * nothing until setIndicator is called.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(Indicator indicator) {
        if (mIndicator != null) {
            mIndicator.setCallback(null);
            mIndicator.stop();
        }
        // A null indicator throws here, unlike the library's view, which accepts null and just
        // clears it.
        mIndicator = indicator;
        mIndicator.setColor(mIndicatorColor);
        mIndicator.setCallback(this);
        updateBounds();
        updateAnimation();
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        if (mIndicator != null) {
            mIndicator.setColor(color);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mIndicator || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIndicator != null) {
            mIndicator.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mIndicator != null) {
            mIndicator.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateBounds() {
        if (mIndicator != null) {
            mIndicator.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
    }

    private void updateAnimation() {
        if (mIndicator == null) {
            return;
        }
        if (isShown()) {
            mIndicator.start();
        } else {
            mIndicator.stop();
        }
    }
}
