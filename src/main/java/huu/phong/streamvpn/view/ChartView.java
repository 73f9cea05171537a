/*
 * Plots a rolling window of download and upload samples as two line charts in an ordinary View,
 * with speed labels along the right edge. addBytes updates the two fixed-length lists and asks for
 * a redraw with postInvalidate, so it can be called from any thread. onDraw then paints the
 * labels, upload and download in that order. The sizes come from onSizeChanged, and maxValue maps
 * a sample value to a height. setFilled and setBit also post a redraw.
 */
package huu.phong.streamvpn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.model.Properties;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartView extends View {

    public Paint mPaint;
    public Paint mainPaint;

    public Canvas mCanvas;
    public Bitmap mBitmap;
    public Path mPath;

    public List<Long> mDownload;
    public List<Long> mUpload;
    public long maxValue;

    /**
     * Raised while addBytes changes the lists, so that onDraw can skip a frame taken during the
     * change.
     */
    public boolean adding;
    public float marginRight;

    public float[] points;

    public int width, height;
    public boolean mFilled;
    public boolean mBit;

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.chart_line_width));
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mDownload = Collections.synchronizedList(new ArrayList<Long>());
        mUpload = Collections.synchronizedList(new ArrayList<Long>());

        // Both lists start with MAX_VISIBLE_VALUE zeros, so the chart has a full window before the
        // first sample arrives.
        for (int i = 0; i < Properties.MAX_VISIBLE_VALUE; i++) {
            mDownload.add(0L);
            mUpload.add(0L);
        }

        points = new float[100];
        maxValue = Properties.MAX_DOWNLOAD_VALUE;
        mPath = new Path();
        mPath.setFillType(Path.FillType.EVEN_ODD);

        mFilled = true;

        mPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.chart_label_text_size));
        marginRight = getContext().getResources().getDimensionPixelSize(R.dimen.chart_label_margin_right);
    }

    public void setMaximumValue(long value) {
        maxValue = value;
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setFilled(boolean filled) {
        mFilled = filled;
        postInvalidate();
    }

    /**
     * Builds the line segments into points, four floats each, and when filled also traces a closed
     * path from the bottom-left corner, through every sample, to the bottom-right corner.
     */
    private void draw(Canvas canvas, List<Long> data, int color) {
        mPaint.setColor(color);
        if (mFilled) {
            mPath.reset();
            mPath.moveTo(0, height);
        }

        for (int i = 0; i < data.size() - 1; ++i) {
            // The horizontal step is always width/24, so a 480-pixel view spaces the samples 20
            // pixels apart.
            float x1 = (float) width * i / 24f;
            // The long product is divided before the float conversion. With height 400 and
            // maxValue 2000, a sample of 1000 maps to y 200. A larger sample than maxValue goes
            // above the top edge.
            float y1 = height - data.get(i) * height / maxValue;
            points[i * 4] = x1;
            points[i * 4 + 1] = y1;

            float x2 = (float) width * (i + 1) / 24f;
            float y2 = height - data.get(i + 1) * height / maxValue;
            points[i * 4 + 2] = x2;
            points[i * 4 + 3] = y2;

            if (mFilled) {
                if (i == 0) {
                    mPath.lineTo(x1, y1);
                }
                mPath.lineTo(x2, y2);
            }
        }

        mPaint.setAlpha(255);
        // The line is drawn at full alpha before the fill, which is drawn at alpha 90.
        canvas.drawLines(points, mPaint);

        if (mFilled) {
            mPath.lineTo(width, height);
            mPath.lineTo(0, height);
            mPaint.setAlpha(90);
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * The new sample is added before the oldest is removed, so each list holds one extra entry for
     * a moment. The trims keep both lists at MAX_VISIBLE_VALUE entries.
     */
    public void addBytes(long download, long upload) {
        adding = true;

        mDownload.add(download);
        mUpload.add(upload);

        if (mDownload.size() > Properties.MAX_VISIBLE_VALUE) {
            mDownload.remove(0);
        }

        if (mUpload.size() > Properties.MAX_VISIBLE_VALUE) {
            mUpload.remove(0);
        }

        adding = false;
        // Posts the redraw after the flag is lowered, so the frame it triggers is not skipped.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // A skipped draw leaves the view blank for that frame. The invalidate posted at the end of
        // addBytes brings the next full frame.
        if (adding) {
            return;
        }

        drawLabel(canvas);

        // Drawing upload first keeps the download series on top.
        draw(canvas, mUpload, Color.YELLOW);
        draw(canvas, mDownload, Color.WHITE);
    }

    private void drawLabel(Canvas canvas) {

        mPaint.setAlpha(255);
        mPaint.setColor(Color.WHITE);

        // Each label marks a sixth of maxValue. For maxValue 6000 and height 300, label 2 is 2000
        // and is drawn at y = 200 plus half the text height, so the text is centred on that level.
        long part = maxValue / 6;
        float textHeight = mPaint.descent() - mPaint.ascent();
        for (int i = 1; i <= Properties.NUMBER_OF_CHART_LABEL; i++) {
            long value = part * i;
            String text = StreamVPNUtils.formatNetworkSpeed(value, mBit);
            float textMargin = textHeight / 2f;
            float y = height - height * value / maxValue + textMargin;
            float textWidth = mPaint.measureText(text);
            canvas.drawText(text, width - textWidth - marginRight, y, mPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    /**
     * The label text format depends on this flag, so the view is redrawn at once.
     */
    public void setBit(boolean bit) {
        mBit = bit;
        postInvalidate();
    }
}
