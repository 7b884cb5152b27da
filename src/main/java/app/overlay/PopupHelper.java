/*
 * Wraps a PopupWindow, built from a layout resource, that is positioned relative to an anchor
 * view. The popup is focusable and outside-touchable, with the square_bg drawable as its
 * background. It can be placed at the anchor's top edge with a given gravity, above the anchor, or
 * as a dropdown. As a Handler, it also accepts message 1 to toggle the popup and message 2 to hide
 * it, so other code can drive it by posting messages.
 */
package app.overlay;

import app.resources.Drawables;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupHelper extends Handler {
  private LayoutInflater inflater;
  private PopupWindow popup;
  private WindowManager windowManager;
  private Context context;
  private View anchor;
  private int layoutId;
  private int offsetX = 0, offsetY =0;

  public PopupHelper(Context context, View anchor, int layoutId) {
    super();
    this.context = context;
    this.anchor = anchor;
    this.layoutId = layoutId;
    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

    this.popup = createPopup();
  }

  /**
   * Called once from the constructor. The inflated layout replaces the anchor as the content view.
   */
  protected PopupWindow createPopup() {
    View view = inflater.inflate(layoutId, null);

    PopupWindow popup = new PopupWindow(anchor);
    popup.setContentView(view);

    popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setFocusable(true);
    popup.setOutsideTouchable(true);
    popup.setBackgroundDrawable(context.getResources().getDrawable(Drawables.square_bg));

    return popup;
  }

  /**
   * Places the popup at x 0, at the anchor's top in screen coordinates, and lets location act as
   * the gravity.
   */
  public void showAt(int location) {
    View popupView = popup.getContentView();
    popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    popupView.measure(-1, -2);

    Rect viewRect = new Rect();
    anchor.getGlobalVisibleRect(viewRect);
    int yLocation = viewRect.top;

    this.popup.showAtLocation(anchor, location, 0, yLocation);
  }

  public View getContentView() { return popup.getContentView(); }


  /**
   * Sets a 300 by 400 pixel size, then offsets by the content's measured height. For example, an
   * anchor top of 800 with a measured height of 250 places the popup at y 550.
   */
  public void showAboveAnchor() {
    popup.setWidth(300);
    popup.setHeight(400);

    View popupView = popup.getContentView();
    popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    popupView.measure(-1, -2);

    Rect viewRect = new Rect();
    anchor.getGlobalVisibleRect(viewRect);
    int y = viewRect.top;
    int yLocation = y - popupView.getMeasuredHeight();

    popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, yLocation);
  }

  public void hide() {
    popup.dismiss();
  }

  /**
   * Toggle and hide run before super, so a handleMessage override still receives both codes.
   */
  public void dispatchMessage(Message msg) {
    switch (msg.what) {
      case 1:
        toggle(); break;
      case 2:
        hide();
        break;
    }
    super.dispatchMessage(msg);
  }

  /**
   * When the popup is hidden, toggle shows it above the anchor.
   */
  public void toggle() {
    if (popup.isShowing()) {
      hide();
    } else {
      showAboveAnchor();
    }
  }

  public void showDropDown() {
    popup.showAsDropDown(anchor); }
}
