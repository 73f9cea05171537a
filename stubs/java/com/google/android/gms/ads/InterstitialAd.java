// Stand-in for Google Mobile Ads' interstitial ad: like a test ad, it loads at once and, when shown, opens and closes.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private AdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    loaded = true;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /** Loading completes at once, so it is never under way. */
  public boolean isLoading() {
    return false;
  }

  public void show() {
    loaded = false;
    if (listener != null) {
      listener.onAdOpened();
      listener.onAdClosed();
    }
  }
}
