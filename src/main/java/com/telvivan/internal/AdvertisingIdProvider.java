package com.telvivan.internal;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id and the limit-ad-tracking flag once, through Google Play services.
 * Where Play services are absent, the id stays null and tracking is not limited. Must not be
 * created on the main thread.
 */
final class AdvertisingIdProvider {

	private static AdvertisingIdProvider instance = null;

	private String advertisingId = null;
	private boolean limitAdTracking = false;

	private AdvertisingIdProvider(Context context) {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			advertisingId = info.getId();
			limitAdTracking = info.isLimitAdTrackingEnabled();
		} catch (Exception e) {
			Logger.log(AdvertisingIdProvider.class.toString(), "Advertising id not available", e);
		}
	}

	protected static synchronized AdvertisingIdProvider getInstance(Context context) {
		if (instance == null) {
			instance = new AdvertisingIdProvider(context);
		}
		return instance;
	}

	protected String getAdvertisingId() {
		return advertisingId;
	}

	protected boolean isLimitAdTracking() {
		return limitAdTracking;
	}
}
