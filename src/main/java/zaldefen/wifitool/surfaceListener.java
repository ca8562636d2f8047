/*
 * Handles taps on the four GL views. A tap on a different view makes it current in the render
 * manager and, if that slot is working, moves audio to it. A tap on the current view instead
 * toggles the controls: ShowCtrl gets the flag's old value, ShowCtrl2 gets false, and IsShow
 * flips.
 */
package zaldefen.wifitool;

import android.view.View;

class surfaceListener implements View.OnClickListener {
    private boolean IsShow = false;
    private long cur_time = 0;
    private long last_time = 0;
    private int idxchanged=0;

    public void onClick(View v)
    {
        // Saved before the loop so the tap can be compared with the previous selection.
        int old_idx = PlayerActivity.getActivityContext().mRenderManager.curIdx;
        for(int i=0;i<4;i++) {
            if(v != PlayerActivity.getActivityContext().mGLView[i])
                continue;
            PlayerActivity.getActivityContext().mRenderManager.curIdx = i;
            if (PlayerActivity.getActivityContext().mRenderManager.native_working[PlayerActivity.getActivityContext().mRenderManager.curIdx]) {
                // audio follows the selected view while it is playing
                PlayerActivity.getActivityContext().mRenderManager.audioIdx = i;
            }
            break;
        }
        cur_time = System.currentTimeMillis();
        last_time = cur_time;
        // A view not among mGLView leaves curIdx unchanged, so it counts as a repeat tap and also
        // toggles. With IsShow false, the first repeat tap calls ShowCtrl(false) and sets IsShow
        // true; the next calls ShowCtrl(true) and sets it back to false.
        if(old_idx!= PlayerActivity.getActivityContext().mRenderManager.curIdx)
        {
            idxchanged = 0;
        }else
        {
            idxchanged ++;
            if(IsShow) {
                PlayerActivity.getActivityContext().ShowCtrl(IsShow);
                PlayerActivity.getActivityContext().ShowCtrl2(false);
                IsShow = false;
            }
            else  {
                PlayerActivity.getActivityContext().ShowCtrl(IsShow);
                PlayerActivity.getActivityContext().ShowCtrl2(false);
                IsShow = true;
            }
        }
    }
}
