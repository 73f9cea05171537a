// Stand-in for Google Mobile Ads' SDK entry: initialization completes at once.
package c.c.b.a.e.a;

import android.content.Context;

import c.c.b.a.a.e.b_2;
import c.c.b.a.a.e.c_2;

public class sma {
  private static final sma instance = new sma();

  public static sma c() {
    return instance;
  }

  public void a(Context context, String appId, c_2 listener) {
    listener.onInitializationComplete(new b_2());
  }
}
