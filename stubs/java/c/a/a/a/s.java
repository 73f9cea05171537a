// Stand-in for Play billing's service connection: a connected store makes the client ready.
package c.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class s implements ServiceConnection {
  private final b_2 client;
  private final c_2 listener;

  public s(b_2 client, c_2 listener) {
    this.client = client;
    this.listener = listener;
  }

  @Override public void onServiceConnected(ComponentName name, IBinder service) {
    client.a = 2;
    listener.onBillingSetupFinished(t.i);
  }

  @Override public void onServiceDisconnected(ComponentName name) {
    client.a = 0;
    listener.onBillingServiceDisconnected();
  }
}
