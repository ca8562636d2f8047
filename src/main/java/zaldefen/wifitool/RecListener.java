package zaldefen.wifitool;

import android.view.View;

/**
 * Forwards a click to the current PlayerActivity instance's recording method.
 */
class RecListener implements View.OnClickListener {
	@Override
	public void onClick(final View v) {
		PlayerActivity.getActivityContext().recording();
	}

}
