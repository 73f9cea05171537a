// Stand-in for Play billing's broadcast manager: the context and the purchases-updated receiver.
package c.a.a.a;

import android.content.Context;

public class x {
  public Context a;
  public w b;

  public x(Context context, i listener) {
    a = context;
    b = new w(listener);
  }
}
