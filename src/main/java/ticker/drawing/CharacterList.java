/*
 * Holds one scrolling alphabet for the ticker: a map from each char to its position, and a doubled
 * copy of the chars led by the empty character '\0', which a column scrolls through.
 */
package ticker.drawing;

import java.util.HashMap;
import java.util.Map;

// ------------------------------
//  class: CharacterList
// ------------------------------

public class CharacterList {

    public final Map<Character, Integer> indexMap;
    public final int charCount;
    public final char[] doubledChars;

    public CharacterList(final String chars) {
        super();
        // '\0' is reserved for the empty character
        if (chars.contains(Character.toString('\0'))) {
            throw new IllegalArgumentException("You cannot include TickerUtils.EMPTY_CHAR in the character list.");
        }
        char[] unicodeChars = chars.toCharArray();
        charCount = unicodeChars.length;
        indexMap = new HashMap<>(charCount);
        for (int i = 0; i < charCount; ++i) {
            indexMap.put(unicodeChars[i], i);
        }
        // The layout is '\0', then the chars, then the chars again; for "abc" that gives \0 a b c
        // a b c, length 7, so a range can run past the first copy and wrap.
        doubledChars = new char[2 * charCount + 1];
        doubledChars[0] = '\0';
        for (int i = 0; i < charCount; ++i) {
            doubledChars[i + 1] = unicodeChars[i];
            doubledChars[i + 1 + charCount] = unicodeChars[i];
        }
    }

    /**
     * Returns the index within the first copy: '\0' gives 0, 'b' in "abc" gives 2, and a char not
     * in the list gives -1. A repeated char maps to its last position, because later puts
     * overwrite earlier ones.
     */
    public final int getCharIndex(char c) {
        if (c == '\0') {
            return 0;
        } else if (indexMap.containsKey(c)) {
            return indexMap.get(c) + 1;
        }
        return -1;
    }

    // ------------------------------
    //  class: IndexRange
    // ------------------------------

    class IndexRange {

        /**
         * Indexes into doubledChars, chosen in TickerColumn.setCharacter; end may land in the
         * second copy.
         */
        public final int start;
        public final int end;

        public IndexRange(final int start, final int end) {
            super();
            this.start = start;
            this.end = end;
        }

    }

}
