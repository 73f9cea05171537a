/*
 * On every animation frame, passes the animator's fraction, from 0 to 1, to the ticker's columns
 * so they recompute draw index, offset and width, then calls TickerView.checkForRelayout and
 * redraws the view.
 */
package ticker.drawing;

import android.animation.ValueAnimator;

import com.robinhood.ticker.TickerView;

// ------------------------------
//  class: TickerAnimationUpdateListener
// ------------------------------

public class TickerAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final TickerView ticker;

    public TickerAnimationUpdateListener(TickerView ticker) {
        super();
        this.ticker = ticker;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        TickerColumns tickerColumns = TickerView.getColumns(ticker);
        tickerColumns.updateProgress(animation.getAnimatedFraction());
        TickerView.checkForRelayout(ticker);
        ticker.invalidate();
    }

}
