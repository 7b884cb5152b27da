/*
 * Background worker that holds PreludeManager.prepareLock for its whole run while it loads content
 * for a slot, refreshes the UI settings and builds the prelude view through createPrelude.
 */
package com.telvivan.internal;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

final class PrepareThread extends Thread {

	final Activity activity;
	final int index;
	final CountDownLatch latch;
	
	PrepareThread(final CountDownLatch latch, int index, Activity activity) {
		this.latch = latch;
		this.index = index;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		synchronized(PreludeManager.prepareLock) {
			// Counting down first lets prepare() return as soon as this thread owns the lock, so
			// later ensureReady calls block until this run ends.
			latch.countDown();
			Logger.debug("[Prepare] synchronization with other processes");
			
			setPriority(7);
	
			Logger.debug("[Prepare] preload content");
			AdLoader.startLoad();
			Logger.debug("[Prepare] get preloaded content");
			Impression impression = AdLoader.getImpression(index);
			
			// With no impression, it returns without loading settings or creating a view, and
			// releasing the lock frees waiters while the current view is still null.
			if(impression==null) {
				Logger.debug("[Prepare] failed to get content to show");
				Logger.debug(PreludeManager.class.toString(), "-->Prepare finish thread without displaying : nothing to show");
				return;
			}
			
			Logger.debug("[Prepare] fetch UI settings");
			// Settings load before createPrelude because the FullscreenPreludeView constructor
			// reads the percent, alpha, margin and radius.
			PreludeManager.loadSettings();
			
			Logger.debug("[Prepare] check for bitmap");
			Map bitmaps = AdLoader.getBitmaps(index);
			
			Logger.debug("[Prepare] instantiate desired view and manage prelude for impression id "+impression.getImpressionId());
			PreludeManager.createPrelude(index, activity, impression, bitmaps);
			
			Logger.debug(PreludeManager.class.toString(), "-->Prepare finish thread");
			Logger.debug("[Prepare] Prepare process finished");
		}
	}

}
