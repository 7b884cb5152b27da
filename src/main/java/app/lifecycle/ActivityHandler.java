/*
 * Handler that finishes its activity on message 0, which ObservableActivity sends when the quit
 * event arrives.
 */
package app.lifecycle;

import android.os.Handler;
import android.os.Message;

class ActivityHandler extends Handler {

  final ObservableActivity activity;

  ActivityHandler(ObservableActivity activity) {
    this.activity = activity;
  }

  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 0:
        activity.finish();
    }
  }
}
