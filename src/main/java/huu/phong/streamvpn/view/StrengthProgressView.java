/*
 * Draws a round gauge: a filled inner circle, the percent as centered text, a full background
 * ring, and an arc whose sweep and color follow mPercent. Colors, percent, start angle and stroke
 * width come from the CircleProgressView styleable attributes. onSizeChanged sizes the circles
 * that onDraw uses. setPercent stores a value and redraws.
 */
package huu.phong.streamvpn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.Locale;

public class StrengthProgressView extends View {

    public Paint mPaint;
    public RectF mOval, mCircle;
    public float mStrokeWidth, mPercent, mStartAngle, textSize;
    public int colorStart, colorEnd, backgroundColor, innerColor;
    public final int colorCenter;

    public StrengthProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by their position in the styleable, so these indices must match the
        // order of its declaration. The array is recycled in finally even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressView, 0, 0);
        try {
            backgroundColor = a.getColor(0, 0xFFE1E1E1);
            colorEnd = a.getColor(2, 0xFFFF4800);
            innerColor = a.getColor(4, 0xFFF54747);
            colorStart = a.getColor(3, 0xffffe400);
            colorCenter = a.getColor(1, 0xffffe400);
            mPercent = a.getFloat(5, 75);
            // drawArc measures clockwise from 3 o'clock, so adding 270 makes an attribute of 0
            // start at 12 o'clock.
            mStartAngle = a.getFloat(6, 0) + 270;
            mStrokeWidth = a.getDimensionPixelSize(7, StreamVPNUtils.convertDpToPixel(20.0f));
            textSize = context.getResources().getDimensionPixelSize(R.dimen.strength_view_text_size);
        } finally {
            a.recycle();
        }
        init();
    }

    /**
     * Blends through colorCenter at 50%. At 75 it passes 0.5 with colorCenter and colorStart; at
     * 25 it passes 0.5 with colorEnd and colorCenter.
     */
    private int getColor() {
        return mPercent >= 50 ? StreamVPNUtils.getColorIn((mPercent - 50) / 50, colorCenter, colorStart) : StreamVPNUtils.getColorIn(mPercent / 50, colorEnd, colorCenter);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Stroke with round caps suits the arcs; onDraw switches to FILL for the circle and text,
        // then back.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPaint.setTextSize(textSize);
    }

    private void updateOval() {
        final int width = getWidth();
        final int height = getHeight();
        // The radius is half the smallest of width, height and the progress_bar_radius dimension.
        // A 400×300 view with that dimension at 200 gets radius 100.
        final int radius = Math.min(Math.min(width, height), getContext().getResources().getDimensionPixelSize(R.dimen.progress_bar_radius)) / 2;
        final int cX = width / 2;
        final int cY = height / 2;
        // The arc rectangle is inset by half the stroke so the stroke stays within the circle.
        final float margin = mStrokeWidth / 2;
        if (mOval == null) {
            mOval = new RectF();
        }
        mOval.set(cX - radius + margin, cY - radius + margin, cX + radius - margin, cY + radius - margin);

        if (mCircle == null) {
            mCircle = new RectF();
        }
        mCircle.set(cX - radius, cY - radius, cX + radius, cY + radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //draw inner circle
        mPaint.setColor(innerColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawOval(mCircle, mPaint);

        int color = getColor();
        mPaint.setColor(color);

        // Percent rounded to a whole number with a dot-free US format, e.g. 75 gives "75%". The
        // text is drawn while the paint is still in FILL.
        String chars = String.format(Locale.US, "%.0f%%", mPercent);
        float charsWidth = mPaint.measureText(chars);
        // Height from the baseline up minus the descent; the baseline then goes at (h - ch)/2 +
        // ch, e.g. 170 for h 300 and ch 40.
        float charsHeight = -mPaint.ascent() - mPaint.descent();

        canvas.drawText(chars, (getWidth() - charsWidth) / 2, (getHeight() - charsHeight) / 2 + charsHeight, mPaint);

        //draw no progress arc
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(backgroundColor);
        canvas.drawArc(mOval, 0, 360, false, mPaint);

        //draw progress arc
        mPaint.setColor(color);
        // The sweep is 3.6 degrees per percent, so 75 covers 270 degrees, drawn over the grey
        // ring.
        canvas.drawArc(mOval, mStartAngle, mPercent * 3.6f, false, mPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateOval();
    }

    /**
     * invalidate triggers onDraw, which derives the color, text and sweep from the new value.
     */
    public void setPercent(float percent) {
        mPercent = percent;
        invalidate();
    }

}
