/*
 * Drives the app in one JVM: the ad server comes up first, then the launcher runs, and the
 * activity it opens is built from that same intent. The main looper is pumped between sleeps so
 * the SDK's background threads can post results back. There are no assertions, so the test fails
 * only on a thrown exception.
 */
package hrm.fcamera.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import adserver.AdServer;
import com.telvivan.internal.StandInNetwork;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, with Robolectric as its host: the Application, the launcher, the screen it
 * opens, the ad SDK working against the stand-in ad server, and a tap on the first prelude icon.
 * Prints what the screen and the window manager show and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AdServer server = StandInNetwork.server();
		// The cast requires the configured Application to be MyApplicationFree; any other class
		// throws ClassCastException.
		MyApplicationFree app = (MyApplicationFree) RuntimeEnvironment.getApplication();
		System.out.println("== Application " + app.getClass().getSimpleName() + ", FREE edition recorded: "
				+ app.getBooleanSetting("FREE", false));

		ActivityController<ADMainActivity> launcher = Robolectric.buildActivity(ADMainActivity.class).setup();
		// Null if the launcher started no activity, which makes the next line throw.
		Intent opened = shadowOf(app).getNextStartedActivity();
		System.out.println("== Launcher opened " + opened.getComponent().getShortClassName()
				+ " and is finishing: " + launcher.get().isFinishing());
		launcher.pause().stop().destroy();
		// The target class comes from the intent at run time, and the intent itself is passed so
		// the screen sees the same extras.
		Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
				.asSubclass(Activity.class), opened).setup().get();
		drive(6000);
		System.out.println("== Screen " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
		// Lists every view the window manager holds, so views added outside the activity's content
		// also appear.
		List<View> windows = windows(screen);
		printWindows(windows);

		// Only the first window holding a shown, clickable ImageView is tapped; break stops after
		// one tap.
		for (View window : windows) {
			ImageView icon = firstIcon(window);
			if (icon != null) {
				System.out.println("== Tap on the first prelude icon");
				icon.performClick();
				drive(4000);
				// Read again, since the tap may add or remove windows.
				printWindows(windows(screen));
				break;
			}
		}

		System.out.println("== Calls received by the ad server");
		for (AdServer.Call call : server.calls()) {
			// Only parameter names are printed, not their values.
			System.out.println("  " + call.path + " " + call.params.keySet());
		}
	}

	/** Runs the main looper while the SDK's threads work. */
	private static void drive(long millis) throws InterruptedException {
		// Example: drive(6000) makes at most about 300 passes, each an idle plus a 20 ms sleep
		// during which other threads can post to the main looper.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static List<View> windows(Activity activity) {
		ShadowWindowManagerImpl shadow = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		return shadow.getViews();
	}

	private static void printWindows(List<View> windows) {
		System.out.println("== Window manager holds " + windows.size() + " view(s)");
		for (View window : windows) {
			// Decor views are summarized by their context's class instead of being walked.
			if (window.getClass().getSimpleName().equals("DecorView")) {
				System.out.println("  the window of " + window.getContext().getClass().getSimpleName());
			} else {
				print(window, "  ");
			}
		}
	}

	/**
	 * Depth-first in child order; isShown also requires every ancestor to be visible.
	 */
	private static ImageView firstIcon(View view) {
		if (view instanceof ImageView && view.hasOnClickListeners() && view.isShown()) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView icon = firstIcon(((ViewGroup) view).getChildAt(i));
				if (icon != null) {
					return icon;
				}
			}
		}
		return null;
	}

	private static void print(View view, String indent) {
		// GONE views and their whole subtree are skipped; INVISIBLE ones print with a marker.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (invisible)");
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		} else if (view instanceof ImageView) {
			line += ((ImageView) view).getDrawable() != null ? " [image]" : " [no image]";
		} else if (view instanceof WebView) {
			line += " html: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
		}
		System.out.println(line);
		// WebView is a ViewGroup, but its children are not walked.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
