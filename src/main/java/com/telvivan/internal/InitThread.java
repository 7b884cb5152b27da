/*
 * Background start-up of the SDK session, run entirely while holding SdkSession.LOCK so other code
 * synchronizing on that lock waits until start-up ends. It releases the latch, records the
 * test-mode flag, checks the activity and the INTERNET permission, creates the session, loads
 * settings and checks the device. Then it optionally checks for an update, ensures the data store
 * worker and prepares a prelude. A failure after the session exists resets SdkSession.instance to
 * null, so later callers see no session.
 */
package com.telvivan.internal;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

final class InitThread extends Thread
{

    InitThread(CountDownLatch latch, boolean checkUpdate, Activity activity, String appId, WebView webView, int orientation, long startTime)
    {
        this.latch = latch;
        this.checkUpdate = checkUpdate;
        this.activity = activity;
        this.appId = appId;
        this.webView = webView;
        this.orientation = orientation;
        this.startTime = startTime;
    }

    public void run()
    {
        synchronized(SdkSession.LOCK)
        {
            // Counting down only once the lock is held lets a thread waiting on the latch continue
            // knowing start-up already owns LOCK.
            latch.countDown();
            // The same flag both sets test mode and enables the update check at 142.
            SdkSettings.setTestMode(checkUpdate);
            Logger.log("[Start] check activity parameter");
            if(activity == null)
            {
                Logger.error("activity parameter can not be null when calling Exchanger start() method");
                return;
            }
            Logger.log("[Start] get package manager");
            PackageManager packagemanager = activity.getPackageManager();
            Logger.log("[Start] check internet permission");
            if(packagemanager.checkPermission("android.permission.INTERNET", activity.getPackageName()) == PackageManager.PERMISSION_DENIED)
            {
                Logger.error("android.permission.INTERNET should be granted in AndroidManifest.xml to use Exchanger SDK");
                return;
            }
            Logger.log("[Start] instantiation");
            // The session is published before settings are checked, which is why the two failure
            // branches below must clear it again.
            SdkSession.instance = new SdkSession(activity, appId, webView, orientation);
            long fetchStart = System.currentTimeMillis();
            Logger.log("[Start] retrieve settings");
            // isLoaded goes through SdkSettings.getInstance, which fetches settings over the
            // network when none are held or they have expired, so this step can block.
            if(!SdkSettings.isLoaded())
            {
                Logger.warn("Initilization not possible, verify your application code and your connection to the network");
                SdkSession.instance = null;
                return;
            }
            Logger.timing(SdkSession.class.toString(), "fetch settings", fetchStart);
            Logger.log("[Start] other check");
            if(!EnvironmentChecker.isGenuineDevice(activity))
            {
                Logger.warn("This device can only be used in test mode");
                SdkSession.instance = null;
                return;
            }
            if(checkUpdate)
            {
                Logger.log("[Start] check if a new version of SDK is available");
                SdkSession.instance.checkForUpdate();
            }
            Logger.log("[Start] check background process launch");
            SdkSession.instance.dataStore.ensureWorker();
            Logger.log("[Start] start prepare process");
            // Type 1 is the value PreludeRunnable logs as FullScreen.
            PreludeManager.prepare(activity, 1);
            Logger.timing(SdkSession.class.toString(), "Exchanger start process", startTime);
        }
    }

    final CountDownLatch latch;
    final boolean checkUpdate;
    final Activity activity;
    final String appId;
    final WebView webView;
    final int orientation;
    final long startTime;
}
