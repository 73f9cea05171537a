// Stand-in for Play billing's buy intent request with extra params: answers the buy intent the client holds.
package c.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class G implements Callable<Bundle> {
  private final b_2 client;

  public G(b_2 client, int apiVersion, j sku, String type, d params, Bundle extras) {
    this.client = client;
  }

  @Override public Bundle call() {
    return client.buyIntent;
  }
}
