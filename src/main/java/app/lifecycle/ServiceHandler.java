/*
 * Forwards every message to the service's handleCommand, so subclasses decide how commands run.
 */
package app.lifecycle;

import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler {
  final ObservableService service;

  ServiceHandler(ObservableService service) {
    this.service = service;
  }

  public void handleMessage(Message msg) {
    this.service.handleCommand(msg);
  }
}
