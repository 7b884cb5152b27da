package hrm.fcamera.free;

import android.view.View;

import java.util.HashMap;

class StoreClickListener implements View.OnClickListener {
	final AppcCloudActivity activity;
	private final HashMap map;

	StoreClickListener(AppcCloudActivity activity,HashMap map) {
		this.activity = activity;
		this.map=map;
	}

	@Override
	public void onClick(View v) {
		// Reads activity.gameFeat at click time and passes this row's own map.
		activity.gameFeat.a(map);
	}

}
