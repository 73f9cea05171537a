// Stand-in for Google Mobile Ads' initialization listener.
package c.c.b.a.a.e;

public interface c_2 {
  void onInitializationComplete(b_2 initializationStatus);
}
