// Stand-in for the sign-in task's completion listener.
package c.c.b.a.g;

public interface b_2<T> {
  void onComplete(d<T> task);
}
