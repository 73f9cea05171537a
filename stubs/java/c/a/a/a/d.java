// Stand-in for Play billing's flow params.
package c.a.a.a;

import java.util.ArrayList;

public class d {
  public boolean a;
  public String b;
  public String c;
  public String d;
  public String e;
  public int f;
  public ArrayList<j> g;
  public boolean h;

  public boolean a() {
    return h;
  }

  public ArrayList<j> b() {
    return g;
  }
}
