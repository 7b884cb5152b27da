package com.telvivan.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static registry keyed by view type. Overlay lists are guarded by locking the overlays map, and
 * the timer per type by timerLock.
 */
final class OverlayRegistry {

	// list of ExPrelude overlay instances currently at least refreshed but maybe not running
	static Map<Integer, List<PreludeOverlay>> overlays = new HashMap<Integer, List<PreludeOverlay>>();
	// timers used for ads/prelude refresh
	private static Map<Integer, Timer> timers = new HashMap<Integer, Timer>();
	// last refresh timer interval (same for all)
	private static long lastRefreshInterval = 0;
	// to prevent concurrent access to the refresh timers when we refresh them
	private static Object timerLock = new Object();


	/**
	 * Used to notify about new impression ready => need to prepare icons animation
	 */
	protected static void notifyPrepareStarted(int type) {
		// Hides every overlay of this type until new content is ready.
		synchronized (overlays) {
			// if at least one ExPrelude instance is running for this type of view
			if(overlays.get(type) != null && !overlays.get(type).isEmpty()) {
				Logger.log(PreludeManager.class.toString(), overlays.get(type).size()+" ExPrelude instances for notifyPrepareStarted");
				for (PreludeOverlay overlay : overlays.get(type)) {
					overlay.hideContent();
				}
			}
			// if no ExPrelude instance to update, we warn
			else {
				Logger.log(PreludeManager.class.toString(), "No ExPrelude instance for notifyPrepareStarted");
			}
		}
	}

	/**
	 * Used to load the icons of a new impression for the running PreludeOverlays and hide them meanwhile
	 */
	protected static void notifyImpression(int type, Impression impression) {
		PreludeOverlay overlay = null;
		synchronized (overlays) {
			if (hasOverlays(type)) {
				// get the element placed at the top of the stack
				overlay = overlays.get(type).get(overlays.get(type).size()-1);
			}
		}
		// checked again outside of the lock before loading the icons
		if (hasOverlays(type)) {
			// load icons images, as many as the last instance shows
			AdLoader.loadPreludeIcons(impression, overlay.getIconCount());
			// hide all ExPreludes until impression is fully loaded to prevent impression passthrough
			notifyPrepareStarted(type);
		}
	}

	/**
	 * Used to prepare running ExPreludes on new resume of an activity
	 * @param resumedActivity (new current)
	 */
	protected static void onActivityResume(Activity resumedActivity, int type, Impression impression) {
		// here we already have the new impression (set up at last run method), we need to check if we reuse it or not, based on status
		if (hasOverlays(type)) {
			// we should check if content changed before disable timer
			notifyPrepareFinished(type, impression);
			// added checks for ExView and ExPrelude if and only if at least one of them is visible
			if(isAnyOverlayVisible(resumedActivity, type)) {
				OverlayRegistry.addToNotifications(impression);
			}
		}
		// enable refresh timers now
		startRefreshTimer(resumedActivity, type);
	}

	/**
	 * Used to start thread to load overlay ExPrelude
	 * @param parent activity
	 * @param preludeType ExPrelude type
	 * @param callback
	 * @param layoutConfig initial ExPrelude view settings
	 */
	protected static void startOverlayThread(Activity parent, int preludeType, PreludeListener callback, DisplayConfig layoutConfig) {
		new ShowPreludeThread(preludeType, parent, layoutConfig, callback).start();
	}

	/**
	 * Used to start a refresh of the specified ExView or ExPrelude
	 * @param activity to base on
	 * @param type of view
	 * @param updateRunningOverlays whether running ExPrelude views are hidden first
	 */
	protected static void refreshType(Activity activity, int type, boolean updateRunningOverlays) {
		// if we need to first refresh running ExPrelude views
		if(updateRunningOverlays) {
			notifyPrepareStarted(type);
		}
		// still allow the use case where we start from a new instance of an activity
		cancelTimer(type);
		// load one ad for this type of view
		PreludeManager.prepare(activity, type);
	}

