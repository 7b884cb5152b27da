/*
 * Checks the lifecycle base classes under Robolectric: quit finishes observing activities and
 * stops observing services, one observer added twice is notified once, checkinService starts at
 * most one service until quit and retries after a failed start, and the static preference and
 * storage helpers read back what they wrote.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.shrm.camerawherever_s_premium.AppStateApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ObservableApplicationTest {

	/**
	 * Empty subclasses give Robolectric a concrete observing activity and service to build.
	 */
	public static class Screen extends ObservableActivity {
	}

	public static class Worker extends ObservableService {
	}

	/** The app's base over the test's context, with startService failing as often as asked. */
	static class Base extends AppStateApplication {
		/**
		 * Number of upcoming startService calls that return null instead of starting.
		 */
		int failures;

		Base(Context context) {
			// Gives this hand-built Application a working base context, since no framework creates
			// it.
			attachBaseContext(context);
		}

		@Override
		public ComponentName startService(Intent intent) {
			// Post-decrement: with failures 1 the first call sees 1, returns null and leaves 0;
			// later calls start normally.
			return failures-- > 0 ? null : super.startService(intent);
		}
	}

	@Test
	public void quitFinishesObservingActivitiesAndStopsObservingServices() {
		ObservableApplication app = (ObservableApplication) RuntimeEnvironment.getApplication();
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		Worker worker = Robolectric.buildService(Worker.class).create().get();
		app.quit();
		// Idled first, so effects quit posts to the main looper also count.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
		assertTrue(shadowOf(worker).isStoppedBySelf());
	}

	@Test
	public void observerHeldOnceAndDroppedOnDelete() {
		ObservableApplication app = (ObservableApplication) RuntimeEnvironment.getApplication();
		final List<Object> events = new ArrayList<Object>();
		Observer observer = new Observer() {
			public void update(Observable obs, Object arg) {
				events.add(arg);
			}
		};
		app.addObserver(observer);
		// The second add of the same observer must not register it again.
		app.addObserver(observer);
		app.notifyObservers("E");
		assertEquals(1, events.size());
		app.deleteObserver(observer);
		app.notifyObservers("E");
		assertEquals(1, events.size());
	}

	@Test
	public void checkinStartsOnceRetriesAfterFailureAndFollowsQuit() {
		Application app = RuntimeEnvironment.getApplication();
		Base base = new Base(app);
		base.failures = 1;
		base.checkinService(Worker.class);
		// A start returning null is not counted as running.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(base.isLayerServiceRunning(base));
		base.checkinService(Worker.class);
		// Three calls in all, but only one start is recorded after the failure.
		base.checkinService(Worker.class);
		assertEquals(Worker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(base.isLayerServiceRunning(base));
		base.quit();
		assertFalse(base.isLayerServiceRunning(base));
		// After quit the same class can be started again.
		base.checkinService(Worker.class);
		assertEquals(Worker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void preferenceAndStorageHelpers() {
		Context context = RuntimeEnvironment.getApplication();
		ObservableApplication.putPrefInt(context, "n", 7);
		ObservableApplication.putPrefBoolean(context, "b", true);
		assertEquals(7, ObservableApplication.getPrefInt(context, "n", 0));
		assertTrue(ObservableApplication.getPrefBoolean(context, "b", false));
		assertTrue(ObservableApplication.getStoragePath(context).endsWith("/" + context.getPackageName()));
	}
}
