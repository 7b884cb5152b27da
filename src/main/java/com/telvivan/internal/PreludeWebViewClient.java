/*
 * Web view client that records the load outcome in the view's state, 2 when a page finishes and 3
 * on an error, and wakes every thread waiting on the view's lock.
 */
package com.telvivan.internal;

import android.webkit.WebView;
import android.webkit.WebViewClient;

	class PreludeWebViewClient extends WebViewClient {
		
		final ExView view;
		
		PreludeWebViewClient(ExView view) {
			this.view = view;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.debug(ExView.class.toString(), "to load in the webview",this.view.startTime);
			// The state is written before notifyAll, so woken waiters already see the finished
			// state.
			this.view.state = 2;
			synchronized(this.view.lock) {
				this.view.lock.notifyAll();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.error(ExView.class.toString(),"Error because can't display "+errorCode+" "+description+" "+failingUrl);
			this.view.state = 3;
			// The show is cancelled before waiters are woken, so they resume with the view already
			// unregistered.
			this.view.cancelShow(1,false);
			synchronized(this.view.lock) {
				this.view.lock.notifyAll();
			}
		}
	
	}
