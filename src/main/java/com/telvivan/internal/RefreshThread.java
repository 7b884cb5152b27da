/*
 * Logs the refresh on a worker thread, then hands the icon rebuild to the UI thread of the
 * overlay's current activity.
 */
package com.telvivan.internal;

class RefreshThread extends Thread {
	final PreludeOverlay overlay;

	RefreshThread(PreludeOverlay overlay) {
		this.overlay = overlay;
	}

	public void run() {
		Logger.log(PreludeOverlay.class.toString(), "Refresh prelude " + ( overlay.impression != null ? overlay.impression.getImpressionId() : "(null)" ));
		// run from activity thread to wait for update
		overlay.activity.runOnUiThread(new RefreshIconsTask(this));
	}
}
