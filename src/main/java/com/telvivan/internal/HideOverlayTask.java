package com.telvivan.internal;

import android.view.View;

/**
 * Runs on the UI thread. It hides the overlay without detaching or unregistering it.
 */
class HideOverlayTask implements Runnable {
	final PreludeOverlay overlay;

	HideOverlayTask(PreludeOverlay overlay) {
		this.overlay = overlay;
	}

	public void run() {
		// set the view as invisible in UI thread
		overlay.setVisibility(View.INVISIBLE);
	}
}
