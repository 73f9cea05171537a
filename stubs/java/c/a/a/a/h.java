// Stand-in for Play billing's purchase: the purchase JSON.
package c.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class h {
  public final JSONObject c;

  public h(String json) throws JSONException {
    c = new JSONObject(json);
  }

  /** The purchase token, or null when the JSON has none. */
  public String a() {
    return c.optString("purchaseToken", null);
  }

  public String b() {
    return c.optString("productId");
  }

  /** The result of a purchases query. */
  public static class a_2 {
    public final List<h> a;
    public final e b;

    public a_2(e result, List<h> purchases) {
      b = result;
      a = purchases;
    }
  }
}
