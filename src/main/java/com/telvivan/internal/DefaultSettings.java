/*
 * Fallback string value for each setting key that SdkSettings.getValue reads when the loaded
 * settings hold no non-null value for it. A key found neither here nor in the server settings
 * resolves to null, which getInt and getLong turn into 0 and getBoolean into false.
 */
package com.telvivan.internal;

import java.util.HashMap;

/**
 * Values are strings, parsed by SdkSettings.getInt, getLong and getBoolean. A non-null server value
 * for the same key overrides them.
 */
final class DefaultSettings extends HashMap
{

    DefaultSettings()
    {
        super();

        put("connection_time_out", "60000");
        put("socket_time_out", "60000");
        put("features_max_retry", "3");
        // SdkSettings.checkForUpdate subtracts this from System.currentTimeMillis, so it counts
        // milliseconds: 1000000 ms allows at most one version check about every 16.7 minutes.
        put("version_check_interval", "1000000");
        put("check_loop_interval", "60000");
        put("install_check_period", "604800000");
        put("timing_anim_petit_banner", "250");
        put("timing_refresh_petit_banner", "30000");
        put("animation_time_out", "3000");
        put("fullscreen_radius", "10");
        put("fullscreen_percent", "85");
        put("fullscreen_portrait_percent", "90");
        put("fullscreen_landscape_percent", "120");
        put("fullscreen_outside_alpha", "100");
        put("fullscreen_margin", "5");
        put("close_button_ref_density", "240");
        put("prelude_icon_margin", "5");
        put("prelude_refresh_timing", "30000");
        put("fullscreen_refresh_timing", "180000");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other server
        // value turns this off.
        put("send_rnms", "true");
    }
}
