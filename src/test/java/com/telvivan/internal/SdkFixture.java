package com.telvivan.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The SDK keeps its session, settings, client and content in static fields, which outlive a
 * Robolectric test: reset() clears them, waits for the SDK's threads, and points the bootstrap at
 * the given server.
 */
final class SdkFixture {

	static void reset(AdServer server) throws Exception {
		OverlayRegistry.cancelTimer(1);
		synchronized (OverlayRegistry.overlays) {
			OverlayRegistry.overlays.clear();
		}
		synchronized (PreludeManager.prepareLock) {
			PreludeManager.currentPrelude = null;
		}
		PreludeManager.viewsById.clear();
		AdLoader.impressions.clear();
		((Map) field(AdLoader.class, "bitmaps").get(null)).clear();
		field(SdkSettings.class, "instance").set(null, null);
		field(ApiClient.class, "instance").set(null, null);
		SdkSettings.setTestMode(false);
		SdkSettings.bootstrapUrls.put(0, server.url("/bootstrap"));
		SdkSession.instance = null;
		awaitSdkThreads();
	}

	/**
	 * A queue worker loops on whatever session is current, so one left by an earlier test would
	 * send the next test's notifications too: wake it (with no session it ends) and wait for the
	 * SDK's threads to end.
	 */
	private static void awaitSdkThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.telvivan.internal.")) {
				if (thread instanceof NotificationThread) {
					thread.interrupt();
				}
				thread.join(10000);
			}
		}
	}

	static SdkSession session(Activity activity) {
		SdkSession.instance = new SdkSession(activity, "media-1", null, 1);
		return SdkSession.instance;
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Runs the main looper while the SDK's threads work, until done answers true. */
	static void driveUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
