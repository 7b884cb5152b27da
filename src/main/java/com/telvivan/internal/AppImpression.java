package com.telvivan.internal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app icon tracked through its callbacks: status 0 sends a tap, 10 sends an install, and 20
 * means finished, after which nothing more is sent. State survives restarts through toJson and
 * fromJson.
 */
final class AppImpression implements Notification {

	// guards the app history stored in the shared preferences
	private static Object lock = new Object();

	private String appId;
	private String campaignId;
	private String packageName;
	private String data;
	private String impressionId;
	private long tappedAt;
	// status in terms of callback for this impression (0: tap pending, 10: install pending, 20: finished)
	private int status;
	private int viewId;
	private int purpose;
	private boolean testMode;
	// condition whether data is from API or build by client app
	private boolean prelude = false;
	private int retryCount = 0;
	// to indicate whether this prelude instance of package_name is in app history at instantiation time
	private boolean inHistory;

	private String iconUrl;
	private Bitmap icon;

	private AppImpression() {
	}

	/**
	 * Used to build the AppImpression entity from the JSON data sent by View API in JSON format
	 * @param json
	 * @param impressionId
	 * @param viewId
	 * @param testMode
	 * @return the new instance, or null if the content is empty or invalid
	 */
	protected static AppImpression create(JSONObject json, String impressionId, int viewId, boolean testMode) {
		// Used only to log how long the build took.
		long begin = System.currentTimeMillis();
		AppImpression app = new AppImpression();
		try {
			// An empty object means the view has no content, so null is returned before any
			// required key is read.
			if(json.length() == 0) {
				Logger.log(Impression.class.toString(), "No content for this type of view");
				return null;
			}

			// app_id, purpose and icon_image_url are required, so a missing one throws and null is
			// returned. The other three default to "", which keeps campaignId non-null for
			// equals() in replaces().
			app.appId = json.getString("app_id");
			if(json.has("campaign_id") && !json.isNull("campaign_id")) {
				app.campaignId = json.getString("campaign_id");
			} else {
				app.campaignId = "";
			}
			if(json.has("package_name") && !json.isNull("package_name")) {
				app.packageName = json.getString("package_name");
			} else {
				app.packageName = "";
			}
			if(json.has("data") && !json.isNull("data")) {
				app.data = json.getString("data");
			} else {
				app.data = "";
			}
			app.purpose = json.getInt("purpose");
			app.iconUrl = json.getString("icon_image_url");
		} catch (JSONException e) {
			Logger.logException(AppImpression.class.toString(), "Error with the response from view API", e);
			Logger.error("Error in view content");
			return null;
		}

		// assume notification is related to prelude
		app.prelude = true;
		// status stays at its default 0, so with prelude set, the first response finishes this
		// instance straight away.
		app.impressionId = impressionId;
		app.viewId = viewId;
		app.testMode = testMode;

		// Computed once, at creation. getParams later sends already_installed from this value even
		// if the history changes. An empty package name gives false without reading the
		// preferences.
		app.inHistory = isInHistory(app.packageName);
		Logger.logDuration(AppImpression.class.toString(), "build app from JSON", begin);
		return app;
	}

	/**
	 * Used to set the status of this app and reset retryCount
	 * @param status
	 */
	private void setStatus(int status) {
		// Only a real change of status resets retryCount. Setting the same status again keeps the
		// count.
		if (this.status == status) {
			return;
		}
		retryCount = 0;
		this.status = status;
	}

	/**
	 * Used to add a new package_name to the local list
	 * of packages we tried to install
	 * @param packageName
	 */
	protected static void addToHistory(String packageName) {
		// syncronized to prevent conccurent access
		// from loadHistory to reload the list after we added a new entry
		synchronized (lock) {
			// load current app history as list from storage
			List<String> history = loadHistory();
			// add new package name to currently fetched list
			history.add(packageName);

			// use SDK session's prefs editor to save app history back to SharedPrefs
			SharedPreferences.Editor editor = SdkSession.getInstance().getPreferences().edit();
			// History is one string joined by ";". A package name containing ";" would load back
			// as two entries. Duplicates are not filtered, which contains() tolerates.
			editor.putString("history_list", TextUtils.join(";", history.toArray()));
			// commit() writes synchronously, so the entry is stored before the lock is released.
			editor.commit();
		}
	}

