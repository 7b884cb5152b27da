/*
 * Runs one load for AdLoader. It keeps the last app id of the previous fullscreen impression and
 * clears the stored impressions. It then retries features and view requests up to
 * features_max_retry times, until an impression is stored, features returns null or attempts run
 * out, setting AdLoader.state along the way.
 */
package com.telvivan.internal;

import java.util.List;

import org.json.JSONException;

final class LoadThread extends Thread {
	@Override
	public void run() {

		setPriority(Thread.NORM_PRIORITY + 3);
		Logger.log("[Load] prepare process started");
		String previousAppId = null;
		// Read before the clear below, which drops the previous impression.
		if (AdLoader.impressions.get(1) != null) {
			previousAppId = ((Impression) AdLoader.impressions
					.get(1)).getLastAppId();
			Logger.log(AdLoader.class.toString(),
					"The last app id we found to send to features API is ["
							+ previousAppId + "]");
		}
		AdLoader.impressions.clear();
		// A setting of 0 or less skips the loop, leaving impressions empty.
		int fetchRetry = SdkSettings.getInt("features_max_retry");
		boolean interrupted = false;

		List fetchParams = null;
		while (AdLoader.impressions.isEmpty() && fetchRetry > 0
				&& !interrupted) {
			fetchRetry--;
			AdLoader.state = 0;
			try {
				fetchParams = AdLoader.fetchFeatures(previousAppId);
				if (fetchParams == null) {
					Logger.log(AdLoader.class.toString(),
							"No ads and no cross promotions from features API : we don't retry");
					Logger.log("[Load] no application to show");
					AdLoader.state = 0;
					// A local flag, not thread interruption: a null from fetchFeatures ends the
					// loop without retrying.
					interrupted = true;
				} else if (fetchParams.isEmpty()) {
					Logger.log(
							AdLoader.class.toString(),
							"Ads and cross promotions from features API have all"
									+ " been installed : "
									+ (fetchRetry > 0 ? "retry features API"
											: "no retry")
									+ " [retry count=" + fetchRetry + "]");
					Logger.log("[Load] all received applications are installed");
					// State 2 marks that every returned app was installed; the loop tries again
					// while attempts remain.
					AdLoader.state = 2;
				} else {
					Logger.log(
							AdLoader.class.toString(),
							"We call view API with non installed ads and/or cross"
									+ " promotions from features API");
					// Any stored impression makes the loop condition false and ends the load.
					AdLoader.loadView(fetchParams);
					if (AdLoader.impressions.isEmpty()) {
						Logger.log(
								AdLoader.class.toString(),
								"html from view API was empty : "
										+ (fetchRetry > 0 ? "retry features API"
												: "no retry")
										+ " [retry count=" + fetchRetry
										+ "]");
						Logger.log("[Load] nothing to show");
						AdLoader.state = 0;
					}
				}
			} catch (ApiException e) {
				// An API or JSON error uses up one attempt and sets state 0 before the next try.
				Logger.warn("[Load] Error when retrieving the content of the view");
				Logger.log(AdLoader.class.toString(),
						"Server request error ", e);
				AdLoader.state = 0;
			} catch (JSONException e) {
				Logger.warn("[Load] Error when retrieving the content of the view");
				Logger.log(AdLoader.class.toString(),
						"Failed to decode json response ", e);
				AdLoader.state = 0;
			}
		}
		Logger.log(AdLoader.class.toString(), "-> load() process is finished");
		Logger.log("[Load] load process finished");
	}
}
