/*
 * Tests the app's own screens under Robolectric. The launcher starts one ad screen and finishes.
 * The application records the free edition, and its layer service opens the launcher. The
 * recommended-apps screen lists entries, loads icons, opens store and review links, and logs a
 * release message when closed. setUp starts the shared server before each test.
 */
package hrm.fcamera.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;
import com.telvivan.internal.StandInNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	@Before
	public void setUp() throws Exception {
		StandInNetwork.server();
	}

	@Test
	public void launcherOpensOneAdScreenAndFinishes() {
		ADMainActivity launcher = Robolectric.buildActivity(ADMainActivity.class).setup().get();
		// The launcher opens one of two ad screens, and the test accepts either.
		String opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
		assertTrue(opened, opened.equals(AppcCloudActivity.class.getName()) || opened.equals(AMoAdSdkWallActivity.class.getName()));
		assertTrue(launcher.isFinishing());
		// launchAdWall opens the wall screen carrying the appKey extra.
		launcher.launchAdWall();
		Intent wall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AMoAdSdkWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("YOUR_AMOAD_APP_KEY", wall.getStringExtra("appKey"));
	}

	@Test
	public void freeEditionRecordedAndLayerServiceOpensTheLauncher() {
		MyApplicationFree app = (MyApplicationFree) RuntimeEnvironment.getApplication();
		assertTrue(app.getBooleanSetting("FREE", false));
		assertTrue(app.isLayerServiceRunning(app));
		// The next activity the application started is the launcher; FLAG_ACTIVITY_NEW_TASK is
		// needed because it is started from a context that is not an Activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ADMainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void recommendedAppsListedWithTheirButtonsAndClose() throws Exception {
		AppcCloudActivity screen = Robolectric.buildActivity(AppcCloudActivity.class).setup().pause().resume().get();
		ViewGroup list = screen.findViewById(R.id.linearLayout1);
		// The list holds three entries; the second hides its review button, while the first shows
		// its own.
		assertEquals(3, list.getChildCount());
		View pocket = list.getChildAt(1);
		assertEquals("Pocket Weather", ((TextView) pocket.findViewById(R.id.title)).getText().toString());
		assertEquals("Today's sky in one look.", ((TextView) pocket.findViewById(R.id.description)).getText().toString());
		assertEquals(View.GONE, pocket.findViewById(R.id.btn_review).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_review).getVisibility());

		ImageView icon = pocket.findViewById(R.id.app_icon);
		// The icon loads asynchronously, so the main looper is run for up to 10 seconds until the
		// drawable is set.
		long end = System.currentTimeMillis() + 10000;
		while (icon.getDrawable() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(icon.getDrawable());

		pocket.findViewById(R.id.btn_store).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store button opens the market details page for the entry's package.
		assertEquals(Uri.parse("market://details?id=example.pocket.weather"), store.getData());
		list.getChildAt(2).findViewById(R.id.btn_review).performClick();
		// The review button opens the same kind of market URI, with reviewId=0 added.
		assertEquals(Uri.parse("market://details?id=example.tile.match&reviewId=0"), shadowOf(screen).getNextStartedActivity().getData());

		screen.findViewById(R.id.btnClose).performClick();
		assertTrue(screen.isFinishing());
		boolean released = false;
		// After close the screen is finishing, and an INFO message starting with "released" must
		// be logged under the CloudAdSdk tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CloudAdSdk")) {
			released |= item.type == Log.INFO && item.msg.startsWith("released");
		}
		assertTrue(released);
	}
}
