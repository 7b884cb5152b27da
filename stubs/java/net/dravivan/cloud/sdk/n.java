/*
 * Stand-in for the entry class of the outside cloud ad SDK (an ad service, not served by any
 * registry): a() starts it for the activity and b() releases it; both only log.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.util.Log;

public class n {

	private Activity activity;

	public n(Activity activity) {
		this.activity = activity;
	}

	public n a() {
		Log.i("CloudAdSdk", "started for " + activity.getLocalClassName());
		return this;
	}

	public void b() {
		Log.i("CloudAdSdk", "released from " + activity.getLocalClassName());
		activity = null;
	}
}
