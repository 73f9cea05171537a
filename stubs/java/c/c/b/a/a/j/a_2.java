// Stand-in for Google Mobile Ads' reward item.
package c.c.b.a.a.j;

public class a_2 {
}
