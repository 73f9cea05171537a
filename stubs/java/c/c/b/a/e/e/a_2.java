// Stand-in for Play billing's logger and bundle helpers.
package c.c.b.a.e.e;

import android.os.Bundle;
import android.util.Log;

import c.a.a.a.d;

public class a_2 {

  public static void a(String tag, String message) {
    Log.v(tag, message);
  }

  public static void b(String tag, String message) {
    Log.w(tag, message);
  }

  /** The extra params of a buy intent; this stand-in carries only the library version. */
  public static Bundle a(d params, boolean l, boolean q, String version) {
    Bundle bundle = new Bundle();
    bundle.putString("playBillingLibraryVersion", version);
    return bundle;
  }

  /** The response code of a store answer; a missing answer is an error (6). */
  public static int a(Bundle bundle, String tag) {
    if (bundle == null) {
      b(tag, "Unexpected null bundle received!");
      return 6;
    }
    return bundle.getInt("RESPONSE_CODE");
  }

  /** Logs the debug message of a store answer. */
  public static void b(Bundle bundle, String tag) {
    if (bundle != null && bundle.getString("DEBUG_MESSAGE") != null) {
      a(tag, bundle.getString("DEBUG_MESSAGE"));
    }
  }
}
