// Stand-in for Play billing's client type: the calls the app makes on its billing client.
package c.a.a.a;

public abstract class a_2 {

  /** Whether the client is connected to a store. */
  public abstract boolean a();

  /** The owned purchases of the given type. */
  public abstract h.a_2 a(String type);

  /** Consumes the purchase whose token the params carry. */
  public abstract void a(f params, g listener);
}
