/*
 * Shows the view in four ordered steps, then wakes every thread waiting on view.lock.
 */
package com.telvivan.internal;

class DisplayViewTask implements Runnable {
		
	final ExView view;
	final boolean closeActivity;
	
	DisplayViewTask(ExView view, boolean closeActivity) {
		this.view = view;
		this.closeActivity = closeActivity;
	}
	
	@Override
	public void run() {
		this.view.updateButtonVisibility(this.closeActivity);
		this.view.addOverlay();
		this.view.onShow();
		this.view.recordImpression();
		// notifyAll needs this monitor held, else it throws IllegalMonitorStateException.
		synchronized(this.view.lock) {
			this.view.lock.notifyAll();
		}
	}

}
