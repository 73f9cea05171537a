package com.robinhood.ticker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;

import ticker.drawing.CharacterMeasurer;
import ticker.drawing.TickerAnimationEndListener;
import ticker.drawing.TickerAnimationUpdateListener;
import ticker.drawing.TickerColumn;
import ticker.drawing.TickerColumns;
import ticker.drawing.TickerViewAttrs;

/**
 * A text view whose characters scroll from the old text to the new one, one TickerColumn per
 * character, aligned from the right.
 */
public class TickerView extends View {

    /**
     * Ordinals as TickerColumn.setCharacter reads them: ANY takes the shorter way, UP runs toward
     * lower list indices and DOWN toward higher ones. onDraw stacks higher indices above, so UP
     * moves the characters upward.
     */
    public enum ScrollingDirection {
        ANY, UP, DOWN
    }

    public final Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final CharacterMeasurer measurer;
    public final TickerColumns columns;
    public final ValueAnimator animator = ValueAnimator.ofFloat(1f);
    public final Rect contentRect = new Rect();
    public String text;
    public int gravity;
    public float measuredContentWidth;

    public TickerView(Context context) {
        this(context, null);
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, TickerViewAttrs.TickerView);
        String initialText;
        int direction;
        try {
            float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                    getResources().getDisplayMetrics());
            textPaint.setTextSize(a.getDimension(TickerViewAttrs.TickerView_android_textSize, defaultSize));
            textPaint.setColor(a.getColor(TickerViewAttrs.TickerView_android_textColor, Color.BLACK));
            gravity = a.getInt(TickerViewAttrs.TickerView_android_gravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            animator.setDuration(a.getInt(TickerViewAttrs.TickerView_ticker_animationDuration, 350));
            direction = a.getInt(TickerViewAttrs.TickerView_ticker_defaultPreferredScrollingDirection, 0);
            initialText = a.getString(TickerViewAttrs.TickerView_android_text);
        } finally {
            a.recycle();
        }
        measurer = new CharacterMeasurer(textPaint);
        measurer.preferredDirection = ScrollingDirection.values()[direction];
        columns = new TickerColumns(measurer);
        // No list until setCharacterLists: every change jumps.
        columns.setCharacterLists();
        animator.addUpdateListener(new TickerAnimationUpdateListener(this));
        animator.addListener(new TickerAnimationEndListener(this));
        if (initialText != null) {
            setText(initialText, false);
        }
    }

    public static TickerColumns getColumns(TickerView view) {
        return view.columns;
    }

    /**
     * Called after every animation step and at its end: asks for a new layout when the width the
     * columns need differs from the one measured.
     */
    public static void checkForRelayout(TickerView view) {
        if (view.getContentWidth() != view.measuredContentWidth) {
            view.requestLayout();
        }
    }

    /**
     * Columns built before keep the lists they were made with, so the text is rebuilt at once.
     */
    public void setCharacterLists(String... characterLists) {
        columns.setCharacterLists(characterLists);
        String current = text;
        text = null;
        columns.columns.clear();
        if (current != null) {
            setText(current, false);
        }
    }

    public void setAnimationDuration(long duration) {
        animator.setDuration(duration);
    }

    public void setAnimationInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setPreferredScrollingDirection(ScrollingDirection direction) {
        measurer.preferredDirection = direction;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        setText(text, true);
    }

    /**
     * A change during a running animation first finishes it, so every column starts from a
     * settled character.
     */
    public void setText(String text, boolean animate) {
        if (text.equals(this.text)) {
            return;
        }
        if (animator.isRunning()) {
            animator.end();
        }
        // Columns that scrolled out to the empty char last time are dropped.
        for (int i = columns.columns.size() - 1; i >= 0; i--) {
            if (columns.columns.get(i).currentChar == '\0') {
                columns.columns.remove(i);
            }
        }
        char[] chars = text.toCharArray();
        while (columns.columns.size() < chars.length) {
            columns.columns.add(0, new TickerColumn(columns.characterLists, measurer));
        }
        // Extra columns on the left scroll out to the empty char.
        int extra = columns.columns.size() - chars.length;
        for (int i = 0; i < columns.columns.size(); i++) {
            columns.columns.get(i).setCharacter(i < extra ? '\0' : chars[i - extra]);
        }
        this.text = text;
        if (animate) {
            animator.start();
        } else {
            columns.updateProgress(1f);
            columns.snapWidths();
            checkForRelayout(this);
            invalidate();
        }
    }

    /**
     * The widest width of the running change: each column keeps room for the wider of its old and
     * new char until the animation ends.
     */
    public float getContentWidth() {
        columns.getTotalWidth();
        float width = 0f;
        for (TickerColumn column : columns.columns) {
            width += column.maxWidth;
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredContentWidth = getContentWidth();
        int width = (int) Math.ceil(measuredContentWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(measurer.textHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = columns.getTotalWidth();
        float lineHeight = measurer.textHeight;
        Rect container = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        Gravity.apply(gravity, (int) Math.ceil(width), (int) Math.ceil(lineHeight), container,
                contentRect);
        canvas.save();
        canvas.translate(contentRect.left, contentRect.top);
        // Only the text line shows; the neighbours scrolling in and out are cut at its edges.
        canvas.clipRect(0f, 0f, width, lineHeight);
        for (TickerColumn column : columns.columns) {
            // Entry i sits (drawIndex - i) lines below entry drawIndex, so higher indices are above.
            float y = measurer.baseline + column.offset;
            column.drawCharAt(canvas, textPaint, column.currentChars, column.drawIndex, y);
            column.drawCharAt(canvas, textPaint, column.currentChars, column.drawIndex + 1, y - lineHeight);
            column.drawCharAt(canvas, textPaint, column.currentChars, column.drawIndex - 1, y + lineHeight);
            canvas.translate(column.currentWidth, 0f);
        }
        canvas.restore();
    }
}
