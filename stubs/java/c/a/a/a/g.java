// Stand-in for Play billing's consume listener.
package c.a.a.a;

public interface g {
  void onConsumeResponse(e billingResult, String purchaseToken);
}
