/*
 * Worker that serializes show requests on showLock. It dismisses any view already registered for
 * the slot and waits for or refreshes the prepared view. It then displays that view or reports
 * that showing is not possible, and finally starts the next prepare whatever the outcome.
 */
package com.telvivan.internal;

import android.app.Activity;

final class ShowThread extends Thread {

	final Activity activity;
	final int index;
	final PreludeListener callback;
	final boolean autoFinish;
	
	ShowThread(int index, Activity activity, boolean autoFinish, PreludeListener callback) {
		this.index = index;
		this.activity = activity;
		this.autoFinish = autoFinish;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		Logger.debug("[Show] synchronization with other processes");
		synchronized(PreludeManager.showLock) {
			setPriority(7);
			synchronized(PreludeManager.viewsById) {
				// A view still registered for this slot is dismissed with code 6 before a new one
				// is shown.
				if(PreludeManager.viewsById.get(index)!=null) {
					Logger.debug(PreludeManager.class.toString(), "-->previously displayed exView is dismissed");
					((ExView)PreludeManager.viewsById.get(index)).dismiss(6);
				}
			}
			
			// Waiting out any running prepare first lets the expiry check see its result.
			PreludeManager.ensureReady(index);
			Logger.debug(PreludeManager.class.toString(), "[Show] check that content is not expired "+index);
			PreludeManager.refreshIfExpired(activity, index);
			Logger.debug(PreludeManager.class.toString(), "[Show] try to show "+index);
	
			synchronized(PreludeManager.currentLock) {
				switch(index) {
				case 1: {
					if(PreludeManager.currentPrelude!=null) {
						OverlayRegistry.notifyPrepareStarted(index);
						PreludeManager.currentPrelude.display(activity, autoFinish, callback);
						// After display the apps are cleared and the reference dropped, so one
						// prepared view is never shown twice; the next one comes from the prepare
						// at the end.
						if(PreludeManager.currentPrelude.getExData() != null) {
							PreludeManager.currentPrelude.getExData().clearApps();
						}
						PreludeManager.currentPrelude = null;
					} else {
						// The loader's state is passed along so the listener learns why nothing
						// was shown.
						ExView.notifyShowNotPossible(activity,AdLoader.getState(),callback,autoFinish);
						Logger.debug(PreludeManager.class.toString(), "-->show finish thread without displaying : nothing to display");
					}
					break;
				}
				default:
					Logger.error(PreludeManager.class.toString(), "This kind of view is not yet implemented "+index);
				}
				
			}
			// This is called while still holding showLock, so the next show waits until this
			// prepare has started, or for at most 2 seconds.
			PreludeManager.prepare(activity, index); // try prepare in all cases
		}
	}
	
}
