/*
 * Defers adding the overlay by posting an AddOverlayTask through a Handler on the running thread.
 */
package com.telvivan.internal;

import android.os.Handler;

class PostShowTask implements Runnable {
	final PreludeOverlay overlay;

	PostShowTask(PreludeOverlay overlay) {
		this.overlay = overlay;
	}

	public void run() {
		new Handler().post(new AddOverlayTask(this));
	}
}
