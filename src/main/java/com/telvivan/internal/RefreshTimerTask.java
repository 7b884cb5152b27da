/*
 * Timer task that refreshes one overlay type each time it fires, only while the app is in the
 * foreground for the stored activity; otherwise that tick is skipped and only logged.
 */
package com.telvivan.internal;

import android.app.Activity;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
	final int exViewType;
	final Activity activity;
	
	RefreshTimerTask(final int exViewType, final Activity activity) {
		this.exViewType = exViewType;
		this.activity = activity;
	}

	@Override
	public void run() {
		Logger.log(PreludeManager.class.toString(), "It is time for a refresh for typeExView " + exViewType);
		// Checked at every firing, so a backgrounded app skips refreshes until it returns.
		if(OverlayRegistry.isAppInForeground(activity)) {
			Logger.log(PreludeManager.class.toString(), "App is visible so we refresh");
			OverlayRegistry.refreshType(activity, exViewType, false);
		} else {
			Logger.log(PreludeManager.class.toString(), "App is not possible so we don't refresh");
		}
	}
}
