/*
 * Starts OVBroadcast from the intent PlayerActivity asked for, sends it real UDP datagrams on
 * loopback, and reads the activity's table devinfo by reflection. Datagrams that differ in length
 * or first four bytes are not listed, a repeat of a known camera keeps its entry, and only the
 * next status tick starts decoding. Destroying the service must end its blocking receive and
 * release the multicast lock.
 */
package zaldefen.wifitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import gbk.cam.wifi.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each test gets a freshly launched activity; stop destroys the service if a test left it running.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final PlayerActivity activity = App.start();
    private ServiceController<OVBroadcast> service;

    @After
    public void stop() {
        if (service != null)
            service.destroy();
        App.stop(activity);
    }

    /** An announcement as the camera sends it: magic, IPv4 address, name, avol. */
    private static void announce(String magic, int length, int lastByte, String name) throws Exception {
        // Bytes 0 to 3 hold the magic, 4 to 7 the address 127.0.0.lastByte, the name starts at
        // byte 8, and byte 25 is 1, which the test reads back as avol.
        byte[] data = new byte[32];
        System.arraycopy(magic.getBytes(), 0, data, 0, 4);
        data[4] = 127;
        data[7] = (byte) lastByte;
        System.arraycopy(name.getBytes(), 0, data, 8, name.length());
        data[25] = 1;
        try (DatagramSocket socket = new DatagramSocket()) {
            // A length under 32 cuts the datagram short, as for CAM2 with 31 bytes; port 2000 on
            // loopback is where the service listens here.
            socket.send(new DatagramPacket(Arrays.copyOf(data, length), length, InetAddress.getLoopbackAddress(), 2000));
        }
    }

    /** Another app installed beside this one, which broadcasts as it likes. */
    private static Context otherApp() throws Exception {
        // Installs a package in the shadow package manager so createPackageContext can return a
        // context whose broadcasts come from another package.
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "other.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        return RuntimeEnvironment.getApplication().createPackageContext("other.app", 0);
    }

    private Object entry(int j) {
        return ((Object[]) App.field(activity, "devinfo"))[j];
    }

    @Test
    public void announcedCameraIsListedAndDecodedAtTheNextTick() throws Exception {
        // the app's one-second ticks are given by hand here, so that none falls between two announcements
        ((Timer) App.field(activity, "upstatus_timer")).cancel();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1; the start command sets the service listening.
        service = Robolectric.buildService(OVBroadcast.class, intent).create().startCommand(0, 1);

        // Announcements repeat until the first is listed, since a datagram sent before the service
        // listens is lost.
        App.waitFor(() -> {
            try {
                announce("8713", 32, 1, "CAM1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            App.sleep(100);
            return "127.0.0.1".equals(App.field(entry(0), "ipaddr"));
        });
        // Of these five only CAM5 may take a new entry: the short datagram and the two other
        // magics are ignored, and CAM1 repeats entry 0.
        announce("8713", 31, 2, "CAM2");
        announce("8700", 32, 3, "CAM3");
        announce("9713", 32, 4, "CAM4");
        announce("8713", 32, 1, "CAM1");
        announce("8713", 32, 5, "CAM5");
        App.waitFor(() -> "127.0.0.5".equals(App.field(entry(1), "ipaddr")));
        // only OVBroadcast's announcements are listed, not another app's broadcast of the same action
        otherApp().sendBroadcast(new Intent("com.example.OV780wifi.devbd").putExtra("ipaddr", "127.0.0.6").putExtra("name", "CAM6"));
        App.idle();
        assertNull(App.field(entry(2), "ipaddr"));
        assertEquals("CAM1", App.field(entry(0), "name"));
        assertEquals(1, (int) App.<Integer>field(entry(0), "avol"));
        assertEquals(10, (int) App.<Integer>field(entry(0), "online"));
        // Once a camera is listed, the view button's background is the connect drawable.
        assertEquals(R.drawable.button_webcam_connect,
                shadowOf(activity.findViewById(R.id.buttonView).getBackground()).getCreatedFromResId());

        ((Handler) App.field(activity, "upstatus_handler")).sendEmptyMessage(1);
        App.idle();
        assertTrue(activity.mRenderManager.native_working[0]);
        // the one view decodes the camera listed last
        assertTrue(App.<Boolean>field(entry(1), "IsOnRender"));
        App.waitFor(() -> ((Vout[]) App.field(activity, "mVout"))[0].hasReceivedFrame);

        // the destroy ends the wait in receive, and with it the multicast lock
        WifiManager.MulticastLock lock = App.field(service.get(), "multicastLock");
        service.destroy();
        service = null;
        // The release can come after destroy returns, so the lock is polled.
        App.waitFor(() -> !lock.isHeld());
    }
}
