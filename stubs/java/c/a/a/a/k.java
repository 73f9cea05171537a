// Stand-in for Play billing's SKU details listener.
package c.a.a.a;

import java.util.List;

public interface k {
  void onSkuDetailsResponse(e billingResult, List<j> details);
}
