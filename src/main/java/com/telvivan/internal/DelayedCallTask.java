package com.telvivan.internal;

/**
 * Calls listener.onClose with the view's Activity; listener must be set when this runs.
 */
class DelayedCallTask implements Runnable {

	final ExView view;
	
	DelayedCallTask(final ExView view) {
		this.view = view;
	}
	
	@Override
	public void run() {
		this.view.listener.onClose(this.view.activity);
	}

}
