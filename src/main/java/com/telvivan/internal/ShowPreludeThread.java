package com.telvivan.internal;

import android.app.Activity;

final class ShowPreludeThread extends Thread {
	final int preludeType;
	final Activity activity;
	final DisplayConfig listener;
	final PreludeListener dismissListener;
	
	ShowPreludeThread(final int preludeType, final Activity activity,
			final DisplayConfig listener, final PreludeListener dismissListener) {
		this.preludeType = preludeType;
		this.activity = activity;
		this.listener = listener;
		this.dismissListener = dismissListener;
	}

	@Override
	public void run() {
		Logger.log("[ShowPrelude] synchronization with other processes");
		synchronized(OverlayRegistry.overlays) {
			switch(preludeType) {
			case ExView.TYPE_FULLSCREEN:
				PreludeOverlay prepared = OverlayRegistry.getVisibleOverlay(preludeType);
				if(prepared == null) {
					Logger.log(PreludeManager.class.toString(), "preparedFullScreenPrelude was not yet initialized : we initialize it");
					prepared = new PreludeOverlay(activity, preludeType, listener, dismissListener, true);
				} else {
					prepared.setLayoutConfig(listener);
					prepared.setCallback(dismissListener);
				}
				prepared.attachActivity(activity);
				break;
			default:
			}
		}
	}
}
