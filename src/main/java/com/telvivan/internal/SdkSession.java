/*
 * Process-wide SDK session. start() validates the orientation, then either starts an InitThread
 * or, when a session with an activity exists, swaps in the new activity and orientation; instance
 * and those updates are guarded by LOCK. showPrelude runs a PreludeRunnable for slot 1 on a new
 * thread. The instance also offers px conversion, package lookup, notification queuing and a
 * private preferences store.
 */
package com.telvivan.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SdkSession {

	/**
	 * Package-private, because processStart replaces this on later start calls.
	 */
	Activity activity;
	private Context appContext;
	private String appId;
	NotificationQueue dataStore;
	/**
	 * 1 auto, 2 portrait, 3 landscape, as enforced by validateOrientation.
	 */
	private int orientation = 1;
	
	SdkSession(Activity activity, String appId, WebView webview, int orientation) {
		this.activity = activity;
		// The application context outlives activity swaps, so package and preference lookups do
		// not depend on the current activity.
		this.appContext = activity.getApplicationContext();
		this.appId = appId;
		this.dataStore = new NotificationQueue();
		this.orientation = orientation;
	}
	
	// 1: auto, 2: portrait, 3: landscape; anything else falls back to auto
	private static int validateOrientation(int orientation) {
		if((orientation!=1)
				&&
				(orientation!=3)
				&&
				(orientation!=2)) {
			Logger.error("This orientation is not available. Please use one of Exchanger.ORIENTATION_AUTO, Exchanger.ORIENTATION_LANDSCAPE and Exchanger.ORIENTATION_PORTRAIT. Will use default value.");
			// For example, 5 is logged and becomes 1.
			orientation = 1;
		}
		return orientation;
	}

	protected static int dpToPx(Context context, int dp) {
		// Adding 0.5 before truncating rounds non-negative results: 15 dp at density 1.5 gives
		// 22.5 + 0.5 = 23.
		return (int) ( ((float) (dp)) * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Ensure that start method has already been called and return the current instance
	 * @return The exchanger instance previously registered when calling start method
	 */
	protected static SdkSession getInstance() {
		synchronized(LOCK) {
			// It logs and returns null while no instance exists.
			if(instance == null) {
				Logger.error("start() method must be called before to call other methods (or an error occurred when calling start() method)");
				return null;
			}
			return instance;
		}
	}
	
	static Object LOCK = new Object();
	
	/**
	 * Launch a thread to fetch and display prelude
	 * @param activity The current activity
	 */
	private static void startProcessThread(final Activity activity, final int index, final PreludeListener callback, final DisplayConfig config) {
		// Each call starts a fresh thread; repeated calls are not merged.
		new Thread(new PreludeRunnable(index, activity, callback, config)).start();
	}
	
	private static void processStart(final Activity activity, final WebView webview, final String appId, final int orientation, final boolean checkForUpdate) {
		Logger.info("Starting Exchanger sdk");
		final long t0 = System.currentTimeMillis();
		// The latch bounds how long start waits below.
		final CountDownLatch latch = new CountDownLatch(1);
	
		synchronized(LOCK) {
			// The orientation is normalized before branching, so both paths store a validated
			// value.
			final int normalizedOrientation = validateOrientation(orientation);
		
			// An instance whose activity is null is treated like no instance and gets a new
			// InitThread.
			if(instance==null || instance.getActivity()==null) {
				new InitThread(latch,checkForUpdate,activity,appId,webview,normalizedOrientation,t0).start();
			} else {
				// Counted down here so the await below returns at once when no thread is started.
				latch.countDown();
				Logger.debug("There is already a session of Exchanger sdk : only the Activity"+ ((webview==null)?" is":" and the Webview are")+" updated");
				// A null activity returns before the await and leaves the existing instance
				// unchanged.
				if(activity==null) {
					Logger.error("activity parameter can not be null when calling Exchanger start() method");
					return;
				} else {
					instance.activity=activity;
					instance.orientation=normalizedOrientation;
				}
			}
		}
		
		try {
			// The wait is capped at 2 seconds; on timeout start simply returns.
			latch.await(2,TimeUnit.SECONDS);
		} catch(Exception e) {
			Logger.error(SdkSession.class.toString(), "Failed to wait latch in Exchanger processStart()");
		}
	}

	/**
	 * Show first potential prelude.
	 * @param activity The current activity
	 * @param callback Set to null or will be notified with all the needed info for notification to be displayed
	 */
	public static void showPrelude(final Activity activity, PreludeListener callback, DisplayConfig config) {
		Logger.debug("[ShowPrelude] showPrelude() called");
		startProcessThread(activity, 1, callback, config);
	}

	public static void start(Activity activity, String appId, int orientation, boolean renewAppControl) {
		processStart(activity, null, appId, orientation, renewAppControl);
	}

	final void checkForUpdate() {
		if(SdkSettings.checkForUpdate()) {
			Logger.debug("A new version of Exchanger SDK is available");
			// The version notice is posted to the activity's UI thread.
			activity.runOnUiThread(new VersionToast(this));
		}
	}
		
	protected static SdkSession instance = null;

	protected void queueNotification(final Notification n) {
		// Each notification is queued on its own new thread.
		new QueueNotificationThread(this,n).start();
	}
	
	protected boolean isPackageInstalled(final String packagename) {
	    PackageManager pm = appContext.getPackageManager();
	    boolean installed = false;
	    
	    // A null or empty name returns false without querying, and NameNotFoundException also
	    // leaves false.
	    if(packagename!=null && packagename.length()>0) 
	    	try {
	    		pm.getApplicationInfo(packagename, 0);
	    		installed = true;
	    	} catch (PackageManager.NameNotFoundException e) {}
	    
	    return installed;
	}
	
	protected Activity getActivity() {
		return activity;
	}

	protected String getAppId() {
		return appId;
	}

	protected int getOrientation() {
		return orientation;
	}

	protected SharedPreferences getPreferences() {
		return appContext.getSharedPreferences("EXCHANGER_SDK", Context.MODE_PRIVATE);
	}
}
