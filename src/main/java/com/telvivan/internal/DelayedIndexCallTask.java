package com.telvivan.internal;

/**
 * Same as DelayedCallTask, but passes the slot to onCloseWithType.
 */
class DelayedIndexCallTask implements Runnable {

	final ExView view;
	final int slot;
	
	DelayedIndexCallTask(final ExView view, int slot) {
		this.view = view;
		this.slot = slot;
	}
	
	@Override
	public void run() {
		this.view.listener.onCloseWithType(this.view.activity, slot);
	}

}
