/*
 * Tests Impression.create on a /view-style response with button URLs and a nested prelude, its
 * refusal of incomplete responses, and copy, which turns the prelude into a stand-alone
 * impression. viewResponse builds the response with two prelude apps, and setUp installs a session
 * before each test.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {

	@Before
	public void setUp() {
		SdkFixture.session(Robolectric.buildActivity(Activity.class).setup().get());
	}

	/**
	 * Apps 101 and 102 each get campaign "c" plus their id, giving c101 and c102.
	 */
	private static JSONObject viewResponse() throws Exception {
		JSONArray apps = new JSONArray();
		for (String id : new String[] {"101", "102"}) {
			apps.put(new JSONObject().put("app_id", id).put("campaign_id", "c" + id).put("purpose", 1)
					.put("icon_image_url", "http://127.0.0.1/" + id + ".png"));
		}
		return new JSONObject().put("html", "<p>ads</p>").put("impression_id", "imp-7")
				.put("impression", new JSONObject().put("k", "v"))
				.put("close_button_url", "http://127.0.0.1/close.png").put("finish_button_url", "http://127.0.0.1/f.png")
				.put("prelude", new JSONObject().put("impression_id", "imp-7p").put("impression", new JSONObject().put("p", 1))
						.put("apps", apps));
	}

	@Test
	public void builtFromViewResponseWithPreludeAppsAndButtons() throws Exception {
		// isExpired is false right after create.
		Impression impression = Impression.create(viewResponse(), 1, false, 60000);
		assertEquals("<p>ads</p>", impression.getHtml());
		assertEquals(1, impression.getViewId());
		// Button index 0 holds the close URL and index 2 the finish URL; the response gives
		// nothing for index 1.
		assertTrue(impression.hasButtonUrl(0));
		assertFalse(impression.hasButtonUrl(1));
		assertEquals("http://127.0.0.1/f.png", impression.getButtonUrl(2));
		Impression prelude = impression.getPreludeImpression();
		assertEquals("imp-7p", prelude.getImpressionId());
		assertEquals(2, prelude.getApps().size());
		assertEquals("102", ((AppImpression) prelude.getApps().get(1)).getAppId());
		assertFalse(impression.isExpired());

		// create gives null for an empty response, for an empty html and for a missing
		// impression_id.
		assertNull(Impression.create(new JSONObject(), 1, false, 60000));
		assertNull(Impression.create(viewResponse().put("html", ""), 1, false, 60000));
		JSONObject noId = viewResponse();
		noId.remove("impression_id");
		assertNull(Impression.create(noId, 1, false, 60000));
	}

	@Test
	public void copyHoldsThePreludeContentNotYetReady() throws Exception {
		Impression impression = Impression.create(viewResponse(), 1, true, 60000);
		impression.getPreludeImpression().setNum(2);
		impression.getPreludeImpression().setReady(true);
		// The copy takes the prelude's id, num 2, apps and impression object, but comes back not
		// ready even though the prelude was set ready, and reports view id 3.
		Impression copy = impression.copy();
		assertNotNull(copy);
		assertFalse(copy.isReady());
		assertEquals("imp-7p", copy.getImpressionId());
		assertEquals(3, copy.getViewId());
		assertEquals(2, copy.getNum());
		assertEquals(2, copy.getApps().size());
		assertEquals("{\"p\":1}", copy.getImpression().toString());
		// The fourth parameter carries num, so its value after the equals sign is 2.
		assertEquals("2", copy.getParams().get(3).toString().split("=")[1]);
		// The prelude, which holds no nested prelude, copies to null.
		assertNull(impression.getPreludeImpression().copy());
	}
}
