/*
 * On a separate thread, asks PreludeManager to show the overlay's type for its activity and
 * callback, passing false as the last flag.
 */
package com.telvivan.internal;

class ShowCurrentThread extends Thread {
	final PreludeOverlay overlay;

	ShowCurrentThread(PreludeOverlay overlay) {
		this.overlay = overlay;
	}

	public void run() {
		Logger.log(PreludeOverlay.class.toString(), "Click on an icon : show current ExView instance");
		// show current ExView instance
		PreludeManager.show(overlay.activity, overlay.type, overlay.callback, false);
	}
}
