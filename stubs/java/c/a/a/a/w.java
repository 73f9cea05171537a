// Stand-in for Play billing's purchases-updated receiver: hands a store broadcast's code to the purchases listener.
package c.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class w {
  private final i a;
  /** Whether the receiver is registered. */
  public boolean b;
  public final Holder c_4 = new Holder();

  public w(i listener) {
    a = listener;
  }

  public static i a(w receiver) {
    return receiver.a;
  }

  /** Holds the receiver the app registers. */
  public class Holder {
    public final BroadcastReceiver b = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        e result = new e();
        result.a = intent.getIntExtra("RESPONSE_CODE", 6);
        a.onPurchasesUpdated(result, null);
      }
    };
  }
}
