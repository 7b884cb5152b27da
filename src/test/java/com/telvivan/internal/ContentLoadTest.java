/*
 * Runs one full AdLoader.startLoad against the server with one catalog package already installed.
 * It then checks the order of requests, the ids sent to /view, the rnms parameter after decryption
 * and decompression, and the built impression's HTML, prelude apps and bitmaps. mark limits the
 * checks to calls made after the session is set up.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Base64;

import adserver.AdServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentLoadTest {

	@Test
	public void featuresThenViewThenImpressionWithPreludeAndButtons() throws Exception {
		AdServer server = StandInNetwork.server();
		SdkFixture.reset(server);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SdkFixture.session(activity);
		PackageInfo installed = new PackageInfo();
		installed.packageName = "example.ads.garden";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		// Calls recorded before the load are skipped by starting the list at this index.
		int mark = server.calls().size();

		AdLoader.startLoad();
		Impression impression = AdLoader.getImpression(1);

		List<String> paths = new ArrayList<String>();
		AdServer.Call view = null;
		for (AdServer.Call call : server.calls().subList(mark, server.calls().size())) {
			paths.add(call.path);
			// Keeps the last /view call; if a path never appears, indexOf gives -1 and the order
			// checks fail.
			view = call.path.equals("/view") ? call : view;
		}
		assertTrue(paths.toString(), paths.indexOf("/features") < paths.indexOf("/view"));
		assertTrue(paths.indexOf("/view") < paths.indexOf("/images/close.png"));
		assertEquals("101", view.params.get("ad_ids"));
		assertEquals("102", view.params.get("ad_inst_ids"));
		assertEquals("9001", view.params.get("campaign_ids"));
		assertEquals("9003", view.params.get("t_campaign_ids"));
		assertEquals("104", view.params.get("fullscreen_cross_promotion_ids"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY_000".getBytes("UTF-8"), "AES"));
		// rnms arrives as Base64 without line wraps over AES/ECB ciphertext whose plaintext is
		// gzip data, so the steps run in reverse: decode, decrypt, then gunzip.
		byte[] rnms = cipher.doFinal(Base64.decode(view.params.get("rnms"), Base64.NO_WRAP));
		assertEquals("hrm.fcamera.free", new String(new GZIPInputStream(new ByteArrayInputStream(rnms)).readAllBytes(), "UTF-8"));

		// One catalog app's name appears in the HTML and another's does not; the prelude carries
		// three apps, and bitmaps are kept under keys 0 to 4.
		assertTrue(impression.getHtml().contains("Neon Racer"));
		assertFalse(impression.getHtml().contains("Tiny Garden"));
		assertEquals(3, impression.getPreludeImpression().getApps().size());
		assertEquals(new HashSet<Object>(Arrays.asList(0, 1, 2, 3, 4)), AdLoader.getBitmaps(1).keySet());
	}
}
