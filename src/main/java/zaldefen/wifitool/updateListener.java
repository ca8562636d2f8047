/*
 * Click listener whose onClick ignores the clicked view and does nothing.
 */
package zaldefen.wifitool;

import android.view.View;

class updateListener implements View.OnClickListener{
    public void onClick(View v) {
    }
}
