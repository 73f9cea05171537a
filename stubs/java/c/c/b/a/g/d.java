// Stand-in for a sign-in task: already complete when handed out.
package c.c.b.a.g;

import android.app.Activity;

public class d<T> {

  /** Hands this task to the listener on the activity's UI thread. */
  public d<T> a(Activity activity, final b_2<T> listener) {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        listener.onComplete(d.this);
      }
    });
    return this;
  }
}
