// Stand-in for Unity Ads' placements: no Unity ad here, so none is ready and show does nothing.
package com.unity3d.services.ads;

import android.app.Activity;

public class UnityAdsImplementation {

  public static boolean isReady(String placementId) {
    return false;
  }

  public static void show(Activity activity, String placementId) {
  }
}
