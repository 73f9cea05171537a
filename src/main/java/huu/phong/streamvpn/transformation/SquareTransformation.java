/*
 * Copies the top-left outWidth by outHeight region of the source bitmap 1:1 into a new square
 * bitmap that is outWidth on each side, centred vertically. One shared instance comes from
 * getInstance. transform is synchronized because it writes the src and dst fields of that
 * instance. The disk cache key is one constant string.
 */
package huu.phong.streamvpn.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class SquareTransformation extends BitmapTransformation {

    public static final String ID = "huu.phong.streamvpn.transformation.SquareTransformation";
    /**
     * Encoded once with Glide's key charset. It is the only input to the disk cache key, so every
     * output size gets the same key.
     */
    public static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);
    public static SquareTransformation instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SquareTransformation getInstance() {
        if (instance == null) {
            instance = new SquareTransformation();
        }
        return instance;
    }

    public final Paint mPaint;
    public final Rect src = new Rect();
    public final RectF dst = new RectF();

    public SquareTransformation() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public synchronized Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

        // Create Canvas and Bitmap
        Bitmap newBitmap = pool.get(outWidth, outWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // Update rectangles
        if (src.width() != outWidth || src.height() != outHeight) {
            // The rectangles are kept between calls and recomputed only when the output size
            // differs from the previous call. The one shared instance draws one call at a time.
            src.set(0, 0, outWidth, outHeight);
            // The new bitmap is outWidth tall, so this offset centres the copied band. For
            // outWidth 200 and outHeight 100 the offset is 50, and dst becomes (0, 50, 200, 150).
            float topOffset = (newBitmap.getHeight() - outHeight) / 2f;
            dst.set(0, topOffset, outWidth, outHeight + topOffset);
        }

        // Draw
        canvas.drawBitmap(toTransform, src, dst, mPaint);
        return newBitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
