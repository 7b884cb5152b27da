package com.telvivan.internal;

/**
 * Re-shows the overlay on the UI thread, for example after an activity switch.
 */
class ShowOverlayTask implements Runnable {
	final PreludeOverlay overlay;

	ShowOverlayTask(PreludeOverlay overlay) {
		this.overlay = overlay;
	}

	public void run() {
		// get lock
		synchronized (this) {
			// remove the previous view to prevent from ghost
			if (overlay.displayed) {
				overlay.hideOverlay();
				Logger.log(PreludeOverlay.class.toString(), "Prelude removed from display because called another time");
			}
		}
		// apply any change to the orientation
		if (overlay.layout != null) {
			overlay.layout.setOrientation(overlay.config.getOrientation());
		}
		// show the view in UI thread
		overlay.showOverlay();
		Logger.log(PreludeOverlay.class.toString(), "Prelude displayed");
	}
}
