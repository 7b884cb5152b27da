/*
 * Closes the given AppcCloudActivity when the view is clicked, which runs that activity's own
 * finish override.
 */
package hrm.fcamera.free;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final AppcCloudActivity activity;

	FinishClickListener(AppcCloudActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
