// Stand-in for Play billing's consume params: the purchase token.
package c.a.a.a;

public class f {
  public String a;
}
