package com.shrm.camerawherever_s_premium;

import android.content.Context;

import app.lifecycle.ObservableApplication;

/**
 * The app's Application base. Editions override isLayerServiceRunning.
 */
public class AppStateApplication extends ObservableApplication {

	/**
	 * True while the service started by checkinService runs, that is until quit stops it.
	 */
	public boolean isLayerServiceRunning(Context context) {
		return serviceName != null;
	}

	/**
	 * Records the edition in the preferences, where getBooleanSetting(edition, ...) reads it back.
	 */
	public void setEdition(String edition, boolean value) {
		putBooleanSetting(edition, value);
	}
}
