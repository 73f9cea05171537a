// Stand-in for Google Mobile Ads' initialization status.
package c.c.b.a.a.e;

public class b_2 {
}
