/*
 * Tests AppImpression as a queued notification. The tests cover creation from an ad entry, the
 * tap-then-install steps driven by handleResponse, and whether shouldSend lets it go given the
 * queue and the installed packages. They also cover replacement of an older tap, and its request
 * parameters and stored JSON form. stored builds a complete stored record, params flattens
 * getParams into a map, and install registers a package with Robolectric's package manager. setUp
 * creates a session and turns SDK test mode off before each test.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppImpressionTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkFixture.session(activity);
		SdkSettings.setTestMode(false);
	}

	/**
	 * Each call gives the same campaign 9001 and package, so records differ only in status,
	 * prelude and tapped_at; fromJson of a record holding only app_id gives null, as the last test
	 * shows.
	 */
	private static JSONObject stored(int status, boolean prelude, long tappedAt) throws Exception {
		return new JSONObject().put("app_id", "101").put("campaign_id", "9001").put("package_name", "example.ads.racer")
				.put("data", "d").put("tapped_at", tappedAt).put("status", status).put("impression_id", "imp-1")
				.put("view_id", 3).put("purpose", 1).put("test_mode", true).put("prelude", prelude)
				.put("retry_count", 0).put("is_in_history", false);
	}

	/**
	 * A later pair with the same name overwrites an earlier one in the map.
	 */
	private static Map<String, String> params(Notification notification) {
		Map<String, String> map = new HashMap<String, String>();
		for (Object pair : notification.getParams()) {
			map.put(((NameValuePair) pair).getName(), ((NameValuePair) pair).getValue());
		}
		return map;
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void preludeTapFinishesOnItsFirstResponse() throws Exception {
		// Made by create, the tap finishes after its first response even though detect_install is
		// true, after which getApiName gives null.
		AppImpression app = AppImpression.create(new JSONObject().put("app_id", "101").put("purpose", 1)
				.put("icon_image_url", "http://127.0.0.1/i.png").put("package_name", "example.ads.racer"), "imp-1", 3, false);
		assertEquals("tap", app.getApiName());
		app.handleResponse(new JSONObject().put("detect_install", true));
		assertFalse(app.isUnfinished());
		assertNull(app.getApiName());
		// An entry holding only app_id yields no impression.
		assertNull(AppImpression.create(new JSONObject().put("app_id", "101"), "imp-1", 3, false));
	}

	@Test
	public void tapThenInstallOnceInstalledThenHistory() throws Exception {
		AppImpression app = AppImpression.fromJson(stored(0, false, 1000));
		// An empty response moves a status-0 tap on to "install", which shouldSend holds back
		// until the package is on the device.
		app.handleResponse(new JSONObject());
		assertEquals("install", app.getApiName());
		assertFalse(app.shouldSend(new ArrayList<Notification>()));
		install("example.ads.racer");
		assertTrue(app.shouldSend(new ArrayList<Notification>()));
		app.handleResponse(new JSONObject());
		assertFalse(app.isUnfinished());
		// A finished install records the package in history; a stored record flagged is_in_history
		// sends already_installed=1.
		assertTrue(AppImpression.isInHistory("example.ads.racer"));
		assertEquals("1", params(AppImpression.fromJson(stored(10, false, 1000).put("is_in_history", true))).get("already_installed"));

		AppImpression noDetect = AppImpression.fromJson(stored(0, false, 1000));
		// detect_install false ends the tap with no install step.
		noDetect.handleResponse(new JSONObject().put("detect_install", false));
		assertFalse(noDetect.isUnfinished());
	}

	@Test
	public void tapWaitsForItsImpression() throws Exception {
		AppImpression app = AppImpression.fromJson(stored(0, false, 1000));
		Impression impression = Impression.fromJson(new JSONObject().put("impression", new JSONObject())
				.put("impression_id", "imp-1").put("view_id", 3).put("creation_time", 1).put("notified", false)
				.put("num", 1).put("test_mode", false).put("prelude", true).put("retry", 0));
		List<Notification> queue = new ArrayList<Notification>(Collections.singletonList(impression));
		// The tap is held while the queue still has an impression with the same impression_id
		// imp-1, and is let go once the queue is empty.
		assertFalse(app.shouldSend(queue));
		queue.clear();
		assertTrue(app.shouldSend(queue));
	}

	@Test
	public void newerTapReplacesOlderOfTheSameCampaign() throws Exception {
		AppImpression older = AppImpression.fromJson(stored(0, false, 1000));
		AppImpression newer = AppImpression.fromJson(stored(0, false, 2000));
		// Replacement needs the same campaign, a later tapped_at and no prelude flag: 2000 over
		// 1000 replaces, the reverse does not, and neither a different campaign nor a prelude tap
		// replaces the older one.
		assertTrue(newer.replaces(older));
		assertFalse(older.replaces(newer));
		assertFalse(AppImpression.fromJson(stored(0, false, 2000).put("campaign_id", "9002")).replaces(older));
		assertFalse(AppImpression.fromJson(stored(0, true, 2000)).replaces(older));
	}

	@Test
	public void paramsAndStoredFormRoundTrip() throws Exception {
		AppImpression app = AppImpression.fromJson(stored(0, false, 0));
		Map<String, String> params = params(app);
		// tapped_at 0 is formatted as a date and time, giving the epoch.
		assertEquals("1970/01/01 00:00:00", params.get("tapped_at"));
		// With SDK test mode off, the record's own test_mode true sends test=1; with retry_count 0
		// no retry parameter is sent.
		assertEquals("1", params.get("test"));
		assertFalse(params.containsKey("retry"));
		SdkSettings.setTestMode(true);
		assertFalse(params(app).containsKey("test"));
		// The string comparison requires the copy made through toJson and fromJson to carry the
		// same keys, values and key order as the stored record.
		assertEquals(stored(0, false, 0).toString(), AppImpression.fromJson(app.toJson()).toJson().toString());
		assertNull(AppImpression.fromJson(new JSONObject().put("app_id", "101")));
	}
}
