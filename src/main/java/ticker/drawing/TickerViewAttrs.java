/*
 * Index constants into the TickerView attribute-id array, giving each text, shadow, gravity and
 * ticker setting its position there. The array holds 14 ids and the constants cover positions 0 to
 * 13 once each, so reordering the array means renumbering the constants.
 */
package ticker.drawing;

// ------------------------------
//  class: TickerViewAttrs
// ------------------------------

public final class TickerViewAttrs {

    public static final int TickerView_android_gravity = 4;

    public static final int TickerView_android_shadowColor = 6;

    public static final int TickerView_android_shadowDx = 7;

    public static final int TickerView_android_shadowDy = 8;

    public static final int TickerView_android_shadowRadius = 9;

    public static final int TickerView_android_text = 5;

    public static final int TickerView_android_textAppearance = 0;

    public static final int TickerView_android_textColor = 3;

    public static final int TickerView_android_textSize = 1;

    public static final int TickerView_android_textStyle = 2;

    public static final int TickerView_ticker_animateMeasurementChange = 10;

    public static final int TickerView_ticker_animationDuration = 11;

    public static final int TickerView_ticker_defaultCharacterList = 12;

    public static final int TickerView_ticker_defaultPreferredScrollingDirection = 13;

    /**
     * The android_ attributes take positions 0 to 9, and the ticker_ ones take positions 10 to 13.
     */
    public static final int[] TickerView = new int[] { 16842804, 16842901, 16842903, 16842904, 16842927, 16843087, 16843105, 16843106, 16843107, 16843108, 2130969451, 2130969452, 2130969453, 2130969454 };


}
