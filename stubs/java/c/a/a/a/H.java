// Stand-in for Play billing's buy intent request for a SKU change: answers the buy intent the client holds.
package c.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class H implements Callable<Bundle> {
  private final b_2 client;

  public H(b_2 client, d params, j sku) {
    this.client = client;
  }

  @Override public Bundle call() {
    return client.buyIntent;
  }
}
