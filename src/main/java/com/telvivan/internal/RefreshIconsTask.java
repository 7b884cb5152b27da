package com.telvivan.internal;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Rebuilds the icon layout on the UI thread under overlay.lock. The new layout is fully built
 * before the old one is removed, so the swap happens in one step.
 */
class RefreshIconsTask implements Runnable {
	final RefreshThread refreshThread;

	RefreshIconsTask(RefreshThread refreshThread) {
		this.refreshThread = refreshThread;
	}

	public void run() {
		// lock until we have updated the content of the view
		synchronized (refreshThread.overlay.lock) {
			// read list to display
			List<AppImpression> apps = refreshThread.overlay.impression.getApps();

			// create the new content from scratch
			LinearLayout layout = new LinearLayout(refreshThread.overlay.getContext());
			// add orientation depending on main layout config
			layout.setOrientation(refreshThread.overlay.config.getOrientation());

			// add apps to the view
			Logger.log(PreludeOverlay.class.toString(), "Initialize list of icons");
			// A null or empty list still replaces the old layout and makes the overlay visible,
			// with no icons.
			if(apps != null && !apps.isEmpty()) {
				for (AppImpression app : apps) {
					// add icon to current layout
					refreshThread.overlay.addIconView(layout, app);
				}
			}

			// if a view had been created, destroy it with all content
			Logger.log(PreludeOverlay.class.toString(), "Remove previous views");
			if(refreshThread.overlay.layout != null) {
				refreshThread.overlay.removeView(refreshThread.overlay.layout);
			}

			// create the new content and replace old
			Logger.log(PreludeOverlay.class.toString(), "Create new content and replace old");
			refreshThread.overlay.layout = layout;
			refreshThread.overlay.addView(refreshThread.overlay.layout);

			// show current layout
			refreshThread.overlay.setVisibility(View.VISIBLE);

			Logger.log(PreludeOverlay.class.toString(), "If displayed, starts the timer to refresh");
		}
	}
}
