/*
 * Runnable that hides the layout, detaches and destroys the view's web view, clears the reference
 * and then removes the overlay.
 */
package com.telvivan.internal;

import android.view.View;

class WebViewDestroyTask implements Runnable {
	
	final ExView view;
	
	WebViewDestroyTask(final ExView view) {
		this.view = view;
	}

	@Override
	public void run() {
		try {
			if(view.webView != null) {
				if(view.layout!=null) {
					view.layout.setVisibility(View.GONE);
					view.layout.removeView(view.webView);
				}
				view.webView.destroy();
				view.webView = null;
			}
		} catch(RuntimeException re) {
			Logger.debug(getClass().toString(), "Failed to remove the webview and to destroy it", re);
		}
		// The overlay is removed even when teardown throws a RuntimeException, because the catch
		// only logs.
		view.removeOverlay();
	}

}
