package com.telvivan.internal;

/**
 * Same as CloseCallbackTask, but passes the slot to onCloseWithType.
 */
class CloseWithTypeCallbackTask implements Runnable {

	final ExView view;
	final int slot;
	
	CloseWithTypeCallbackTask(final ExView view, int slot) {
		this.view = view;
		this.slot = slot;
	}
	
	@Override
	public void run() {
		this.view.listener.onCloseWithType(this.view.activity, slot);
	}

}
