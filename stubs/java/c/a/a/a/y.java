// Stand-in for Play billing's SKU details timeout: reports the timeout.
package c.a.a.a;

public class y implements Runnable {
  private final k listener;

  public y(b_2 client, k listener) {
    this.listener = listener;
  }

  @Override public void run() {
    listener.onSkuDetailsResponse(t.k, null);
  }
}
