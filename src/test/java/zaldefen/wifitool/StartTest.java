/*
 * Robolectric tests of how PlayerActivity starts, how it handles the back key and what happens
 * when it is destroyed. JUnit makes a new instance for each test, so the field initializers launch
 * a fresh activity through App.launch every time. The @After hook hands that same activity to
 * App.stop. The destroy test swaps in a SecurityManager for the length of the destroy call only,
 * so that the exit the activity requests can be recorded instead of ending the test JVM.
 */
package zaldefen.wifitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.security.Permission;

import gbk.cam.wifi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final ActivityController<PlayerActivity> controller = App.launch();
    private final PlayerActivity activity = controller.get();
    /**
     * Stays null unless checkExit runs, so the final assertion fails if destroy never asks to
     * exit.
     */
    private Integer exitStatus;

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

        // Reads the service intent queued during launch, before any test has taken it from the
        // shadow's queue.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OVBroadcast.class.getName(), service.getComponent().getClassName());
        assertEquals("0", service.getStringExtra(OVBroadcast.KEY_ALERT_MODE));
    }

    @Test
    public void backKeySendsTheAppToTheBackground() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The back key moves the task to the background rather than finishing the activity.
        assertTrue(!activity.isFinishing());
    }

    /** Closing stops the service it started and asks for the process to end; the exit is refused here. */
    @Test
    @SuppressWarnings("removal")
    public void destroyStopsTheServiceAndEndsTheProcess() {
        // Taken before destroy so that the stop intent can be matched against it afterwards.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The empty checkPermission lets every other check pass, including the later
        // setSecurityManager(null). The throw in checkExit stops System.exit from ending the test
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit");
            }
        });
        // The SecurityException from checkExit comes out of destroy as a RuntimeException and is
        // swallowed here. The finally block removes the manager so later tests run without it.
        try {
            controller.destroy();
        } catch (RuntimeException refused) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), exitStatus);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull(stopped);
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the alert-mode extra does not affect the match.
        assertTrue(stopped.filterEquals(started));
    }
}
