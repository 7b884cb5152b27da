/*
 * Base activity that joins ObservableApplication's observers in onCreate, leaves in onDestroy, and
 * finishes itself on the quit event. getApplication() must return an ObservableApplication, or the
 * casts throw.
 */
package app.lifecycle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

public abstract class ObservableActivity extends FragmentActivity implements Observer {

  private Handler handler = new ActivityHandler(this);

  /**
   * arg must be a non-null String. The finish is posted through the handler rather than called
   * from inside notifyObservers' loop.
   */
  public void update(Observable obj, Object arg) {
    String event = (String) arg;
    if (event.equals("APPLICATION_QUIT_EVENT")) {//포기
      Message msg = handler.obtainMessage(0);
      handler.sendMessage(msg);
    }
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((ObservableApplication) getApplication()).addObserver(this);
  }

  protected void onDestroy() {
    super.onDestroy();

    ((ObservableApplication) getApplication()).deleteObserver(this);
  }
}
