// Stand-in for Google Mobile Ads' rewarded ad load callback.
package c.c.b.a.a.j;

import c.c.b.a.a.l;

public interface d {
  void onRewardedAdLoaded();

  void onRewardedAdFailedToLoad(l error);
}
