/*
 * Clips an image view to a rounded rectangle with 5 dp corners, sized to the view. The path is
 * rebuilt in onSizeChanged and applied in onDraw. Nine-patch drawables are shown as the background
 * instead of the image.
 */
package huu.phong.streamvpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import huu.phong.streamvpn.tools.StreamVPNUtils;

public class RoundImageView extends AppCompatImageView {

    public Path mPath;
    public RectF mRectF;

    public RoundImageView(Context context) {
        super(context, null, 0);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Before API 18, hardware-accelerated canvases do not support clipPath, so drawing uses a
        // software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        mPath = new Path();
        mRectF = new RectF();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath.reset();
        // The rectangle spans the whole view, so only the corners are cut.
        mRectF.set(0, 0, getWidth(), getHeight());
        mPath.addRoundRect(mRectF, StreamVPNUtils.convertDpToPixel(5.0f), StreamVPNUtils.convertDpToPixel(5.0f), Path.Direction.CW);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A nine-patch becomes the background, which View.draw paints before onDraw, so it
        // stretches to the view bounds and is not clipped. The image is cleared so that only the
        // background shows.
        if (drawable instanceof NinePatchDrawable) {
            setBackgroundDrawable(drawable);
            super.setImageDrawable(null);
        } else {
            // Clears any nine-patch left as the background by an earlier call.
            setBackgroundDrawable(null);
            super.setImageDrawable(drawable);
        }
    }
}
