/*
 * Measures glyphs with one Paint and caches a width for each character, along with the line height
 * and baseline taken from the font metrics.
 */
package ticker.drawing;

import android.graphics.Paint;

import com.robinhood.ticker.TickerView;

import java.util.HashMap;
import java.util.Map;

// ------------------------------
//  class: CharacterMeasurer
// ------------------------------

public class CharacterMeasurer {

    public final Map<Character, Float> widthCache;
    public final Paint paint;
    public float textHeight;
    public float baseline;
    public TickerView.ScrollingDirection preferredDirection;

    public CharacterMeasurer(Paint paint) {
        super();
        widthCache = new HashMap<>(256);
        preferredDirection = TickerView.ScrollingDirection.ANY;
        this.paint = paint;
        updateMetrics();
    }

    /**
     * Cached widths are discarded only here, so this has to run after the paint's size or typeface
     * changes. top is negative, so baseline = -top is the distance from the line's top down to its
     * baseline.
     */
    public void updateMetrics() {
        widthCache.clear();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        textHeight = fontMetrics.bottom - fontMetrics.top;
        baseline = -fontMetrics.top;
    }

    public float measureChar(char c) {
        // The empty character has no width, so a column that scrolls to blank shrinks to zero.
        if (c == '\0') {
            return 0f;
        }
        Float width = widthCache.get(c);
        if (width != null) {
            return width;
        }
        width = paint.measureText(Character.toString(c));
        widthCache.put(c, width);
        return width;
    }

}
