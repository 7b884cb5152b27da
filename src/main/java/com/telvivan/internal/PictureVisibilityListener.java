/*
 * Web view picture listener that reveals a hidden view once the web view reports a measured or
 * content height.
 */
package com.telvivan.internal;

import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

class PictureVisibilityListener implements WebView.PictureListener {

	final ExView view;
	
	PictureVisibilityListener(ExView view) {
		this.view = view;
	}
	
	@Override
	public void onNewPicture(WebView webView, Picture pic) {
		// The visibility test makes this fire once per hidden period; state 4 is set together with
		// the reveal.
		if (
				(this.view.getVisibility() != View.VISIBLE)
				&&
				((webView.getHeight()>0) || (webView.getContentHeight()>0))
			  ) {
			this.view.setVisibility(View.VISIBLE);
			this.view.state = 4;
		}
	}

}
