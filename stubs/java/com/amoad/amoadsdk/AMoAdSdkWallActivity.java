/*
 * Stand-in for the ad wall screen of an outside ad service (not served by any registry): it shows
 * the app key it was opened with.
 */
package com.amoad.amoadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AMoAdSdkWallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Ad wall for app key " + getIntent().getStringExtra("appKey"));
		setContentView(text);
	}
}
