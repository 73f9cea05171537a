// Stand-in for Unity Ads' listener registry: keeps the listeners in a set.
package com.unity3d.ads.properties;

import com.unity3d.ads.IUnityAdsListener;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdsProperties {
  private static final Set<IUnityAdsListener> listeners =
    Collections.synchronizedSet(new LinkedHashSet<IUnityAdsListener>());

  public static void addListener(IUnityAdsListener listener) {
    listeners.add(listener);
  }

  public static void removeListener(IUnityAdsListener listener) {
    listeners.remove(listener);
  }

  public static Set<IUnityAdsListener> getListeners() {
    return listeners;
  }
}
