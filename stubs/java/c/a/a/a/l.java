// Stand-in for Play billing's plain buy intent request: answers the buy intent the client holds.
package c.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class l implements Callable<Bundle> {
  private final b_2 client;

  public l(b_2 client, j sku, String type) {
    this.client = client;
  }

  @Override public Bundle call() {
    return client.buyIntent;
  }
}
