/*
 * Tests FloatingWindow and PopupHelper under Robolectric. The floating window is checked for its
 * layout-param setters, for being added only once the main looper idles, for logging under "TAG"
 * after both sensors report, for touch routing and for toggling off and on. The popup is driven
 * through message codes 1 and 2 and through its direct show and hide methods.
 */
package app.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import hrm.fcamera.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	/**
	 * show, toggle and the helper's messages take effect only when this runs queued main-looper
	 * tasks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void floatingWindowShownHiddenAndToggledWithItsParamsAndSensors() {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// Added to the shadow manager before the window is built, so its listeners have sensors to
		// attach to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowSensors.addSensor(accelerometer);
		shadowSensors.addSensor(magnetic);
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		// Index 0 counts onOutside and index 1 onInside; an array because the anonymous class can
		// only capture effectively final locals.
		final int[] touches = new int[2];
		FloatingWindow window = new FloatingWindow(context, R.layout.custom_row) {
			@Override
			protected void onOutside() {
				touches[0]++;
			}

			@Override
			protected void onInside() {
				touches[1]++;
			}
		};

		// Read once; the later checks on this same object show the setters change it in place.
		WindowManager.LayoutParams params = window.getParams();
		assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		window.setFocusable(true);
		assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSize(200, 100);
		window.setGravity(Gravity.TOP);
		assertEquals(200, params.width);
		assertEquals(100, params.height);
		assertEquals(Gravity.TOP, params.gravity);

		window.show();
		// Not yet added right after show; the next idle adds it.
		assertFalse(windows.getViews().contains(window.getView()));
		idle();
		assertTrue(windows.getViews().contains(window.getView()));
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build(), accelerometer);
		// An accelerometer reading alone logs nothing; the magnetic reading that follows produces
		// exactly one log line.
		assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0f, 30f, -20f}).build(), magnetic);
		assertEquals(1, ShadowLog.getLogsForTag("TAG").size());

		window.setSize(150, 80);
		window.updateLayout();
		assertEquals(150, window.getView().getLayoutParams().width);
		// obtain takes downTime, eventTime, action, x, y and metaState; one outside and one down
		// event give counts {1, 1}.
		window.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		window.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertArrayEquals(new int[] {1, 1}, touches);

		// Hiding also unregisters every sensor listener; the second toggle shows the window again.
		window.toggle();
		idle();
		assertFalse(windows.getViews().contains(window.getView()));
		assertTrue(shadowSensors.getListeners().isEmpty());
		window.toggle();
		idle();
		assertTrue(windows.getViews().contains(window.getView()));
	}

	@Test
	public void popupToggledAboveItsAnchorWithSquareBackgroundAndHidden() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Button anchor = new Button(activity);
		activity.setContentView(anchor);
		// Lets the anchor be attached and laid out before the popup uses it.
		idle();
		PopupHelper helper = new PopupHelper(activity, anchor, R.layout.custom_row);
		// Message 1 toggles: it shows the hidden popup here and hides the showing one later;
		// message 2 hides.
		helper.sendEmptyMessage(1);
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(300, popup.getWidth());
		assertEquals(R.drawable.square_bg, shadowOf(popup.getBackground()).getCreatedFromResId());
		helper.sendEmptyMessage(2);
		idle();
		assertFalse(popup.isShowing());
		// showDropDown and showAt show at once, with no idle needed.
		helper.showDropDown();
		assertTrue(popup.isShowing());
		helper.hide();
		helper.showAt(Gravity.CENTER);
		assertTrue(popup.isShowing());
		helper.sendEmptyMessage(1);
		idle();
		assertFalse(popup.isShowing());
	}
}
