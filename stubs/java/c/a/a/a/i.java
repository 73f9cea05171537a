// Stand-in for Play billing's purchases-updated listener.
package c.a.a.a;

import java.util.List;

public interface i {
  void onPurchasesUpdated(e billingResult, List<h> purchases);
}
