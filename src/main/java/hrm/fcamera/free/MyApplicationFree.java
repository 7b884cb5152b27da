/*
 * Sets the edition to FREE when the application starts. Each call to isLayerServiceRunning opens
 * ADMainActivity in a new task and returns true.
 */
package hrm.fcamera.free;

import android.content.Context;
import android.content.Intent;

import com.shrm.camerawherever_s_premium.AppStateApplication;

public class MyApplicationFree extends AppStateApplication {

	@Override
	public boolean isLayerServiceRunning(Context context) {
		Intent intent = new Intent(context,ADMainActivity.class);
		// The flag is needed because startActivity is called here from the application, not from
		// an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		return true;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		setEdition("FREE",true);
	}	
}
