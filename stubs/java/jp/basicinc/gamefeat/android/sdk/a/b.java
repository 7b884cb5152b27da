/*
 * Stand-in for the list class of the outside ad-list service (no registry serves it), with only
 * the members the app calls. Its rows come from gamefeat/apps.json on the class path; each row's
 * icon is a PNG file beside it.
 */
package jp.basicinc.gamefeat.android.sdk.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class b {

	private Context context;
	private final ArrayList<HashMap> rows = new ArrayList<HashMap>();

	/** Keeps the context that opens the store and review pages; the flags are not used here. */
	public void a(Context context, boolean first, boolean second, boolean third) {
		this.context = context;
	}

	/** Loads the rows, each icon file name turned into the URL of that file as appIconUrl. */
	public void b(Context context) {
		rows.clear();
		try (InputStream in = b.class.getResourceAsStream("/gamefeat/apps.json")) {
			JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				for (Iterator<String> keys = item.keys(); keys.hasNext();) {
					String key = keys.next();
					row.put(key, item.getString(key));
				}
				row.put("appIconUrl", String.valueOf(b.class.getResource("/gamefeat/" + row.remove("appIcon"))));
				rows.add(row);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("gamefeat/apps.json can't be read", e);
		}
	}

	public ArrayList<HashMap> a() {
		return rows;
	}

	/** Opens the row's store page. */
	public void a(HashMap row) {
		open((String) row.get("storeUrl"));
	}

	/** Opens the row's review page. */
	public void b(HashMap row) {
		open((String) row.get("reviewUrl"));
	}

	private void open(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
