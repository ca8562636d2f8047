/*
 * Starts the app, lets three one-second ticks pass and prints the component, two sound fields read
 * by reflection, and whether the single view shows. Beyond App's launcher check it asserts
 * nothing, so only an exception or that check fails it.
 */
package zaldefen.wifitool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches PlayerActivity from the manifest, as Android would, with
 * its layout, its sounds and the camera stand-in library, and lets its timers run for a few seconds.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        PlayerActivity activity = App.start();
        for (int i = 0; i < 3; i++)
            App.tick();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + ", layout main, sounds " + App.field(activity, "music_fw") + " and " + App.field(activity, "soundCamShot")
                + ", libgoswifitool loaded, single view " + (activity.mRenderManager.LayoutMode == 1 ? "shown" : "hidden"));
        App.stop(activity);
    }
}
