/*
 * Click listener that asks the current PlayerActivity instance, fetched through its static
 * accessor, to switch its display mode.
 */
package zaldefen.wifitool;

import android.view.View;

class ChangeDispMode implements View.OnClickListener {
	@Override
	public void onClick(final View v) {
		PlayerActivity.getActivityContext().changeDispMode();
	}

}
