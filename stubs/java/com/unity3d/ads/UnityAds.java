// Stand-in for Unity Ads' entry: initializing only records it; no Unity ad is ever ready.
package com.unity3d.ads;

import android.app.Activity;

import com.unity3d.services.core.properties.SdkProperties;

public class UnityAds {

  public enum FinishState {
    ERROR, SKIPPED, COMPLETED
  }

  public enum UnityAdsError {
  }

  public static void initialize(Activity activity, String gameId, boolean testMode) {
    SdkProperties.setInitialized(true);
  }
}
