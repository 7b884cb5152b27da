/*
 * Runnable that reports a close to the view's listener, passing the view's activity.
 */
package com.telvivan.internal;

class CloseCallbackTask implements Runnable {

	final ExView view;
	
	CloseCallbackTask(final ExView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		this.view.listener.onClose(this.view.activity);
	}

}
