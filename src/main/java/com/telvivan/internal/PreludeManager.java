/*
 * Static coordinator for prelude views that holds the prepared slot 1 view, the views registered
 * by slot, and UI settings read from SdkSettings. prepare starts a PrepareThread that builds a
 * view while holding prepareLock. ensureReady blocks on that same lock when nothing is ready, and
 * refreshIfExpired drops expired content and prepares again. Locks stay per group: currentLock
 * guards the current views, viewsById guards itself and settingsLock guards the settings.
 */
package com.telvivan.internal;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class PreludeManager {

	/**
	 * Prepared slot 1 view waiting to be shown; ShowThread drops it after display, and
	 * createPrelude replaces it.
	 */
	static FullscreenPreludeView currentPrelude = null;
	/**
	 * Returned by getView for index 2.
	 */
	private static PetitBannerView secondaryPrelude = null;
	static Object currentLock = new Object();
	static Object prepareLock = new Object();
	static Object showLock = new Object();

	/**
	 * Guarded by synchronizing on the map itself, not currentLock; int keys are autoboxed to
	 * Integer.
	 */
	static Map viewsById = new HashMap(); 

	private static int animationTimeout;
	private static int closeButtonDensity;
	private static int fullscreenAlpha;
	private static int fullscreenMargin;
	private static int fullscreenRadius;
	private static Object settingsLock = new Object();
	/**
	 * Keys are orientation codes 1 auto, 2 portrait and 3 landscape; loadSettings replaces the
	 * whole map instead of mutating it.
	 */
	private static Map fullscreenPercents = new HashMap();
	private static int preludeIconMargin;

	protected static int getAnimationTimeout() {
		synchronized(settingsLock) {
			return animationTimeout;
		}
	}

	protected static int getCloseButtonDensity() {
		synchronized(settingsLock) {
			return closeButtonDensity;
		}
	}

	protected static int getFullscreenAlpha() {
		synchronized(settingsLock) {
			return fullscreenAlpha;
		}
	}

	/**
	 * @return Margin in dp
	 */
	protected static int getFullscreenMargin() {
		synchronized(settingsLock) {
			return fullscreenMargin;
		}
	}

	protected static int getFullscreenRadius() {
		synchronized(settingsLock) {
			return fullscreenRadius;
		}
	}

	/**
	 * @param orientation
	 * @return The percent configured for the orientation, 0 if none
	 */
	protected static int getFullscreenPercent(int orientation) {
		synchronized(settingsLock) {
			// A missing orientation yields 0, which FullscreenPreludeView turns into 90 percent.
			return (fullscreenPercents.get(orientation)!=null)?((Integer) fullscreenPercents.get(orientation)).intValue():0;
		}
	}

	protected static int getPreludeIconMargin() {
		synchronized(settingsLock) {
			return preludeIconMargin;
		}
	}

	/**
	 * @param index
	 * @return Ad view or null if reference is null
	 */
	protected static ExView getView(int index) {
		synchronized(currentLock) {
			// Only indexes 1 and 2 map to views; any other index returns null.
			switch(index) {
			case 1:
				return currentPrelude;
			case 2:
				return secondaryPrelude;
			default:
				return null;
			}
		}
	}

	protected static void setView(int index, ExView view) {
		synchronized(viewsById) {
			if(view!=null) {
				viewsById.put(index, view); // overwrites if previous value exists
			} else {
				// Passing null unregisters the slot.
				viewsById.remove(index);
			}
		}
	}

	static void createPrelude(int index, Activity activity, Impression impression, Map bitmaps) {
		// The registry hears of the impression before the view is built and of the resume only
		// after it is stored.
		OverlayRegistry.notifyImpression(index, impression.getPreludeImpression());		
		// Only index 1 builds a view; other indexes reach only the two registry notifications.
		switch(index) {
			case 1: {
				// The constructor itself already calls show(activity), so the view is built and
				// shown before it is stored here.
				final FullscreenPreludeView newPrelude = new FullscreenPreludeView(activity,impression,bitmaps);
				synchronized(currentLock) {
					// The prelude being replaced gets clearApps before it is dropped.
					if(currentPrelude!=null) {
						currentPrelude.getExData().clearApps();
					}
					currentPrelude = newPrelude;
				}
				break;
			}
		}
		OverlayRegistry.onActivityResume(activity,index,impression.getPreludeImpression());
	}

	protected static void prepare(Activity activity, int index) {
		Logger.debug("[Prepare] prepare process started");
			Logger.debug(PreludeManager.class.toString(), "->Prepare create thread");
			// The PrepareThread counts this latch down once it holds prepareLock, and the 2-second
			// cap keeps a stalled thread from blocking the caller indefinitely.
			CountDownLatch latch = new CountDownLatch(1);
			// Starting the thread under prepareLock makes this call wait for any prepare that is
			// already running.
			synchronized(prepareLock) {
				new PrepareThread(latch,index,activity).start();
			}
				try{ // wait until the prepare thread holds the prepare lock
					latch.await(2000, TimeUnit.MILLISECONDS);
				} catch(Exception ie) {
					Logger.debug(PreludeManager.class.toString(), "Error while waiting prepare",ie);
				}
	}

	protected static void show(Activity activity, int index, PreludeListener listener, boolean autoFinish) {
		if(activity==null) {
			Logger.error("[Show] Null Activity should not be passed when calling show");
			return;
		}
		ExView.notifyShow(activity, listener);
		OverlayRegistry.cancelTimer(index);
		// The show work runs on its own thread, not the caller's.
		new ShowThread(index,activity,autoFinish,listener).start();
	}

	/**
	 * Drops the current view if its content is expired and prepares a new one
	 */
	static void refreshIfExpired(Activity activity, int index) {
		boolean expired = false;
		synchronized(currentLock) {
			switch(index) {
			case 1: {
				if(currentPrelude!=null) {
					Impression impression = currentPrelude.getExData();
					// Expired content is cleared under currentLock, and the registry is told a
					// prepare is starting.
					if(impression!=null && impression.isExpired()) {
						OverlayRegistry.notifyPrepareStarted(index);
						currentPrelude = null;
						expired = true;
					}
				}
				break;
			}
			}
		}
		// This runs outside currentLock because ensureReady waits on prepareLock, which
		// PrepareThread holds while createPrelude takes currentLock; holding currentLock here
		// would deadlock.
		if(expired) {
			Logger.debug(PreludeManager.class.toString(), "This view is expired so we refresh");
			prepare(activity, index);
			Logger.debug(PreludeManager.class.toString(), "Prepare for refresh is called");
			ensureReady(index);
			Logger.debug(PreludeManager.class.toString(), "Prepare for refresh is finished");
		}
	}

	static void ensureReady(int index) {
		boolean wait = false;
		synchronized(currentLock) {
			switch(index) {
			case 1: {
				if(currentPrelude==null) {
					wait = true;
				}
				break;
			}
			}
		}
		// Entering and leaving prepareLock blocks only while a prepare is running; if none is
		// running, this returns at once even though the view is still null.
		if(wait) {
			synchronized(PreludeManager.prepareLock) {
				// The trick is just to wait for the previous prepare
				// process to finish
				Logger.debug(PreludeManager.class.toString(), "Trick to wait for prepare process to finish");
			}
		}
	}

	/**
	 * All values are read first and then swapped in together under settingsLock, so readers never
	 * see a partial set.
	 */
	static void loadSettings() {
		final int _closeDensity = SdkSettings.getInt("close_button_ref_density");
		final int _animationTimeout = SdkSettings.getInt("animation_time_out");
		final Map _fullscreenPercents = new HashMap();
		_fullscreenPercents.put(1, SdkSettings.getInt("fullscreen_percent"));
		_fullscreenPercents.put(2, SdkSettings.getInt("fullscreen_portrait_percent"));
		_fullscreenPercents.put(3, SdkSettings.getInt("fullscreen_landscape_percent"));
		final int _fullscreenRadius = SdkSettings.getInt("fullscreen_radius");
		final int _fullscreenMargin = SdkSettings.getInt("fullscreen_margin");
		final int _fullscreenAlpha = SdkSettings.getInt("fullscreen_outside_alpha");
		final int _preludeIconMargin = SdkSettings.getInt("prelude_icon_margin");

		synchronized(settingsLock) {
			closeButtonDensity = _closeDensity;
			animationTimeout = _animationTimeout;
			fullscreenPercents = _fullscreenPercents;
			fullscreenRadius = _fullscreenRadius;
			fullscreenMargin = _fullscreenMargin;
			fullscreenAlpha = _fullscreenAlpha;
			preludeIconMargin = _preludeIconMargin;
		}
	}
}
