// Stand-in for Google Mobile Ads' ad request.
package c.c.b.a.a;

import android.os.Bundle;

public class e_2 {
  /** The request's extras. */
  public final Bundle a = new Bundle();

  /** The request builder. */
  public static class a_2 {
    public e_2 a() {
      return new e_2();
    }
  }
}
