/*
 * Adds the overlay held by a PostShowTask to its activity's WindowManager, using the overlay's own
 * window params, then marks it displayed; any RuntimeException is logged, not thrown.
 */
package com.telvivan.internal;

import android.content.Context;
import android.view.WindowManager;

class AddOverlayTask implements Runnable {
	final PostShowTask postTask;

	AddOverlayTask(PostShowTask task) {
		postTask = task;
	}

	public void run() {
		try {
			// get window manager
			WindowManager windowManager = (WindowManager) postTask.overlay.activity.getSystemService(Context.WINDOW_SERVICE);
			Logger.log(PreludeOverlay.class.toString(),
					"Overlay ExPrelude is added to the WindowManager " + postTask.overlay.activity.hasWindowFocus() + " " + windowManager.getDefaultDisplay());
			windowManager.addView(postTask.overlay, postTask.overlay.buildWindowParams());
			// Set under the overlay's monitor, the same lock hideOverlay holds when it clears the
			// flag.
			synchronized (postTask.overlay) {
				postTask.overlay.displayed = true;
			}
		} catch (RuntimeException e) {
			Logger.logException(PreludeOverlay.class.toString(), "Failed to show the overlay", e);
		}
	}
}
