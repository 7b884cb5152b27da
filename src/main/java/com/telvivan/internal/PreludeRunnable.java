package com.telvivan.internal;

import android.app.Activity;

final class PreludeRunnable
    implements Runnable
{

    PreludeRunnable(int i, Activity activity, PreludeListener preludelistener, DisplayConfig displayconfig)
    {
        type = i;
        activity_ = activity;
        preludeListener = preludelistener;
        callback = displayconfig;
    }

    public void run()
    {
        // LOCK makes this wait for a running initialization. Without a session it does nothing.
        synchronized(SdkSession.LOCK)
        {
            Logger.log("[ShowPrelude] initialize process");
            SdkSession sdksession = SdkSession.getInstance();
            if(sdksession != null)
            {
                // Type 1 is logged as FullScreen and any other value as PetitBanner.
                Logger.debug(SdkSession.class.toString(), (new StringBuilder()).append("Trying to show Prelude for ").append(type == 1 ? "FullScreen" : "PetitBanner").toString());
                Activity target = activity_;
                // Falls back to the session's activity when none was given
                OverlayRegistry.startOverlayThread(target == null ? sdksession.activity : target, type, preludeListener, callback);
            }
        }
    }

    final int type;
    final Activity activity_;
    final PreludeListener preludeListener;
    final DisplayConfig callback;
}
