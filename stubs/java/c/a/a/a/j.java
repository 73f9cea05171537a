// Stand-in for Play billing's SKU details: the details JSON.
package c.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class j {
  public final String a;
  public final JSONObject b;

  public j(String json) throws JSONException {
    a = json;
    b = new JSONObject(json);
  }

  public String a() {
    return b.optString("productId");
  }

  public String b() {
    return b.optString("type");
  }

  public String c() {
    return b.optString("packageName");
  }

  public String d() {
    return b.optString("skuDetailsToken");
  }
}