	/**
	 * Used to add an Impression to notifications
	 */
	protected static void addToNotifications(Impression impression) {
		// do nothing if impression already flagged as ready
		if (impression != null && !impression.isReady()) {
			Logger.log(PreludeManager.class.toString(), "This impression is added to notifications list " + impression.getNum());
			impression.setReady(true);
			SdkSession.getInstance().queueNotification(impression);
		}
	}

	/**
	 * Used for the overlay thread to be able to change the running view with the overlay one or refresh it
	 * @param overlay to refresh
	 */
	protected static void refreshOverlay(final PreludeOverlay overlay) {
		// cancel if no view to refresh
		if (overlay != null) {
			// start a new thread per overlay to refresh
			new NotifyPreludeThread(overlay).start();
		}
	}

	/**
	 * Used to check whether the app is in foreground:
	 * 1 - the app process is not in background,
	 * 2 - no lock is active,
	 * 3 - the screen is on
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	protected static boolean isAppInForeground(final Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

		if (processes != null) {
			String applicationProcessName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Higher importance values are less important, so anything beyond
				// IMPORTANCE_VISIBLE counts as background. A process missing from the list does
				// not fail this check.
				if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					// check for the correct process with application package name
					if (process.processName.equals(applicationProcessName)) {
						return false;
					}
				}
			}
		} else {
			// A null process list is treated as not in foreground.
			return false;
		}

		// get keyguard manager object
		final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// if the screen is locked
		if(keyguardManager.inKeyguardRestrictedInputMode()) {
			Logger.log(PreludeManager.class.toString(), "Not visible because screen is locked");
			return false;
		}
		// if the screen is off
		final PowerManager powerManager =(PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			Logger.log(PreludeManager.class.toString(), "Not visible because screen is off");
			return false;
		}
		// if not returned at this point, activity is visible
		return true;
	}

	/**
	 * Used to check whether at least one ExPrelude is visible
	 */
	@SuppressWarnings("deprecation")
	private static boolean isAnyOverlayVisible(final Context context, final int type) {
		// A locked or dark screen counts as invisible before any overlay is checked.
		synchronized (overlays) {
			Logger.log(PreludeManager.class.toString(), "Checks if at least one ExPrelude instance is visible");
			// get keyguard manager object
			final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// if the screen is locked
			if(keyguardManager.inKeyguardRestrictedInputMode()) {
				Logger.log(PreludeManager.class.toString(), "Not visible because screen is locked");
				return false;
			}
			// if the screen is off
			final PowerManager powerManager =(PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (!powerManager.isScreenOn()) {
				Logger.log(PreludeManager.class.toString(), "Not visible because screen is off");
				return false;
			}
			// if there is at least one ExPrelude instance started
			if (hasOverlays(type)) {
				for (PreludeOverlay overlay : overlays.get(type)) {
					if (overlay.isVisible()) {// first time a ExPrelude instance is visible
						Logger.log(PreludeManager.class.toString(), "Found one visible instance of ExPrelude");
						return true;
					}
				}
			}
			Logger.log(PreludeManager.class.toString(), "No visible instance of ExPrelude found");
			return false;
		}
	}

	/**
	 * Used to cancel a timer : she stops and is purged from the memory
	 * @param type
	 */
	protected static void cancelTimer(int type) {
		synchronized (timerLock) {
			if (timers.get(type) != null) {
				Logger.log(PreludeManager.class.toString(), "Running timer is canceled");
				// Timer.cancel stops future runs. Removing the entry lets the next start create a
				// fresh timer.
				timers.get(type).cancel();
				timers.remove(type);
			}
		}
	}

	/**
	 * Used to define the refresh timer interval and to trigger it for the first time if interval is greater than 0
	 * @param activity
	 * @param type of view
	 */
	static void startRefreshTimer(Activity activity, int type) {
		// prevent a refresh event while setting the timer; overlays is taken before timerLock, in the
		// order removeOverlay takes them, so the two can't deadlock
		synchronized (overlays) {
			synchronized (timerLock) {
				// trick to avoid timer issues :
				// stop it
				cancelTimer(type);

				// if session is null (SDK wasn't initiated or SDK initialization failed)
				Logger.log(PreludeManager.class.toString(), "Check if refresh timer should start for this type of view");
				if (SdkSession.getInstance() != null) {

					// condition on whether there are overlays running
					String timerKey;
					// The interval key depends on whether overlays of this type remain.
					if (hasOverlays(type)) {
						timerKey = "prelude_refresh_timing";
					} else {
						timerKey = "fullscreen_refresh_timing";
					}

					// read the timer interval value from settings
					lastRefreshInterval = SdkSettings.getLong(timerKey);
					Logger.log(PreludeManager.class.toString(), "We start the refresh timer (timer key: " + timerKey + ")");
					// if 0, timer is disabled
					if(lastRefreshInterval > 0) {
						final Timer timer = new Timer();
						// (re)start timer
						timer.scheduleAtFixedRate(createRefreshTask(activity, type), lastRefreshInterval, lastRefreshInterval);
						// At most one timer per type, since any previous one was cancelled above.
						timers.put(type, timer);
					} else {
						Logger.log(PreludeManager.class.toString(), "The refresh timer interval is set to 0 so no refresh timer started");
					}
				}
			}
		}
	}

	/**
	 * Used to remove an instance of PreludeOverlay from the list to notify
	 */
	protected static void removeOverlay(PreludeOverlay overlay) {
		if(overlay != null) {
			synchronized (overlays) {
				int type = overlay.getType();
				if (overlays.get(type) != null) {
					Logger.log(PreludeManager.class.toString(), "Remove an instance of ExPrelude from the list to notify");
					overlays.get(type).remove(overlay);

				} else {
					Logger.warn(PreludeManager.class.toString(), "This ExPrelude instance has not been added correctly to the list of ExPrelude instances to notify");
				}
				// if no overlay remain for this type
				if (!hasOverlays(type)) {
					// Takes timerLock while holding overlays. Keep this lock order everywhere to
					// avoid deadlock.
					startRefreshTimer(overlay.getActivity(), type);
				}
			}
		}
	}

	/**
	 * Used to create the refresh task for the refresh timer
	 * @param activity parent activity
	 * @param type
	 * @return
	 */
	private static TimerTask createRefreshTask(final Activity activity, final int type) {
		return new RefreshTimerTask(type, activity);
	}

	/**
	 * Used to indicate to all existing ExPrelude overlay instances that impression is ready to display
	 * @param type
	 * @param impression
	 */
	static void notifyPrepareFinished(int type, Impression impression) {
		synchronized (overlays) {
			// if at least one ExPrelude instance is running for this type of view
			if(overlays.get(type) != null && !overlays.get(type).isEmpty() && impression != null) {
				Logger.log(PreludeManager.class.toString(), overlays.get(type).size()+" ExPrelude instances for notifyPrepareFinished");

				// Index is 1-based and used only in the log.
				int index = 1;
				for (PreludeOverlay overlay : overlays.get(type)) {
					Logger.log(PreludeManager.class.toString(), "ExPrelude instance "+index+" : " + overlay + " is displayed:" + overlay.isVisible());
					// we did a refresh complete
					overlay.refresh(impression);
					index++;
				}
			}
			// if no ExPrelude instance to update, we warn
			else {
				Logger.log(PreludeManager.class.toString(), "No ExPrelude instance for notifyPrepareFinished");
			}
		}
	}

	/**
	 * Returns the first instance shown in overlay mode for this type of view, or null
	 * @return
	 */
	static PreludeOverlay getVisibleOverlay(int type) {
		// Returns the first instance in overlay mode without checking whether it is visible.
		synchronized (overlays) {
			if (overlays.get(type) != null && !overlays.get(type).isEmpty()) {
				for(PreludeOverlay overlay: overlays.get(type)) {
					if (overlay.isOverlayMode()) {
						return overlay;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Used to check if at least one overlay instance has been started.
	 * @param type
	 * @return
	 */
	private static boolean hasOverlays(int type) {
		// Reentrant, so callers already holding overlays can call this.
		synchronized (overlays) {
			return overlays.get(type) != null && !overlays.get(type).isEmpty();
		}
	}

}
