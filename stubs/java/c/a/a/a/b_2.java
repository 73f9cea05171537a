// Stand-in for Play billing's client implementation: no store on this machine, so setup reports billing unavailable.
package c.a.a.a;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class b_2 extends a_2 {
  /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed. Only 2 is ready. */
  public int a;
  public String b;
  public x d;
  public Context e;
  public s g_3;
  /** Features of the connected store; none without a store. */
  public boolean h, i, k, l, n, o, p, q;

  /** What a store would answer once connected; only test code fills these. */
  public List<h> purchases = new ArrayList<h>();
  public List<j> details = new ArrayList<j>();
  public Bundle buyIntent;

  public b_2(String version, boolean pendingPurchases, Context context, i listener) {
    b = version;
    e = context.getApplicationContext();
    d = new x(e, listener);
  }

  @Override public boolean a() {
    return a == 2;
  }

  @Override public h.a_2 a(String type) {
    if (!a()) {
      return new h.a_2(t.j, null);
    }
    return new h.a_2(t.i, new ArrayList<h>(purchases));
  }

  @Override public void a(f params, g listener) {
    if (!a()) {
      listener.onConsumeResponse(t.j, params.a);
      return;
    }
    // A consumed purchase is no longer owned.
    for (h purchase : new ArrayList<h>(purchases)) {
      if (params.a.equals(purchase.a())) {
        purchases.remove(purchase);
      }
    }
    listener.onConsumeResponse(t.i, params.a);
  }

  /** Runs the call at once on this thread, so it never times out. */
  public <T> Future<T> a(Callable<T> callable, long timeout, Runnable onTimeout) {
    FutureTask<T> task = new FutureTask<T>(callable);
    task.run();
    return task;
  }

  /** Reports a result to the purchases-updated listener. */
  public void a(e result) {
    w.a(d.b).onPurchasesUpdated(result, null);
  }

  /** The result for a call that could not be scheduled. */
  public e b() {
    return t.j;
  }
}
