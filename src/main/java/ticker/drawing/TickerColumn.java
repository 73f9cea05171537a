/*
 * One character slot of the ticker. setCharacter picks the run of characters to scroll through
 * from the old char to the new one, TickerColumns.updateProgress turns animation progress into
 * drawIndex and offset, and drawCharAt paints single characters from that run. Width moves from
 * startWidth to targetWidth over the animation, and refreshTargetWidth snaps it when the measurer
 * reports a new width while the column is at rest.
 */
package ticker.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.robinhood.ticker.TickerView;

// ------------------------------
//  class: TickerColumn
// ------------------------------

public class TickerColumn {

    public final CharacterList[] characterLists;
    public final CharacterMeasurer measurer;

    /**
     * Starts as '\0', so the first character scrolls in from blank; it stays on the old char until
     * progress reaches 1.
     */
    public char previousChar = '\0';
    public char currentChar = '\0';
    public char[] currentChars;
    public int startIndex;
    public int endIndex;
    public int direction;
    public int drawIndex;
    public float offset;
    public float charHeight;
    public float currentWidth;
    public float targetWidth;
    public float startWidth;
    public float maxWidth;
    public float scrollOffset;
    public float previousScrollOffset;

    public TickerColumn(final CharacterList[] characterLists, final CharacterMeasurer measurer) {
        super();
        this.characterLists = characterLists;
        this.measurer = measurer;
    }

    public void setCharacter(char c) {
        currentChar = c;
        startWidth = currentWidth;
        targetWidth = measurer.measureChar(c);
        maxWidth = Math.max(startWidth, targetWidth);
        currentChars = null;

        // Each list that holds both chars overwrites the previous pick, so the last matching list
        // wins.
        for (int i = 0; i < characterLists.length; ++i) {
            CharacterList characterList = characterLists[i];
            TickerView.ScrollingDirection preferredDirection = measurer.preferredDirection;
            int start = characterList.getCharIndex(previousChar);
            int end = characterList.getCharIndex(currentChar);
            CharacterList.IndexRange indexRange;
            if (start >= 0 && end >= 0) {
                // ordinal 0 takes the shorter way around the list, the others scroll one fixed way
                int ordinal = preferredDirection.ordinal();
                if (ordinal == 0) {
                    if (previousChar != '\0' && currentChar != '\0') {
                        if (end < start) {
                            // With list "0123456789", '9' is at 10 and '0' at 1: wrapping takes 10
                            // - 10 + 1 = 1 step against 9 steps back, so end becomes 11, which is
                            // '0' in the second copy.
                            if (characterList.charCount - start + end < start - end) {
                                end += characterList.charCount;
                            }
                        } else if (start < end) {
                            if (characterList.charCount - end + start < end - start) {
                                start += characterList.charCount;
                            }
                        }
                    }
                } else if (ordinal == 1) {
                    // start moves into the second copy, which puts it above end, so the index only
                    // counts down.
                    if (start < end) {
                        start += characterList.charCount;
                    }
                } else if (ordinal == 2) {
                    // end sits one past the array, where drawCharAt draws nothing, so the column
                    // scrolls off through the rest of the doubled list.
                    if (currentChar == '\0') {
                        end = characterList.doubledChars.length;
                    } else if (end < start) {
                        end += characterList.charCount;
                    }
                }
                indexRange = characterList.new IndexRange(start, end);
            } else {
                indexRange = null;
            }
            if (indexRange != null) {
                currentChars = characterLists[i].doubledChars;
                startIndex = indexRange.start;
                endIndex = indexRange.end;
            }
        }

        // No list holds both chars, so the run is just the old and new chars: one step, or none if
        // they are the same.
        if (currentChars == null) {
            if (previousChar == currentChar) {
                currentChars = new char[] { previousChar };
                startIndex = 0;
                endIndex = 0;
            } else {
                currentChars = new char[] { previousChar, currentChar };
                startIndex = 0;
                endIndex = 1;
            }
        }

        // Equal indices count as direction 1.
        direction = endIndex >= startIndex ? 1 : -1;
        previousScrollOffset = scrollOffset;
        scrollOffset = 0f;
    }

    public final void refreshTargetWidth() {
        float newWidth = measurer.measureChar(currentChar);
        // Only a column at rest is snapped; during an animation the widths keep their interpolated
        // values.
        if (currentWidth == targetWidth && targetWidth != newWidth) {
            targetWidth = newWidth;
            currentWidth = newWidth;
            maxWidth = newWidth;
        }
    }

    public final boolean drawCharAt(Canvas canvas, Paint textPaint, char[] characters, int index, float translationValue) {
        // An index out of range, such as the one-past-end value set for blanking, draws nothing
        // and returns false.
        if (index >= 0 && index < characters.length) {
            canvas.drawText(characters, index, 1, 0, translationValue, textPaint);
            return true;
        }
        return false;
    }

}
