/*
 * Runnable that asks the listener whether the slot can still show on the activity and, if it
 * cannot and auto-finish is on, finishes that activity.
 */
package com.telvivan.internal;

import android.app.Activity;

final class AutoFinishTask implements Runnable {
		
	final PreludeListener callback;
	final Activity activity;
	final int slot;
	final boolean autofinish;
	
	AutoFinishTask(PreludeListener callback, final Activity activity, final int slot, boolean autofinish) {
		this.callback = callback;
		this.activity = activity;
		this.slot = slot;
		this.autofinish = autofinish;
	}
	
	@Override
	public void run() {
		boolean present = callback.canShow(activity, slot);
		// The isFinishing check keeps finish from being called on an activity that is already
		// closing.
		if(autofinish && !present && !activity.isFinishing()) {
			activity.finish();
		}
	}

}