	/**
	 * Reads back exactly the keys written by toJson, and every key is required. iconUrl and icon
	 * are not stored, so they are null after a restore.
	 */
	protected static AppImpression fromJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				AppImpression app = new AppImpression();
				app.appId = jsonObject.getString("app_id");
				app.campaignId = jsonObject.getString("campaign_id");
				app.packageName = jsonObject.getString("package_name");
				app.data = jsonObject.getString("data");
				app.tappedAt = jsonObject.getLong("tapped_at");
				app.status = jsonObject.getInt("status");
				app.impressionId = jsonObject.getString("impression_id");
				app.viewId = jsonObject.getInt("view_id");
				app.purpose = jsonObject.getInt("purpose");
				app.testMode = jsonObject.getBoolean("test_mode");
				app.prelude = jsonObject.getBoolean("prelude");
				app.retryCount = jsonObject.getInt("retry_count");
				app.inHistory = jsonObject.getBoolean("is_in_history");
				return app;
			} catch (JSONException e) {
				Logger.log(AppImpression.class.toString(), "Not possible to instantiate an App from this JSONObject instance " + jsonObject.toString());
			}
		} else {
			Logger.warn(AppImpression.class.toString(), "JSONObject cannot be null to instantiate an App");
		}
		return null;
	}

	/**
	 * Used to check if we already tried to install a package from Prelude before
	 * @param packageName
	 * @return true if packageName exists in local history list, false else
	 */
	protected static boolean isInHistory(String packageName) {
		boolean inHistory = false;
		// condition added to avoid any reading of shared prefs if package_name is null or ""
		if (packageName != null && packageName.length() > 0) {
			// block with synchronized to prevent conccurent access
			synchronized (lock) {
				List<String> history = loadHistory();
				// The lookup runs under the lock shared with addToHistory, so it cannot see a
				// half-written list.
				inHistory = history.contains(packageName);
			}
		}
		return inHistory;
	}

	/**
	 * Just browse through the notifications list to check if there is any Impression with the same ID
	 * @param notifications
	 * @return true if the corresponding impression is in the list
	 */
	private boolean findMatchingImpression(List<Notification> notifications) {
		boolean match = false;
		// browse through notification for matching impact
		for (Notification notification : notifications) {
			// Only Impression entries are compared. impressionId must be non-null here.
			if (notification instanceof Impression) {
				if (impressionId.equals(((Impression)notification).getImpressionId())) {
					Logger.log(AppImpression.class.toString(), "Find the Impression corresponding to this instance " + impressionId);
					match = true;
					break;
				}
			}
		}
		return match;
	}

	/**
	 * Used to load prelude history from local storage
	 * @return
	 */
	protected static ArrayList<String> loadHistory() {
		List<?> list;
		String pkg;
		// block with synchronized to prevent conccurent access
		synchronized(lock) {
			// get history from shared prefs and split it into a list
			pkg = SdkSession.getInstance().getPreferences().getString("history_list", "");
			// An empty stored string splits into an empty array, so a fresh install has an empty
			// history.
			list = Arrays.asList(TextUtils.split(pkg, ";"));
		}
		// Copied because Arrays.asList is fixed-size, and addToHistory appends to the returned
		// list.
		return new ArrayList<String>((List<String>) list);
	}

	/**
	 * Used to save the time at which the icon was tapped by the device owner.
	 * This time will then be send to the server with the notification
	 */
	protected void markTapped() {
		// tappedAt also serves as the creation time and as the ordering used by replaces(). Status
		// is set directly, so retryCount is not reset.
		this.tappedAt = System.currentTimeMillis();
		this.status = 0;
	}

	/**
	 * Used to save the icon image to the corresponding object
	 * @param icon
	 */
	protected void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * API response callback
	 * @param response 
	 */
	@Override
	public void handleResponse(JSONObject response) {
		// Status 20 ignores any further response.
		switch(status) {
		// Prelude impression : simply track the tap
		case 0:
			if(prelude) {
				setStatus(20);
			} else {
				// A missing or null response, or a response without the flag, leaves install
				// detection on (status 10). A decode error falls through to the same result.
				if (response != null && response.has("detect_install")) {
					try {
						if (!response.getBoolean("detect_install")) {
							// detect_install flag is false
							setStatus(20);
							break;
						}
					} catch (JSONException e) {
						Logger.logException(AppImpression.class.toString(), "Failed to decode API response on success", e);
					}
				}
				// normal prelude tap, install has to be detected afterwards
				setStatus(10);
			}
			break;
			// if last call was a tap so far
		case 10:
			// install has been sent: finish and remember the package
			setStatus(20);
			// The package is recorded only after the install call succeeds, so later instances of
			// it report inHistory.
			addToHistory(packageName);
			break;
		}
	}

	/**
	 * A new impact of this instance replaces any other if appId and campaign_id are identical and if tapped_at date is more recent
	 * @param other
	 * @return true if other instance can be replaced by this instance, false else
	 */
	@Override
	public boolean replaces(Notification other) {
		// notifications of the same type, can only be themselves
		if (!(other instanceof AppImpression)) {
			return false;
		}
		// Equal tap times do not replace. Prelude instances never replace and are never replaced.
		return (appId.equals(((AppImpression)other).appId) &&
				campaignId.equals(((AppImpression)other).campaignId) &&
				testMode == ((AppImpression)other).testMode &&
				tappedAt > ((AppImpression)other).tappedAt &&
				!prelude &&
				!((AppImpression)other).prelude);
	}

	@Override
	public boolean shouldSend(List<Notification> notifications) {
		boolean enabled = false;
		// Status 20 is never sent.
		switch(status) {
		case 0: // tap is sent only once no matching impression is waiting in the list
			// The tap waits while the Impression with the same ID is still queued, so the tap goes
			// out after its impression.
			enabled = !findMatchingImpression(notifications);
			break;
		case 10: // install is sent once the package is installed
			// The install call is held back until the package is actually installed.
			enabled = SdkSession.getInstance().isPackageInstalled(packageName);
			if (!enabled) {
				Logger.log(AppImpression.class.toString(), "This app is not yet installed " + getDescription());
			}
			break;
		}
		return enabled;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(AppImpression.class.toString());
		sb.append(" packageName=[");
		sb.append(packageName);
		sb.append("]");
		sb.append(" appId=[");
		sb.append(appId);
		sb.append("]");
		sb.append(" campaignId=[");
		sb.append(campaignId);
		sb.append("]");
		sb.append(" impression_id=[");
		sb.append(impressionId);
		sb.append("]");
		sb.append(" prelude=[");
		sb.append(prelude);
		sb.append("]");
		// if not first retry attempt, add retry count to log message
		if (retryCount > 0) {
			sb.append(" retry count : " + retryCount);
		}
		return sb.toString();
	}

	/**
	 * Used to get the ID of the application
	 * @return
	 */
	protected String getAppId() {
		return this.appId;
	}

	/**
	 * Used to get the URL of the application icon
	 * @return
	 */
	protected String getIconUrl() {
		return this.iconUrl;
	}

	/**
	 * Used to get the application icon
	 * @return
	 */
	protected Bitmap getIcon() {
		return this.icon;
	}

	/**
	 * Used to release the cached icon bitmap
	 */
	protected void clearIcon() {
		if(icon != null) {
			icon = null;
		}
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject jsonObject = new JSONObject();
			// Keys must match fromJson. Icon fields are left out, so a restored instance has no
			// icon.
			jsonObject.put("app_id", appId);
			jsonObject.put("campaign_id", campaignId);
			jsonObject.put("package_name", packageName);
			jsonObject.put("data", data);
			jsonObject.put("tapped_at", tappedAt);
			jsonObject.put("status", status);
			jsonObject.put("impression_id", impressionId);
			jsonObject.put("view_id", viewId);
			jsonObject.put("purpose", purpose);
			jsonObject.put("test_mode", testMode);
			jsonObject.put("prelude", prelude);
			jsonObject.put("retry_count", retryCount);
			jsonObject.put("is_in_history", inHistory);
			return jsonObject;
		} catch (JSONException e) {
			Logger.logException(getClass().toString(), "Failed to convert to JSON Object", e);
		}
		return null;
	}

	/**
	 * Returns the params required in order to notify the API
	 */
	@Override
	public List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// add app id to request
		params.add(new BasicNameValuePair("app_id", appId));
		// add campaign id to request
		params.add(new BasicNameValuePair("campaign_id", campaignId));
		// add impression ID to request
		params.add(new BasicNameValuePair("impression_id", impressionId));
		// add data segment to request
		params.add(new BasicNameValuePair("data", data));
		// add view id to request
		params.add(new BasicNameValuePair("view_id", String.valueOf(viewId)));
		// add purpose method to request
		params.add(new BasicNameValuePair("purpose", String.valueOf(purpose)));
		// add tap time to request if on tap
		if(status == 0) {
			// Locale.ENGLISH keeps ASCII digits on any device locale. Example: tappedAt 0 gives
			// "1970/01/01 00:00:00" in GMT.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			String tapTime = formatter.format(new Date(tappedAt));
			params.add(new BasicNameValuePair("tapped_at", tapTime));
		}
		// add already installed flag to request if on install and the package was in history
		if(status == 10) {
			if (inHistory) {
				params.add(new BasicNameValuePair("already_installed", String.valueOf(1)));
			}
		}
		// add test flag to request when in test mode
		if(testMode) {
			// With testMode set, the test flag is still omitted when SdkSettings.isTestMode() is
			// true.
			if (!SdkSettings.isTestMode()) {
				// if Sandbox mode is not enabled on the current phone
				params.add(new BasicNameValuePair("test", String.valueOf(1)));
			}
		}
		// The first attempt carries no retry parameter.
		if (retryCount > 0) {
			// if non-null, we send retry count to API to indicate this is not the first attempt
			params.add(new BasicNameValuePair("retry", String.valueOf(retryCount)));
		}
		return params;
	}

	@Override
	public boolean checksInstall() {
		return true;
	}

	@Override
	public boolean isUnfinished() {
		return (status != 20);
	}

	@Override
	public long getCreationTime() {
		// Instances built by create() return 0 here until markTapped runs.
		return tappedAt;
	}

	@Override
	public String getApiName() {
		// Any status other than 0 and 10 (finished) has no API and returns null.
		String apiName = null;
		switch (status) {
		case 0 : apiName = "tap";
		break;
		case 10 : apiName = "install";
		break;
		}
		return apiName;
	}
}
