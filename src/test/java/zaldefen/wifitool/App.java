/*
 * Launches PlayerActivity through the package's launch intent, announces a camera on loopback, and
 * drives Robolectric's paused main looper while real time passes for the app's timers. waitFor
 * polls every 50 ms for at most 200 rounds before asserting the condition. field reads private
 * fields by reflection, and stop cancels the timers and decoding so one test's threads do not run
 * on into the next.
 */
package zaldefen.wifitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts PlayerActivity as Android would, announces the camera stand-in and waits on the app's timers. */
final class App {
    /** Launches the manifest's launcher activity, as Android starts the app. */
    static PlayerActivity start() {
        return launch().get();
    }

    static ActivityController<PlayerActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("gbk.cam.wifi");
        // Fails if the manifest's launcher is another activity, so the tests start the same entry
        // point as a device.
        assertEquals(PlayerActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, launch).setup();
    }

    /** A camera on this machine announced as OVBroadcast announces it, then the app's ticks until frames arrive. */
    static PlayerActivity startStreaming() {
        PlayerActivity activity = start();
        Intent found = new Intent("com.example.OV780wifi.devbd");
        found.putExtra("ipaddr", "127.0.0.1").putExtra("name", "CAM1").putExtra("avol", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        idle();
        waitFor(() -> activity.findViewById(gbk.cam.wifi.R.id.buttonRecord).isClickable());
        return activity;
    }

    static void idle() {
        // Runs every task queued on the paused main looper so far; nothing posted there runs
        // without this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's timers tick each second. */
    static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms bound the wait near ten seconds; the final assert reports a
        // condition that never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the one-second timer tick once more. */
    static void tick() {
        sleep(1000);
        idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, so the
            // field must be declared there.
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the streams and the timers, which the app keeps until its process exits. */
    static void stop(PlayerActivity activity) {
        ((Timer) field(activity, "upstatus_timer")).cancel();
        Timer hardSnap = field(activity, "hardSnap_timer");
        if (hardSnap != null)
            hardSnap.cancel();
        // Indices 0 to 3 are ended, whether or not each one decodes.
        for (int i = 0; i < 4; i++)
            activity.endDecoding(i);
    }
}
