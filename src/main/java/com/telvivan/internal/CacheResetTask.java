package com.telvivan.internal;

class CacheResetTask implements Runnable {
		
	final ExView view;
	final boolean init;
	
	CacheResetTask(ExView view, boolean init) {
		this.view = view;
		this.init = init;
	}
	
	@Override
	public void run() {
		this.view.updateButtonVisibility(this.init);
		this.view.addOverlay();
		this.view.onShow2();
		this.view.recordImpression();
		synchronized(this.view.lock) {
			this.view.lock.notifyAll();
		}
	}

}
