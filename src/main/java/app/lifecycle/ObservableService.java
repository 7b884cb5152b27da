/*
 * Base service that belongs to ObservableApplication's observers while it is alive and stops
 * itself on the quit event. update posts message 0 to a ServiceHandler, which calls back into
 * handleCommand. Subclasses can override handleCommand to handle other codes, calling super to
 * keep the stop on 0.
 */
package app.lifecycle;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public abstract class ObservableService extends Service implements Observer {
  private Handler handler = new ServiceHandler(this);

  protected void handleCommand(Message msg) {
    switch (msg.what) {
      case 0:
        stopSelf();
    }
  }

  public void update(Observable obs, Object arg) {
    String event = (String) arg;
    if (event.equals("APPLICATION_QUIT_EVENT")) {
      Message msg = handler.obtainMessage(0);
      handler.sendMessage(msg);
    }
  }

  /**
   * Returning null means clients cannot bind, so the service runs only when started.
   */
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onCreate() {
    super.onCreate();
    ((ObservableApplication) getApplication()).addObserver(this);
  }

  public void onDestroy() {
    super.onDestroy();

    ((ObservableApplication) getApplication()).deleteObserver(this);
  }
}
