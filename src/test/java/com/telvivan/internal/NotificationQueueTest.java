/*
 * Tests the stored notification queue. A tap sent while the server is down stays pending, and goes
 * out once a server answers on the same port. A newer tap of the same campaign replaces an older
 * one, and a tap with tapped_at 0 is removed. tearDown resets the SDK statics so that no queue
 * worker carries over to the next test; tap builds stored taps, and stored reads the notifs_list
 * preference.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import adserver.AdServer;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationQueueTest {

	@After
	public void tearDown() throws Exception {
		SdkFixture.reset(StandInNetwork.server());
	}

	private static AppImpression tap(String appId, int status, long tappedAt, boolean prelude) throws Exception {
		return AppImpression.fromJson(new JSONObject().put("app_id", appId).put("campaign_id", "9001")
				.put("package_name", "example.ads.app" + appId).put("data", "d").put("tapped_at", tappedAt)
				.put("status", status).put("impression_id", "imp-1").put("view_id", 3).put("purpose", 1)
				.put("test_mode", false).put("prelude", prelude).put("retry_count", 0).put("is_in_history", false));
	}

	private static JSONArray stored(SdkSession session) throws Exception {
		return new JSONArray(session.getPreferences().getString("notifs_list", "[]"));
	}

	@Test
	public void failedSendStoredAndRetriedOnTheNextLoop() throws Exception {
		// Port 0 picks a free port, which is read back so the second server can bind the same one
		// after this one stops.
		AdServer down = new AdServer(0, AdServer.defaultCatalog());
		int port = URI.create(down.url("/")).getPort();
		SdkFixture.reset(down);
		SdkSession session = SdkFixture.session(Robolectric.buildActivity(Activity.class).setup().get());
		// getInt can request /bootstrap, as the session test shows, so settings are read while the
		// server still answers and only the tap meets the outage.
		SdkSettings.getInt("check_loop_interval");
		down.stop();

		session.dataStore.enqueue(tap("101", 0, System.currentTimeMillis(), true));
		// Gives the worker time to try the send and fail.
		Thread.sleep(500);
		assertTrue(new NotificationQueue().hasPending());

		final AdServer up = new AdServer(port, AdServer.defaultCatalog());
		try {
			SdkFixture.driveUntil(() -> !new NotificationQueue().hasPending());
			assertEquals("/tap", up.calls().get(0).path);
			assertEquals("101", up.calls().get(0).params.get("app_id"));
		} finally {
			up.stop();
		}
	}

	@Test
	public void newerTapReplacesOlderAndTooOldOnesDropped() throws Exception {
		SdkFixture.reset(StandInNetwork.server());
		final SdkSession session = SdkFixture.session(Robolectric.buildActivity(Activity.class).setup().get());
		long now = System.currentTimeMillis();
		// Two status-10 taps of the same campaign; the later one replaces the earlier, leaving one
		// stored record with the newer tapped_at.
		session.dataStore.enqueue(tap("101", 10, now - 1000, false));
		session.dataStore.enqueue(tap("101", 10, now, false));
		assertEquals(1, stored(session).length());
		assertEquals(now, stored(session).getJSONObject(0).getLong("tapped_at"));

		// A tap dated 0 counts as too old and is removed by the loop, while the 101 tap remains.
		session.dataStore.enqueue(tap("102", 10, 0, false));
		SdkFixture.driveUntil(() -> stored(session).length() == 1);
		assertEquals("101", stored(session).getJSONObject(0).getString("app_id"));
	}
}
