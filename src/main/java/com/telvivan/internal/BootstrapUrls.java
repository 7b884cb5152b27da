package com.telvivan.internal;

import java.util.HashMap;

/**
 * Bootstrap settings URL for each env value returned by SdkSettings.getEnv.
 */
final class BootstrapUrls extends HashMap
{

    BootstrapUrls()
    {
        super();

        put(Integer.valueOf(0), "https://api.adnetwork.example/bootstrap");
        put(Integer.valueOf(1), "https://api-stg.adnetwork.example/bootstrap");
        put(Integer.valueOf(2), "http://api-dev.adnetwork.example/bootstrap");
    }
}
