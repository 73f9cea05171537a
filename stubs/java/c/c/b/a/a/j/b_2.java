// Stand-in for Google Mobile Ads' rewarded ad: like a test ad, it loads at once and, when shown, rewards and closes.
package c.c.b.a.a.j;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class b_2 {
  /** The app loads and shows through field a; here that is the ad itself. */
  public final b_2 a = this;
  private boolean loaded;

  public b_2(Context context, String adUnitId) {
  }

  /** Whether the ad is loaded and not yet shown. */
  public boolean a() {
    return loaded;
  }

  public void a(Bundle request, d callback) {
    loaded = true;
    callback.onRewardedAdLoaded();
  }

  public void a(Activity activity, c_2 callback) {
    loaded = false;
    callback.onUserEarnedReward(new a_2());
    callback.onRewardedAdClosed();
  }
}
