/*
 * Downloads one image from a URL on a background thread and places it in an ImageView on the UI
 * thread. doInBackground calls loadBitmap, and onPostExecute hands that result to showBitmap.
 */
package hrm.fcamera.free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class IconLoader extends AsyncTask {

	final AppcCloudActivity activity;
	private ImageView imageView;
	private String url;

	public IconLoader(AppcCloudActivity activity, String url, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
		this.url = url;
	}

	/**
	 * 画像の読み込み
	 */
	protected Bitmap loadBitmap(String... urls) {
		Bitmap bitmap = null;
		try {
			// Reads the url field given to the constructor, not the urls arguments.
			InputStream is = new URL(url).openStream();
			// decodeStream gives null for data it cannot decode, and with the IOException path the
			// view then receives a null bitmap.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			// on failure the icon stays empty
		}
		return bitmap;
	}

	protected void showBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadBitmap((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap) result);

	}

}
