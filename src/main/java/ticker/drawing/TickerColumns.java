/*
 * Owns the ticker's columns, the shared measurer and the character lists. The animation listeners
 * drive it, calling updateProgress on each frame and snapWidths at the end. getTotalWidth sums the
 * columns' current widths after refreshing each one.
 */
package ticker.drawing;

import lib.support.math.util.Interpolation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// ------------------------------
//  class: TickerColumns
// ------------------------------

public class TickerColumns {

    public final ArrayList<TickerColumn> columns;
    public final CharacterMeasurer measurer;
    public CharacterList[] characterLists;
    public Set<Character> characterSet;

    public TickerColumns(final CharacterMeasurer measurer) {
        super();
        columns = new ArrayList<>();
        this.measurer = measurer;
    }

    /**
     * Each string becomes one CharacterList, in order; a string that contains '\0' makes the
     * CharacterList constructor throw.
     */
    public void setCharacterLists(final String... chars) {
        characterLists = new CharacterList[chars.length];
        for (int i = 0; i < chars.length; ++i) {
            characterLists[i] = new CharacterList(chars[i]);
        }
        // Cache set lookup of all char sets.
        characterSet = new HashSet<>();
        for (int i = 0; i < chars.length; ++i) {
            characterSet.addAll(characterLists[i].indexMap.keySet());
        }
    }

    public void snapWidths() {
        for (int i = 0, length = columns.size(); i < length; i++) {
            TickerColumn tickerColumn = columns.get(i);
            tickerColumn.refreshTargetWidth();
            // The width peak kept during the animation collapses to the settled width.
            tickerColumn.maxWidth = tickerColumn.currentWidth;
        }
    }

    public void updateProgress(float progress) {
        for (int i = 0, length = columns.size(); i < length; i++) {
            TickerColumn tickerColumn = columns.get(i);
            // At the end, the column adopts its new char as previous and clears its offsets so the
            // next setCharacter starts from rest; the offset computed below then comes out as 0.
            if (progress == 1f) {
                tickerColumn.previousChar = tickerColumn.currentChar;
                tickerColumn.scrollOffset = 0f;
                tickerColumn.previousScrollOffset = 0f;
            }
            float lineHeight = tickerColumn.measurer.textHeight;
            // lineHeight cancels, leaving index = |end - start| * progress. With start 1, end 4
            // and progress 0.5, index is 1.5, so drawIndex is 2 and offset is half a line plus
            // half the previous scroll offset.
            float index = Math.abs(tickerColumn.endIndex - tickerColumn.startIndex) * lineHeight * progress / lineHeight;
            int offsetIndex = (int) index;

            tickerColumn.offset = (1f - progress) * tickerColumn.previousScrollOffset + (index - offsetIndex) * lineHeight * tickerColumn.direction;
            tickerColumn.drawIndex = tickerColumn.startIndex + tickerColumn.direction * offsetIndex;
            tickerColumn.charHeight = lineHeight;
            // Width follows Interpolation.interpolate between startWidth and targetWidth at this
            // progress.
            tickerColumn.currentWidth = Interpolation.interpolate(tickerColumn.targetWidth, tickerColumn.startWidth, progress, tickerColumn.startWidth);
        }
    }

    public float getTotalWidth() {
        float totalWidth = 0f;
        for (int i = 0, length = columns.size(); i < length; i++) {
            TickerColumn tickerColumn = columns.get(i);
            tickerColumn.refreshTargetWidth();
            totalWidth += tickerColumn.currentWidth;
        }
        return totalWidth;
    }

}
