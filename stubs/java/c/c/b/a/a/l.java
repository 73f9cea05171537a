// Stand-in for Google Mobile Ads' load error: its code.
package c.c.b.a.a;

public class l {
  public int b;
}
