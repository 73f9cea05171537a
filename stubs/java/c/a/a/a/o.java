// Stand-in for Play billing's SKU details query: answers from the details the client holds.
package c.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class o implements Callable<Void> {
  private final b_2 client;
  private final List<v> skus;
  private final k listener;

  public o(b_2 client, String type, List<v> skus, String b, k listener) {
    this.client = client;
    this.skus = skus;
    this.listener = listener;
  }

  /**
   * Matches the requested SKUs against the details already held in client.details and always
   * reports OK (even when none match), where Play billing would ask the Play Store for them.
   */
  @Override public Void call() {
    List<j> list = new ArrayList<j>();
    for (j details : client.details) {
      for (v sku : skus) {
        if (sku.a.equals(details.a())) {
          list.add(details);
        }
      }
    }
    listener.onSkuDetailsResponse(t.i, list);
    return null;
  }
}
