// Stand-in for Play billing's fixed results, by response code.
package c.a.a.a;

public class t {
  /** Billing unavailable. */
  public static final e b = a(3);
  /** Developer error: already connecting. */
  public static final e c = a(5);
  /** Developer error: empty SKU type. */
  public static final e e = a(5);
  /** Feature not supported: extra params. */
  public static final e f = a(-2);
  /** Feature not supported: offer id tokens. */
  public static final e g = a(-2);
  /** OK. */
  public static final e i = a(0);
  /** Service disconnected. */
  public static final e j = a(-1);
  /** Service timeout. */
  public static final e k = a(-3);
  /** Feature not supported: subscriptions. */
  public static final e l = a(-2);
  /** Feature not supported: subscription update. */
  public static final e m = a(-2);
  /** Feature not supported: multi-item purchases. */
  public static final e n = a(-2);

  private static e a(int code) {
    e result = new e();
    result.a = code;
    return result;
  }
}
