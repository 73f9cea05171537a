/*
 * Draws a round progress indicator in four layers. The first is an optional glowing white disc.
 * The others are a filled inner circle, a full track ring, and a progress arc whose sweep is
 * mPercent of 360 degrees. Colours, percent, start angle and stroke width come from styled
 * attributes. onSizeChanged computes the two rectangles that every draw uses. One endless animator
 * pulses the glow radius, and another can rotate the start angle to show indeterminate progress.
 * Both are cancelled on detach and restarted on attach.
 */
package huu.phong.streamvpn.view;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.tools.StreamVPNUtils;

public class CircleProgressView extends View {

    public static final int ANIMATION_TIME = 1000;

    public int backgroundColor;
    public int innerColor;
    public int progressColor;

    public float mStartAngle;
    public float mPercent;
    public float mStrokeWidth;

    public boolean mShadow;
    public float mRadius;
    /**
     * Space kept around the circle on every side so the glow is not clipped by the view bounds.
     */
    public float shadowRadius = StreamVPNUtils.convertDpToPixel(30f);
    public RectF mOval;
    public RectF mCircle;

    public ValueAnimator animator;
    public ValueAnimator radiusAnimator;
    public Paint mPaint;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index into the CircleProgressView styleable. The TypedArray is
        // recycled in finally, so this also happens when a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressView,
                0, 0
        );

        try {
            backgroundColor = a.getColor(0, 0xFFE1E1E1);
            innerColor = a.getColor(4, 0xFFF54747);
            progressColor = a.getColor(1, 0xFFFFE400);
            mPercent = a.getFloat(5, 75f);
            // Canvas angles start at three o'clock and grow clockwise. Adding 270 makes an
            // attribute value of 0 start the arc at twelve o'clock.
            mStartAngle = a.getFloat(6, 0f) + 270;
            mStrokeWidth = a.getDimensionPixelSize(7, StreamVPNUtils.convertDpToPixel(20f));
        } finally {
            a.recycle();
        }

        init();
    }

    private void init() {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Before Android P, a shadow layer on shapes needs a software layer to be drawn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Called from the constructor, so the glow pulses by default.
        setShadow(true);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateOval();
    }

    private void updateOval() {
        int width = getWidth();
        int height = getHeight();
        // The diameter is the smaller of the view's shorter side and the progress_bar_radius
        // dimension. For a 400 by 300 view with a larger dimension, the size is 300 and the centre
        // is at (200, 150), which gives bounds from (50, 0) to (350, 300).
        int size = Math.min(Math.min(width, height), getContext().getResources().getDimensionPixelSize(R.dimen.progress_bar_radius));
        int radius = size / 2;
        int centerX = width / 2;
        int centerY = height / 2;

        int left = centerX - radius;
        int right = centerX + radius;
        int top = centerY - radius;
        int bottom = centerY + radius;

        // The ring is inset by half the stroke width beyond the glow margin, so its stroke lies
        // inside the filled circle.
        float margin = mStrokeWidth / 2f + shadowRadius;
        if (mOval == null) {
            mOval = new RectF();
        }
        mOval.set(left + margin, top + margin, right - margin, bottom - margin);
        if (mCircle == null) {
            mCircle = new RectF();
        }
        mCircle.set(left + shadowRadius, top + shadowRadius, right - shadowRadius, bottom - shadowRadius);
    }

    public void setPercent(float percent) {
        this.mPercent = percent;
        invalidate();
    }

    public void setInnerColor(int color) {
        this.innerColor = color;
        invalidate();
    }

    public void animateIndeterminate() {
        // Does nothing while a rotation animator exists, so repeated calls do not stack animators.
        if (animator != null) return;
        animateIndeterminate(800, new LinearInterpolator());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The white disc carries the animated blur, so its glow spreads around the inner circle
        // that is drawn over it.
        if (mShadow) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShadowLayer(mRadius, 0, 0, Color.WHITE);
            canvas.drawOval(mCircle, mPaint);
        }

        // The shadow is removed before the remaining layers, so only the first disc glows.
        mPaint.clearShadowLayer();
        mPaint.setColor(innerColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawOval(mCircle, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(backgroundColor);
        canvas.drawArc(mOval, 0.0f, 360.0f, false, mPaint);
        mPaint.setColor(progressColor);
        // Sweep is the percent times 3.6 degrees, so 75 gives 270 degrees from the start angle.
        canvas.drawArc(mOval, mStartAngle, mPercent * 3.6f, false, mPaint);
    }

    public void setShadow(boolean shadow) {
        this.mShadow = shadow;
        // Only one glow animator is ever created. It animates from 0 to shadowRadius and back
        // forever, 1000 ms each way.
        if (shadow && radiusAnimator == null) {
            radiusAnimator = ValueAnimator.ofFloat(0, shadowRadius);
            radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mRadius = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            radiusAnimator.setRepeatMode(ValueAnimator.REVERSE);
            radiusAnimator.setRepeatCount(ValueAnimator.INFINITE);
            radiusAnimator.setDuration(ANIMATION_TIME);
            radiusAnimator.setInterpolator(new DecelerateInterpolator());
            radiusAnimator.start();
        }

        // Turning the glow off cancels and drops the animator, so a later true builds a fresh one.
        if (!shadow && radiusAnimator != null) {
            radiusAnimator.cancel();
            radiusAnimator = null;
        }
        invalidate();
    }

    /**
     * The endless animators hold the view and redraw it every frame, so they stop while it is
     * detached and start again once it is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animators are only cancelled on detach, never dropped there, so they can start again
        // here. The isStarted checks keep a running animator from being restarted.
        if (radiusAnimator != null && !radiusAnimator.isStarted()) radiusAnimator.start();
        if (animator != null && !animator.isStarted()) animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // A cancelled animator keeps its field. An animator cleared by stopAnimateIndeterminate or
        // setShadow(false) is null, so the view will not restart it.
        if (radiusAnimator != null) radiusAnimator.cancel();
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * The start angle stays wherever the rotation stopped. It is not reset to its initial value.
     */
    public void stopAnimateIndeterminate() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Sets up a new rotation animator and starts it at once, storing it in the animator field.
     */
    public void animateIndeterminate(int duration, TimeInterpolator interpolator) {
        // The range is fixed when the animator is built. Each RESTART jumps back to the same
        // angle, which continues the full turn smoothly.
        animator = ValueAnimator.ofFloat(mStartAngle, mStartAngle + 360f);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated range already starts from mStartAngle, which holds the 270.
                mStartAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }
}
