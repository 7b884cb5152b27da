/*
 * Under the overlays lock, prepares the full-screen prelude: it reuses the overlay OverlayRegistry
 * reports as visible for that type, updating its config and callback, or creates a new one, then
 * attaches the activity. Other types do nothing.
 */
package com.telvivan.internal;

import android.app.Activity;

final class ShowPreludeThread extends Thread {
	final int preludeType;
	final Activity activity;
	final DisplayConfig config;
	final PreludeListener callback;
	
	ShowPreludeThread(final int preludeType, final Activity activity,
			final DisplayConfig config, final PreludeListener callback) {
		this.preludeType = preludeType;
		this.activity = activity;
		this.config = config;
		this.callback = callback;
	}

	@Override
	public void run() {
		Logger.log("[ShowPrelude] synchronization with other processes");
		synchronized(OverlayRegistry.overlays) {
			switch(preludeType) {
			case ExView.TYPE_FULLSCREEN:
				PreludeOverlay prepared = OverlayRegistry.getVisibleOverlay(preludeType);
				// A new overlay receives config and callback through its constructor, so only a
				// reused one needs the setters.
				if(prepared == null) {
					Logger.log(PreludeManager.class.toString(), "preparedFullScreenPrelude was not yet initialized : we initialize it");
					prepared = new PreludeOverlay(activity, preludeType, config, callback, true);
				} else {
					prepared.setLayoutConfig(config);
					prepared.setCallback(callback);
				}
				prepared.attachActivity(activity);
				break;
			// Any type other than TYPE_FULLSCREEN falls through with nothing done.
			default:
			}
		}
	}
}
