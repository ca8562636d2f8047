/*
 * Decodes the file named by the "path" extra with BitmapFactory and shows it in imageView1 of the
 * photoshow layout, on the main thread while the activity is created.
 */
package zaldefen.wifitool;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import gbk.cam.wifi.R;

/**
 * Shows the picture whose path comes in the "path" extra.
 */
public class PhotoShow extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshow);
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
	}
}
