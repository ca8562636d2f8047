/*
 * Hosts one FragmentOnline in the activity's content area.
 */
package zaldefen.wifitool.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows FragmentOnline, the pictures in DCIM, over the whole screen.
 */
public class MainFragmentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so adding only on a fresh
        // start avoids a second list.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentOnline())
                    .commit();
        }
    }
}
