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
        // Reads the static session at run time, not the sdk field.
        Toast.makeText(SdkSession.instance.activity, "A new version of Exchanger SDK is available", Toast.LENGTH_LONG).show();
    }

    final SdkSession sdk;
}
