// Stand-in for Play billing's SKU entry of a details query.
package c.a.a.a;

public class v {
  public final String a;
  public final String b;

  public v(String sku, String b) {
    a = sku;
    this.b = b;
  }
}
