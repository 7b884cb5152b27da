/*
 * Tests session start with a catalog whose settings expire after 2 seconds, whose
 * features_max_retry is 7 and whose checklist names a file that exists. A start with the last
 * argument false leaves no session. A start with true creates one, prepares a prelude, sends the
 * stored prelude tap and shows the update toast. Settings are kept until the clock passes expiry,
 * after which one more /bootstrap follows. The finally block restores the shared server before
 * stopping this one.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import adserver.AdServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

	/**
	 * Counts every recorded call with the path since the server began, not just those after a
	 * mark.
	 */
	private static int count(AdServer server, String path) {
		int count = 0;
		for (AdServer.Call call : server.calls()) {
			count += call.path.equals(path) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void settingsKeptUntilExpireDeviceCheckedAndUpdateAnnounced() throws Exception {
		// A real temporary file, listed in the catalog's checklist files.
		File rootFile = File.createTempFile("root", ".marker");
		JSONObject catalog = AdServer.defaultCatalog().put("expire_seconds", 2);
		catalog.getJSONObject("settings").put("features_max_retry", "7");
		catalog.getJSONObject("checklist").put("files", new JSONArray().put(rootFile.getPath()));
		AdServer server = new AdServer(0, catalog);
		try {
			SdkFixture.reset(server);
			// Android's Time reads Robolectric's clock, which starts at 0: set it to the wall clock.
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			SdkSession.start(activity, "media-1", 1, false);
			synchronized (SdkSession.LOCK) {
				// Reading under LOCK sees any value another thread set while holding the same
				// lock.
				assertNull(SdkSession.instance);
			}
			JSONObject storedTap = new JSONObject().put("app_id", "104").put("campaign_id", "").put("package_name", "")
					.put("data", "d").put("tapped_at", System.currentTimeMillis()).put("status", 0).put("impression_id", "imp-0").put("view_id", 3)
					.put("purpose", 2).put("test_mode", false).put("prelude", true).put("retry_count", 0).put("is_in_history", false);
			// Saved in notifs_list of the EXCHANGER_SDK preferences before start, so the new
			// session finds a pending tap to send.
			activity.getSharedPreferences("EXCHANGER_SDK", Context.MODE_PRIVATE).edit()
					.putString("notifs_list", new JSONArray().put(storedTap).toString()).commit();
			SdkSession.start(activity, "media-1", 1, true);
			synchronized (SdkSession.LOCK) {
				assertNotNull(SdkSession.instance);
			}
			synchronized (PreludeManager.prepareLock) {
				assertNotNull(PreludeManager.currentPrelude);
			}
			// Waits until the stored tap has been sent once and the queue is empty.
			SdkFixture.driveUntil(() -> count(server, "/tap") == 1 && !SdkSession.instance.dataStore.hasPending());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("A new version of Exchanger SDK is available", ShadowToast.getTextOfLatestToast());
			// The catalog's string "7" reads as the int 7; this test does not set
			// fullscreen_radius, which reads 10.
			assertEquals(7, SdkSettings.getInt("features_max_retry"));
			assertEquals(10, SdkSettings.getInt("fullscreen_radius"));
			// One fetch serves the whole start; moving the clock 3 seconds past wall time passes
			// the 2-second expiry, so the next getInt fetches again.
			assertEquals(1, count(server, "/bootstrap"));
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3000);
			SdkSettings.getInt("features_max_retry");
			assertEquals(2, count(server, "/bootstrap"));
		} finally {
			SdkFixture.reset(StandInNetwork.server());
			server.stop();
			rootFile.delete();
		}
	}
}
