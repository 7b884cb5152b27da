/*
 * Tests the prelude feature end to end under Robolectric. RefreshTimerTask fetches content only
 * while the process is in the foreground. Starting the refresh timer while another thread holds
 * the overlays lock must not hold other monitors. A shown icon strip leads, on an icon tap, to a
 * fullscreen view that its close button removes. windows records the views added through the
 * window manager; window, clickableImage and received search those views and the server's call log
 * after a mark.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import adserver.AdServer;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PreludeFlowTest {

	/**
	 * Set only by the icon-strip test, which needs window to look up added views.
	 */
	private ShadowWindowManagerImpl windows;

	@After
	public void tearDown() throws Exception {
		SdkFixture.reset(StandInNetwork.server());
	}

	/**
	 * Returns the first view added to the window manager that has the given type, or null when
	 * there is none.
	 */
	private <T extends View> T window(Class<T> type) {
		for (View view : windows.getViews()) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	/** The first visible image with a click listener under the view. */
	private static ImageView clickableImage(View view) {
		if (view instanceof ImageView && view.hasOnClickListeners() && view.getVisibility() == View.VISIBLE
				&& ((ImageView) view).getDrawable() != null) {
			return (ImageView) view;
		}
		// The loop condition also checks that view is a ViewGroup, so a leaf ends the search;
		// children are searched depth-first, in order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageView found = clickableImage(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Only calls after mark count; a missing parameter gives null from get, which value.equals
	 * treats as no match.
	 */
	private static boolean received(AdServer server, int mark, String path, String key, String value) {
		List<AdServer.Call> calls = server.calls();
		for (AdServer.Call call : calls.subList(mark, calls.size())) {
			if (call.path.equals(path) && value.equals(call.params.get(key))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void timerRefreshesContentOnlyWhileTheAppIsInTheForeground() throws Exception {
		AdServer server = StandInNetwork.server();
		SdkFixture.reset(server);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkFixture.session(activity);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		// IMPORTANCE_CACHED puts the process in the background, so the task must send nothing and
		// the call count stays at mark.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		int mark = server.calls().size();
		new RefreshTimerTask(1, activity).run();
		assertEquals(mark, server.calls().size());

		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		new RefreshTimerTask(1, activity).run();
		// Taking prepareLock blocks while another thread holds it, so the call log is read only
		// after that thread lets go.
		synchronized (PreludeManager.prepareLock) {
			assertTrue(received(server, mark, "/view", "media_code", "media-1"));
		}
	}

	/**
	 * removeOverlay takes the overlays lock, then timerLock: a resume that starts the timer must
	 * not hold timerLock while it waits for overlays, or the two deadlock.
	 */
	@Test
	public void timerStartWaitingForTheOverlaysLockHoldsNoOtherLock() throws Exception {
		SdkFixture.reset(StandInNetwork.server());
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkFixture.session(activity);
		// startRefreshTimer runs on its own thread, so this thread can hold the overlays lock and
		// watch it block.
		Thread resume = new Thread(() -> OverlayRegistry.startRefreshTimer(activity, 1));
		ThreadInfo waiting;
		synchronized (OverlayRegistry.overlays) {
			resume.start();
			// Polls the thread's state until the lock it is blocked on is owned by this thread,
			// which means it is waiting for overlays; true asks for the monitors it holds.
			do {
				waiting = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {resume.getId()}, true, false)[0];
			} while (waiting.getLockOwnerId() != Thread.currentThread().getId());
		}
		resume.join();
		// The snapshot taken while it waited lists no held monitor, so timerLock was not held
		// during the wait.
		assertEquals(0, waiting.getLockedMonitors().length);
	}

	@Test
	public void iconStripShownThenIconTapShowsFullscreenAndCloseDismissesIt() throws Exception {
		final AdServer server = StandInNetwork.server();
		SdkFixture.reset(server);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The window manager's shadow records the overlays added as windows, which window() reads.
		windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		SdkSession.start(activity, "media-1", 1, false);
		SdkSession.showPrelude(activity, null, null);
		// Waits until the strip is added and shown and has a visible icon with its image loaded
		// and a click listener.
		SdkFixture.driveUntil(() -> window(PreludeOverlay.class) != null && window(PreludeOverlay.class).isShown()
				&& clickableImage(window(PreludeOverlay.class)) != null);
		PreludeOverlay overlay = window(PreludeOverlay.class);

		final int mark = server.calls().size();
		final String preludeId = overlay.impression.getImpressionId();
		// The first prelude app's id must appear in the /tap that the icon click sends.
		final String appId = ((AppImpression) overlay.impression.getApps().get(0)).getAppId();
		clickableImage(overlay).performClick();
		// The click must open the fullscreen view and send both /tap for the app and /impression
		// for the fullscreen content; the prelude's own impression is checked next.
		SdkFixture.driveUntil(() -> window(FullscreenPreludeView.class) != null
				&& received(server, mark, "/tap", "app_id", appId)
				&& received(server, mark, "/impression", "impression_id", window(FullscreenPreludeView.class).getExData().getImpressionId()));
		assertTrue(received(server, mark, "/impression", "impression_id", preludeId));
		FullscreenPreludeView fullscreen = window(FullscreenPreludeView.class);
		assertTrue(shadowOf(fullscreen.webView).getLastLoadDataWithBaseURL().data.contains("Neon Racer"));
		ViewGroup.LayoutParams web = fullscreen.webView.getLayoutParams();
		// The web view is sized to the fullscreen view's width and height fields.
		assertEquals(fullscreen.width + "x" + fullscreen.height, web.width + "x" + web.height);
		// Six children; a rule value of 0 means CENTER_IN_PARENT is not set for those after the
		// first.
		assertEquals(6, fullscreen.layout.getChildCount());
		for (int i = 1; i < fullscreen.layout.getChildCount(); i++) {
			RelativeLayout.LayoutParams button = (RelativeLayout.LayoutParams) fullscreen.layout.getChildAt(i).getLayoutParams();
			assertEquals("button " + i, 0, button.getRules()[RelativeLayout.CENTER_IN_PARENT]);
		}

		// The first clickable image found acts as the close button, and clicking it removes the
		// fullscreen window.
		clickableImage(fullscreen).performClick();
		SdkFixture.driveUntil(() -> window(FullscreenPreludeView.class) == null);
	}
}
