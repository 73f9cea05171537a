// Stand-in for Google Mobile Ads' interstitial ad listener.
package com.google.android.gms.ads;

public interface AdListener {
  void onAdOpened();

  void onAdFailedToLoad(int errorCode);

  void onAdClosed();
}
