/*
 * Sends a tap on one icon view to its overlay, together with the AppImpression that icon was built
 * for.
 */
package com.telvivan.internal;

import android.view.View;

class IconClickListener implements View.OnClickListener {
	final PreludeOverlay overlay;
	final AppImpression impression;

	IconClickListener(PreludeOverlay overlay, AppImpression impression) {
		this.overlay = overlay;
		this.impression = impression;
	}

	public void onClick(View v) {
		overlay.onIconClicked(impression);
	}
}
