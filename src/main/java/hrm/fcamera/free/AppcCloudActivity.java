/*
 * Shows a screen of recommended apps beside a cloud ad session. onCreate sets the layout, wires
 * the close label, creates cloudSdk and starts the SdkSession. onResume rebuilds the app list and
 * then shows the prelude. The row listeners read the gameFeat field when clicked, and finish
 * releases cloudSdk after the activity finishes.
 */
package hrm.fcamera.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import com.telvivan.internal.SdkSession;

import net.dravivan.cloud.sdk.n;

public class AppcCloudActivity extends Activity {
    
	jp.basicinc.gamefeat.android.sdk.a.b gameFeat;
	
	private n cloudSdk;
	
	ProgressDialog dialog = null;
	IconLoader iconLoader;
	
	/**
	 * Fills linearLayout1 with one custom_row per entry of gameFeat.a(); onResume calls this, so each
	 * return to the screen replaces the rows.
	 */
	private void loadAppList() {

		
		// A new instance is made on every resume, so clicks on any row reach the instance from the
		// latest load.
		gameFeat = new jp.basicinc.gamefeat.android.sdk.a.b();
		
		
		
		gameFeat.a(this, true, false,false);
		gameFeat.b(this);

		LinearLayout list = (LinearLayout)findViewById(R.id.linearLayout1);
		// Drops the rows built on the previous resume so that the list is not doubled.
		list.removeAllViews();
		
		// Each map gives appIconUrl, appTitle, appDescription and hasReview for one row; an empty
		// list leaves the layout empty.
		ArrayList<HashMap> loHashList = gameFeat.a();
		for (int liCnt = 0; liCnt < loHashList.size(); liCnt++) {
			final HashMap<String, String> loMapData = (HashMap) loHashList.get(liCnt);

			// リストアイテム用のレイアウトファイル custom_row.xml を
			// LayoutInflaterクラスをつかってビューオブジェクトに変換
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.custom_row,
					null);

			
			ImageView image = (ImageView) v.findViewById(R.id.app_icon);

			// Each row gets its own loader; iconLoader keeps only the most recent one.
			iconLoader =  new IconLoader(this, (String) loMapData.get("appIconUrl"),image);
			// The download runs off the UI thread, and the icon appears whenever that row's task
			// completes.
			iconLoader.execute(new String[0]);
			
			TextView name = (TextView) v.findViewById(R.id.title);
			name.setText(loMapData.get("appTitle"));

			// テキストビューに名前をセット

			
			TextView description = (TextView) v.findViewById(R.id.description);
			description.setText(loMapData.get("appDescription"));
			
			Button review = (Button) v.findViewById(R.id.btn_review);
			
			//レビューボタンの場合はレビュー可能なもののみボタン表示
			if("0".equals(loMapData.get("hasReview"))){
				// The button is hidden only when hasReview is exactly the string "0"; a missing
				// key keeps it visible. The listener is attached either way.
				review.setVisibility(View.GONE);
			}
			review.setOnClickListener(new ReviewClickListener(this,loMapData));
			
			Button store = (Button) v.findViewById(R.id.btn_store);
			store.setOnClickListener(new StoreClickListener(this,loMapData));			
			
			list.addView(v);
		}
	}

	public void showCloudAd()
	{
		SdkSession.start(this, "YOUR_APPC_MEDIA_KEY", 2 , false);
	}
    
	@Override
	public void finish()
    {
        super.finish();
        
        // Relies on onCreate having set cloudSdk before anything calls finish.
        cloudSdk.b();
    }	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.appc_activity);
        
        TextView close = (TextView)findViewById(R.id.btnClose);
        close.setOnClickListener(new FinishClickListener(this));

        // Must run before the close label can be clicked, since finish uses cloudSdk.
        cloudSdk = new n(this).a();
        
        

		showCloudAd();


    }

    @Override
    protected void onPause() {
        super.onPause();

    }
	
    @Override
    protected void onResume() {
        super.onResume();
        loadAppList();
        // Comes after loadAppList, so the prelude is shown over a list that is already filled.
        SdkSession.showPrelude(this, null, null);
    }

}
