/*
 * Stand-in for the ad network's API server, which can't be had here: an HTTP server on 127.0.0.1
 * answering the SDK's bootstrap, features, view, impression, tap and install calls in the
 * {"code": "200", "data": ...} envelope, and images as solid-colour PNG files. Its answers are
 * computed from each request and a catalog (adserver/catalog.json on the class path by default).
 * Every call is recorded with its parameters. Run alone: AdServer <port>.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {

	/** One call received: its path and its parameters, from the query and the form body. */
	public static final class Call {
		public final String path;
		public final Map<String, String> params;

		Call(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}

		@Override
		public String toString() {
			return path + " " + params;
		}
	}

	private final HttpServer server;
	private final JSONObject catalog;
	private final List<Call> calls = new ArrayList<Call>();
	private final AtomicInteger counter = new AtomicInteger();

	public AdServer(int port, JSONObject catalog) throws IOException {
		this.catalog = catalog;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static JSONObject defaultCatalog() throws IOException, JSONException {
		try (InputStream in = AdServer.class.getResourceAsStream("/adserver/catalog.json")) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		synchronized (calls) {
			calls.add(new Call(path, params));
		}
		try {
			if (path.startsWith("/images/")) {
				send(exchange, 200, "image/png", png(params));
				return;
			}
			JSONObject data;
			switch (path) {
			case "/bootstrap": data = bootstrap(params); break;
			case "/features": data = features(); break;
			case "/view": data = view(params); break;
			case "/tap": data = tap(params); break;
			case "/impression":
			case "/install": data = new JSONObject(); break;
			default:
				send(exchange, 404, "application/json", "{\"code\":\"404\",\"message\":\"no such API\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject root = new JSONObject().put("code", "200").put("data", data);
			send(exchange, 200, "application/json", root.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] nv = pair.split("=", 2);
			params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
					nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Settings valid for expire_seconds from now (UTC), and the URLs of the other APIs here. */
	private JSONObject bootstrap(Map<String, String> params) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject urls = new JSONObject();
		for (String api : Arrays.asList("features", "view", "impression", "tap", "install")) {
			urls.put(api, url("/" + api));
		}
		String userId = params.get("user_id");
		return new JSONObject()
				.put("expire", format.format(new Date(System.currentTimeMillis() + 1000L * catalog.getLong("expire_seconds"))))
				.put("urls", urls)
				.put("settings", catalog.getJSONObject("settings"))
				.put("checklist", catalog.getJSONObject("checklist"))
				.put("latest_version", catalog.getString("latest_version"))
				.put("primary_uid", catalog.getString("primary_uid"))
				.put("user_id", userId == null || userId.isEmpty() ? "user-" + counter.incrementAndGet() : userId);
	}

	/** The catalog's apps by kind: ads, targeted ads and fullscreen cross promotions. */
	private JSONObject features() throws JSONException {
		JSONArray ads = new JSONArray();
		JSONArray tAds = new JSONArray();
		JSONArray cross = new JSONArray();
		JSONArray apps = catalog.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			JSONObject item = new JSONObject().put("id", app.getString("campaign_id"))
					.put("app_id", app.getString("app_id")).put("package_name", app.getString("package_name"));
			switch (app.getString("kind")) {
			case "ad": ads.put(item); break;
			case "t_ad":
				tAds.put(item.put("attrs", new JSONObject().put("rel", app.getJSONArray("rel")).put("unrel", app.getJSONArray("unrel"))));
				break;
			default: cross.put(item);
			}
		}
		return new JSONObject().put("ads", ads).put("t_ads", tAds)
				.put("cross_promotions", new JSONObject().put("fullscreen", cross));
	}

	/** A fullscreen view of the requested apps, with its prelude icons; empty when none is known. */
	private JSONObject view(Map<String, String> params) throws JSONException {
		List<String> wanted = new ArrayList<String>();
		for (String key : Arrays.asList("ad_ids", "fullscreen_cross_promotion_ids", "t_campaign_ids")) {
			String ids = params.get(key);
			if (ids != null && !ids.isEmpty()) {
				wanted.addAll(Arrays.asList(ids.split(",")));
			}
		}
		JSONArray apps = catalog.getJSONArray("apps");
		String id = "imp-" + counter.incrementAndGet();
		StringBuilder html = new StringBuilder("<html><body><h1>Recommended</h1><ul>");
		JSONArray preludeApps = new JSONArray();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			String key = "t_ad".equals(app.getString("kind")) ? app.getString("campaign_id") : app.getString("app_id");
			if (wanted.contains(key)) {
				shown.add(app.getString("app_id"));
				html.append("<li>").append(app.getString("name")).append("</li>");
				preludeApps.put(new JSONObject().put("app_id", app.getString("app_id"))
						.put("campaign_id", app.getString("campaign_id")).put("package_name", app.getString("package_name"))
						.put("data", id + ":" + app.getString("app_id")).put("purpose", app.getInt("purpose"))
						.put("icon_image_url", url("/images/" + app.getString("app_id") + ".png?size=48&color=" + app.getString("color"))));
			}
		}
		if (shown.isEmpty()) {
			return new JSONObject();
		}
		html.append("</ul></body></html>");
		JSONObject impression = new JSONObject().put("media", params.get("media_code")).put("apps", String.join(",", shown));
		JSONObject fullscreen = new JSONObject().put("html", html.toString()).put("impression_id", id).put("impression", impression)
				.put("close_button_url", url("/images/close.png?size=32&color=505050"))
				.put("back_button_url", url("/images/back.png?size=32&color=2878c8"))
				.put("finish_button_url", url("/images/finish.png?size=32&color=c83c28"))
				.put("back_landscape_button_url", url("/images/back_landscape.png?size=32&color=2878c8"))
				.put("finish_landscape_button_url", url("/images/finish_landscape.png?size=32&color=c83c28"))
				.put("prelude", new JSONObject().put("impression_id", id + "-prelude")
						.put("impression", new JSONObject(impression.toString()).put("prelude", true)).put("apps", preludeApps));
		return new JSONObject().put("fullscreen", fullscreen);
	}

	/** Install detection is asked for paid ads, not for cross promotions. */
	private JSONObject tap(Map<String, String> params) throws JSONException {
		JSONArray apps = catalog.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (app.getString("app_id").equals(params.get("app_id"))) {
				return new JSONObject().put("detect_install", !"cross_promotion".equals(app.getString("kind")));
			}
		}
		return new JSONObject().put("detect_install", false);
	}

	private static byte[] png(Map<String, String> params) throws IOException {
		int size = params.containsKey("size") ? Integer.parseInt(params.get("size")) : 48;
		int rgb = params.containsKey("color") ? Integer.parseInt(params.get("color"), 16) : 0x808080;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		AdServer server = new AdServer(Integer.parseInt(args[0]), defaultCatalog());
		System.out.println("Ad network stand-in listening on " + server.url("/bootstrap"));
	}
}
