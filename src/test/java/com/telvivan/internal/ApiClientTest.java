/*
 * Exercises ApiClient.requestJson against a local HttpServer with four contexts: a success reply,
 * a reply whose JSON carries an error code, a non-JSON reply, and a redirect to the success
 * context. The /ok handler copies the request's Authorization header and body into instance
 * fields, so the test can check the OAuth header and the form parameters the client adds. The test
 * clears body before the redirect so that the last check sees only the redirected request.
 */
package com.telvivan.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	private String authorization;
	private String body;

	/**
	 * The declared length comes from the UTF-8 bytes rather than the character count, so it
	 * matches what is written.
	 */
	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Passes only when requestJson throws ApiException; a normal return reaches fail, with the URL
	 * as the message.
	 */
	private static void assertRefused(ApiClient client, String url) {
		try {
			client.requestJson(url, null, true);
			fail(url);
		} catch (ApiException expected) {
		}
	}

	@Test
	public void dataOnSuccessApiExceptionOnErrorCodeOrBadJsonRedirectFollowed() throws Exception {
		SdkFixture.reset(StandInNetwork.server());
		SdkSession session = SdkFixture.session(Robolectric.buildActivity(Activity.class).setup().get());
		// Port 0 lets the system choose a free port, which is read back into base so the contexts
		// and the redirect Location use the real address.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/ok", exchange -> {
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer(exchange, 200, "{\"code\":\"201\",\"data\":{\"user_id\":\"u-42\",\"x\":1}}");
		});
		http.createContext("/busy", exchange -> answer(exchange, 200, "{\"code\":\"503\",\"message\":\"busy\"}"));
		http.createContext("/bad", exchange -> answer(exchange, 200, "<html>"));
		http.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", base + "/ok");
			answer(exchange, 302, "");
		});
		http.start();
		try {
			ApiClient client = ApiClient.getInstance();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("app_id", "101"));
			// requestJson returns the data object, so x reads 1, and the user_id inside data is
			// saved in the session's preferences, as the next assertion checks.
			assertEquals(1, client.requestJson(base + "/ok", params, true).getInt("x"));
			assertEquals("u-42", session.getPreferences().getString("user_id", null));
			assertTrue(authorization, authorization.startsWith("OAuth realm=\"\",oauth_consumer_key="));
			assertTrue(authorization, authorization.contains("oauth_signature_method=\"HMAC-SHA1\""));
			assertTrue(body, body.startsWith("app_id=101&"));
			assertTrue(body, body.contains("&media_code=media-1&orientation=1&"));
			assertTrue(body, body.contains("&android_id="));

			// /busy answers with HTTP 200 yet its JSON code is 503, so the refusal comes from the
			// code in the envelope, not from the HTTP status.
			assertRefused(client, base + "/busy");
			assertRefused(client, base + "/bad");
			// Cleared so the assertion below proves the body was sent again through the 302 rather
			// than left over from the first /ok call.
			body = null;
			assertEquals(1, client.requestJson(base + "/moved", params, true).getInt("x"));
			assertTrue(body, body.startsWith("app_id=101&"));
		} finally {
			http.stop(0);
		}
	}
}
