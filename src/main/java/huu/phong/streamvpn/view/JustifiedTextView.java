/*
 * Draws plain grey text justified to the view width. onMeasure splits mText into lines and
 * computes the height, and onDraw lays out those stored lines word by word. setText only stores
 * the string and does not request layout. The new text shows after the next measure pass, and
 * mText must be set before the first one.
 */
package huu.phong.streamvpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.streamvpn.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JustifiedTextView extends View {

    /**
     * Width of one space, added after every word because splitting on spaces drops them.
     */
    public float wordSpacing;
    public float lineSpacing;

    public String mText;
    public TextPaint mPaint;
    public List<String> mLines;

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JustifiedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mLines = new ArrayList<>();

        mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        float textSize = context.getResources().getDimensionPixelSize(R.dimen.hint_text_size);
        lineSpacing = context.getResources().getDimensionPixelSize(R.dimen.hint_line_spacing);

        mPaint.setTextSize(textSize);
        mPaint.setColor(0xFF808080);

        wordSpacing = mPaint.measureText(" ");
    }

    @Override
    public void onDraw(Canvas canvas) {
        // ascent is negative, so this baseline puts the top of the first line at the top padding.
        float y = getPaddingTop() - mPaint.ascent();
        int paddingLeft = getPaddingLeft();
        float maxWidth = getWidth() - paddingLeft - getPaddingRight();
        float lineHeight = mPaint.descent() - mPaint.ascent() + lineSpacing;
        float space;
        Iterator<String> iterator = mLines.iterator();
        while (iterator.hasNext()) {
            float x = paddingLeft;
            String line = iterator.next();
            // Each gap gets the leftover width divided by the number of gaps. For example,
            // maxWidth 300, a line measuring 270 and 4 words give 10 px extra per gap.
            String[] words = line.split(" ");
            // the last line is not justified
            if (iterator.hasNext()) space = (maxWidth - mPaint.measureText(line)) / (words.length - 1);
            else space = 0;
            for (String word : words) {
                canvas.drawText(word, x, y, mPaint);
                // measureText(line) already counted the spaces, so wordSpacing puts each one back
                // on top of the extra gap.
                x += mPaint.measureText(word) + wordSpacing + space;
            }
            y += lineHeight;
        }
    }

    public void setText(String text) {
        this.mText = text;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float lineHeight = mPaint.descent() - mPaint.ascent() + lineSpacing;
        int numberOfLines = 0;
        mLines.clear();
        // Paragraphs split on newline; an empty paragraph skips the loop and adds no line.
        for (String paragraph : mText.split("\n")) {
            int numberOfChars = paragraph.length();
            while (!paragraph.isEmpty()) {
                // A line narrower than one character still takes one, so the paragraph moves on.
                int numberOfCharacters = Math.max(1, mPaint.breakText(paragraph, 0, numberOfChars, true, maxWidth, null));
                String line = paragraph.substring(0, numberOfCharacters);
                // The break is at a word boundary if the rest of the paragraph fits, the line ends
                // in a space, or the next character is a space. The trimmed line is then kept as
                // is.
                if (numberOfChars == numberOfCharacters || line.charAt(numberOfCharacters - 1) == ' ' || paragraph.charAt(numberOfCharacters) == ' ') {
                    mLines.add(line.trim());
                    // Consumes the one space after the line so the next line does not start with
                    // it.
                    if (numberOfChars > numberOfCharacters && paragraph.charAt(numberOfCharacters) == ' ') ++numberOfCharacters;
                } else {
                    // Otherwise cuts back to the last space and counts it as consumed. "hello
                    // world" breaking after 8 chars keeps "hello" and advances 6, leaving "world".
                    // With no space, the word is split where it broke.
                    int lastSpace = line.lastIndexOf(' ');
                    if (lastSpace != -1) {
                        line = line.substring(0, lastSpace);
                        numberOfCharacters -= numberOfCharacters - lastSpace - 1;
                    }
                    mLines.add(line);
                }
                ++numberOfLines;
                numberOfChars -= numberOfCharacters;
                if (numberOfChars == 0) break;
                paragraph = paragraph.substring(numberOfCharacters);
            }
        }
        // Lines × lineHeight, minus the spacing after the last line, plus padding: 3 lines of 40
        // px with 8 px spacing give 112. No lines give the padding alone.
        setMeasuredDimension(getMeasuredWidth(), (int) (Math.max(0, numberOfLines * lineHeight - lineSpacing) + getPaddingTop() + getPaddingBottom()));
    }
}
