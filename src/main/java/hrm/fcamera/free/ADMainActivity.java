/*
 * Opens one of two ad screens at random as soon as it is created, then closes itself. onCreate
 * calls launchRandomAd, which draws 0, 1 or 2 from randomInt. Draws 0 and 1 both open
 * AppcCloudActivity and 2 opens the AMoAd wall, so AppcCloudActivity comes up about two times in
 * three.
 */
package hrm.fcamera.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;

public class ADMainActivity extends Activity {

	int state = 0;
	
	private void launchRandomAd() {
		int random = randomInt(0,2);
		switch (random) {
			case 0 :
				//APPC Cloud
				launchAppcCloud();
				break;
			case 1 :
				//APPC Cloud
				launchAppcCloud();
				break;
			case 2 :
				//AmoAd
				launchAdWall();
				break;

		}
		// Finishing right after startActivity keeps this screen, which has no layout, from staying
		// behind the ad screen.
		finish();
	}
	
	
	
	public int randomInt(int min, int max) {
		// Both ends are included: for (0,2) Math.random() is scaled to [0,3), floored to 0, 1 or
		// 2, then min is added.
		return (int) (Math.floor(Math.random() * (max - min + 1)) + min);
	}
	
   	public void launchAppcCloud()
   	{
    	Intent intent = new Intent(this, AppcCloudActivity.class);
    	startActivity(intent);
   	}	
	

	public void launchAdWall()
	{
		Intent intent = new Intent(this, AMoAdSdkWallActivity.class);
        intent.putExtra("appKey", "YOUR_AMOAD_APP_KEY");
        startActivity(intent);		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		launchRandomAd();
		
    }

}
