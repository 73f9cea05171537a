/*
 * When the ticker's animation ends, snaps each column's widths to their final values, calls
 * TickerView.checkForRelayout and asks the view to redraw.
 */
package ticker.drawing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.robinhood.ticker.TickerView;

// ------------------------------
//  class: TickerAnimationEndListener
// ------------------------------

public class TickerAnimationEndListener extends AnimatorListenerAdapter {

    public final TickerView ticker;

    public TickerAnimationEndListener(TickerView ticker) {
        super();
        this.ticker = ticker;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        TickerColumns tickerColumns = TickerView.getColumns(ticker);
        tickerColumns.snapWidths();
        TickerView.checkForRelayout(ticker);
        ticker.invalidate();
    }

}
