package zaldefen.wifitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import gbk.cam.wifi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PlayerActivity activity = App.start();

    @After
    public void stop() {
        App.stop(activity);
    }

    @Test
    public void startShowsTheSingleViewAndAsksForTheService() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.single_view).getVisibility());
        for (int id : new int[] {R.id.surface_view, R.id.surface_view1, R.id.surface_view2, R.id.surface_view3})
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ScrollView1).getVisibility());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OVBroadcast.class.getName(), service.getComponent().getClassName());
        assertEquals("0", service.getStringExtra(OVBroadcast.KEY_ALERT_MODE));
    }

    @Test
    public void backKeySendsTheAppToTheBackground() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(!activity.isFinishing());
    }
}
