// Stand-in for Play billing's result: a response code (0 is OK).
package c.a.a.a;

public class e {
  public int a;
}
