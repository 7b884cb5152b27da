/*
 * Overlay window shown over other apps through WindowManager, driven by Handler messages: show()
 * queues 1 and hide() queues 2, and dispatchMessage adds or removes the view. Setup inflates the
 * layout, attaches a TouchListener that calls the onInside and onOutside hooks, and reads the
 * screen size once. Setters edit the LayoutParams, and updateLayout applies them to a shown
 * window. While the window is attached, an OrientationListener receives accelerometer and magnetic
 * readings. Because the Handler superclass binds to the constructing thread's Looper, construction
 * must happen on a thread that has one.
 */
package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class FloatingWindow extends Handler {
  protected WindowManager windowManager;
  protected LayoutInflater inflater;
  public Context context;
  private int layoutRes = -1;
  private View view;
  private boolean attached = false;
  private WindowManager.LayoutParams params = new WindowManager.LayoutParams();

  private int screenWidth = 0, screenHeight = 0;

  /**
   * Registered for sensors only between addView and removeView.
   */
  private final SensorEventListener orientationListener = new OrientationListener(this);
  private Display display = null;

  /**
   * Flag sets chosen by setFocusable; subclasses may change them before calling it.
   */
  protected int flagsNotFocusable = 263720;
  protected int flagsFocusable = 17040928;
  
  private void initParams() {
    params.type = WindowManager.LayoutParams.TYPE_PHONE;
    
    setFocusable(false);
    setSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    setFormat(PixelFormat.TRANSLUCENT);
    setGravity(Gravity.NO_GRAVITY);
  }

  /**
   * The attached flag makes a repeated show harmless. The view is added with the params as they
   * stand at this moment.
   */
  private void addView() {
    if (!this.attached) { 
      windowManager.addView(view, this.params);
      this.attached = true; 
      SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
      sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }
  }

  /**
   * Unregistering the listener stops both sensors registered in addView.
   */
  private void removeView() {
    if (this.attached) {
      windowManager.removeView(view);
      this.attached = false;
      ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(orientationListener);
    }
  }

  public FloatingWindow(Context context, int layoutId) {
    setup(context, layoutId);
    initParams();
  }

  /**
   * Inflates a new view each time it is called. The screen size is read only here, so it is not
   * refreshed after a rotation.
   */
  public void setup(Context context, int layoutId) {
    this.context = context;
    this.layoutRes = layoutId;
    this.inflater = LayoutInflater.from(this.context);
    this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

    view = inflater.inflate(layoutRes, null);
    view.setOnTouchListener(new TouchListener(this));

    this.display = windowManager.getDefaultDisplay();
    Point size = new Point();
    // getSize needs API 13; older devices fall back to the Display getters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      this.display.getSize(size);
      screenWidth = size.x;
      screenHeight = size.y;
    } else {
      screenWidth = this.display.getWidth();
      screenHeight = this.display.getHeight();
    }

  }

  /**
   * Replaces the params object, so later setters modify the new one.
   */
  public void setParams(WindowManager.LayoutParams params) { this.params = params; }
  public void setFocusable(boolean focusable) {
    if (focusable) {
      this.params.flags = flagsFocusable;
    } else {
      this.params.flags = flagsNotFocusable;
    }
  }

  /**
   * The view is attached only when the handler's looper dispatches message 1, not during this
   * call.
   */
  public void show() {
    sendEmptyMessage(1);
  }

  public void setFlags(int flags) {
    this.params.flags = flags;
  }

  /**
   * Handles codes 1 and 2 before calling super, so a subclass's handleMessage still sees both
   * codes.
   */
  public void dispatchMessage(Message msg) {
    switch (msg.what) {
      case 1:
        addView();
        break;

      case 2:
        removeView();
        break;
    }
    super.dispatchMessage(msg);
  }

  public void setType(int type) {
    this.params.type = type;
  }
  public void setSize(int width, int height) {
    this.params.width = width;
    this.params.height = height;
  }

  public void setFormat(int format) { this.params.format = format; }
  public void setGravity(int gravity) { this.params.gravity = gravity; }

  public void hide() {
    sendEmptyMessage(2);
  }

  protected void onOutside() { }

  protected void onInside() { }

  /**
   * attached changes only when a queued message is processed, so toggle acts on the last applied
   * state.
   */
  public void toggle() {
    if (attached)
      hide();
    else
      show();
  }
  
  public int getScreenWidth() { return screenWidth; }
  public int getScreenHeight() { return screenHeight; }
  /**
   * Applies the current params to the view already in the window manager.
   */
  public void updateLayout() { windowManager.updateViewLayout(view, params); }
  public View getView() { return view; }
  public WindowManager.LayoutParams getParams() { return params; }
}
