package com.telvivan.internal;

import android.widget.Toast;

class VersionToast
    implements Runnable
{

    VersionToast(SdkSession sdksession)
    {
        sdk = sdksession;
    }

    public void run()
    {
        // Reads the static session at run time, not the sdk field. Duration 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(SdkSession.instance.activity, "A new version of Exchanger SDK is available", 1).show();
    }

    final SdkSession sdk;
}
