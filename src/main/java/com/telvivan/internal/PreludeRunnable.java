/*
 * Runnable that, under SdkSession.LOCK, hands one prelude request to OverlayRegistry when a
 * session exists and otherwise does nothing.
 */
package com.telvivan.internal;

import android.app.Activity;

final class PreludeRunnable
    implements Runnable
{

    PreludeRunnable(int type, Activity activity, PreludeListener preludeListener, DisplayConfig config)
    {
        this.type = type;
        this.activity = activity;
        this.preludeListener = preludeListener;
        this.config = config;
    }

    public void run()
    {
        // Because InitThread holds this lock for all of start-up, a request run during start-up
        // waits and then sees the session it created.
        synchronized(SdkSession.LOCK)
        {
            Logger.log("[ShowPrelude] initialize process");
            SdkSession sdksession = SdkSession.getInstance();
            // With no session the request is dropped without calling the listener.
            if(sdksession != null)
            {
                // Only type 1 logs as FullScreen; any other value logs as PetitBanner.
                Logger.debug(SdkSession.class.toString(), "Trying to show Prelude for " + (type == 1 ? "FullScreen" : "PetitBanner"));
                // Falls back to the session's activity when none was given
                OverlayRegistry.startOverlayThread(activity == null ? sdksession.activity : activity, type, preludeListener, config);
            }
        }
    }

    final int type;
    final Activity activity;
    final PreludeListener preludeListener;
    final DisplayConfig config;
}
