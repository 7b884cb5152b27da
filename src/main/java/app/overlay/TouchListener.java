/*
 * Routes touches on a floating window's view to onOutside or onInside, returning false so the
 * touch is not consumed.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {
  final FloatingWindow owner;

  TouchListener(FloatingWindow floatingWindow) {
    owner = floatingWindow;
  }

  public boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();
    if (action == MotionEvent.ACTION_OUTSIDE) {
      owner.onOutside();
    } else {
      owner.onInside();
    }
    return false;
  }
}
