// Stand-in for Play billing's state listener.
package c.a.a.a;

public interface c_2 {
  void onBillingSetupFinished(e billingResult);

  void onBillingServiceDisconnected();
}
