/*
 * Robolectric tests of the camera view stored at index 4 of the activity's mVout array, which is
 * read by reflection through App.field. Taps and the View button are driven with performClick.
 * Drags and pinches are built as MotionEvents and dispatched to single_view. The renderer is given
 * a dynamic-proxy GL10 that logs every call, and call() looks up the arguments of the last call
 * with a given name. Each test starts its own activity and @After stops it.
 */
package zaldefen.wifitool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import gbk.cam.wifi.R;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera views: tap, display mode, gestures and drawing. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    /**
     * Assigned inside each test, because some tests start a plain activity and others a streaming
     * one.
     */
    private PlayerActivity activity;

    @After
    public void stop() {
        App.stop(activity);
    }

    private Vout single() {
        return ((Vout[]) App.field(activity, "mVout"))[4];
    }

    /** Records the GL calls the renderer makes, as the host's GL10 would receive them. */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * The proxy returns null for every GL call. For glGenTextures it writes 7 into the array
     * passed as the second argument, so the renderer is handed a nonzero texture id.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                calls.add(new Object[] {method.getName(), args});
                if (method.getName().equals("glGenTextures"))
                    ((int[]) args[1])[0] = 7;
                return null;
            });

    private Object[] call(String name) {
        // Keeps overwriting the match, so the result holds the arguments of the latest call. It is
        // null if the method was never called.
        Object[] found = null;
        for (Object[] c : calls)
            if (c[0].equals(name))
                found = (Object[]) c[1];
        return found;
    }

    @Test
    public void tappingTheSingleViewHidesAndShowsTheControlBar() {
        activity = App.start();
        View control = activity.findViewById(R.id.control);
        activity.findViewById(R.id.single_view).performClick();
        assertEquals(View.GONE, control.getVisibility());
        activity.findViewById(R.id.single_view).performClick();
        assertEquals(View.VISIBLE, control.getVisibility());
    }

    @Test
    public void viewButtonCyclesTheDisplayModeOnlyWhileStreaming() {
        activity = App.start();
        activity.findViewById(R.id.buttonView).performClick();
        // Before streaming starts the button leaves the mode at 0.
        assertEquals(0, single().dispmode);
        App.stop(activity);

        activity = App.startStreaming();
        // The expected sequence 1, 2, 0 shows the mode wrapping after 2. Clearing chgdispmode
        // before each click proves that the click itself sets it.
        for (int mode : new int[] {1, 2, 0}) {
            single().chgdispmode = false;
            activity.findViewById(R.id.buttonView).performClick();
            assertEquals(mode, single().dispmode);
            assertTrue(single().chgdispmode);
        }
    }

    private void touch(int action, float... xy) {
        // Coordinates come as x,y pairs. An odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.findViewById(R.id.single_view).dispatchTouchEvent(event);
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void pinch(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, 400 - from / 2, 240);
        // Shifting 1 into the pointer-index bits marks the second pointer as the one going down or
        // up. Both fingers stay centred on (400,240); for example, from = 100 puts them at 350 and
        // 450.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 - from / 2, 240, 400 + from / 2, 240);
        touch(MotionEvent.ACTION_MOVE, 400 - to / 2, 240, 400 + to / 2, 240);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400 - to / 2, 240, 400 + to / 2, 240);
    }

    @Test
    public void gesturesPanSetVolumeAndBrightnessAndZoom() {
        activity = App.startStreaming();
        single().onSurfaceChanged(gl, 800, 480);
        assertEquals(1.6f, single().bestRatio, 1e-4); // 640x240 fits 800x480 at 1.25, fills it at 2

        drag(400, 240, 50, 20);
        // A drag of +50,+20 is stored as x offset -50 and y offset +20, while mxoffset stays 0.
        assertEquals(-50, single().lastxoff, 1e-4);
        assertEquals(20, single().lastyoff, 1e-4);
        assertEquals(0, single().mxoffset, 1e-4);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Integer division, so step is the largest whole number of volume units in a fifth of the
        // maximum.
        int step = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5;
        drag(790, 240, 0, -80); // up the right edge by a fifth of 400 px
        assertEquals(5 + step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        drag(10, 300, 0, -100); // up the left edge
        // 100 px up the left edge gives brightness 0.2. The unchanged volume shows that the left
        // edge does not touch the audio stream.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 1e-4);
        assertEquals(5 + step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        pinch(100, 700);
        // Spreading the fingers from 100 to 700 px switches to mode 3. The zoomed scale becomes
        // twice bestRatio, while zoomscale reads 1.
        assertEquals(3, single().dispmode);
        assertEquals(2 * 1.6f, single().zoomedscale, 1e-4);
        assertEquals(1, single().zoomscale, 1e-4);
        pinch(700, 20);
        assertEquals(0.5f, single().zoomedscale, 1e-4);
    }

    private float[] quad() {
        // The buffer is argument 3, after size, type and stride. duplicate() lets the test read it
        // without moving the renderer's buffer position.
        FloatBuffer vertices = (FloatBuffer) call("glVertexPointer")[3];
        float[] v = new float[8];
        vertices.duplicate().get(v);
        return v;
    }

    @Test
    public void rendererDrawsTheFrameOnAQuadPlacedByTheDisplayMode() {
        activity = App.startStreaming();
        Vout vout = single();
        vout.onSurfaceCreated(gl, null);
        vout.onSurfaceChanged(gl, 800, 480);
        vout.onDrawFrame(gl);
        // The texture is allocated at 1024x256 in RGB 565 with no data. The 640x240 frame is then
        // uploaded with glTexSubImage2D, whose width and height are arguments 4 and 5.
        assertArrayEquals(new Object[] {GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 1024, 256, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null},
                call("glTexImage2D"));
        assertEquals(640, call("glTexSubImage2D")[4]);
        assertEquals(240, call("glTexSubImage2D")[5]);
        assertArrayEquals(new Object[] {GL10.GL_TRIANGLE_STRIP, 0, 4}, call("glDrawArrays"));
        // fit: 800x300 in the middle; the single view is not reversed: its top shows texture row 0
        assertArrayEquals(new float[] {0, 90, 800, 90, 0, 390, 800, 390}, quad(), 1e-3f);
        FloatBuffer tex = (FloatBuffer) call("glTexCoordPointer")[3];
        // 240/256 is the share of the texture's rows filled by the frame. It is the v coordinate
        // of vertex 0, while vertex 2 gets v = 0.
        assertEquals(240f / 256, tex.get(1), 1e-6);
        assertEquals(0, tex.get(5), 1e-6);

        // Mode 1 stretches to the full 800x480. Mode 2 keeps 640x240 centred: (800-640)/2 = 80 and
        // (480-240)/2 = 120.
        float[][] expected = {{0, 0, 800, 0, 0, 480, 800, 480}, {80, 120, 720, 120, 80, 360, 720, 360}};
        for (int mode = 1; mode <= 2; mode++) {
            vout.dispmode = mode;
            vout.chgdispmode = true;
            vout.onDrawFrame(gl);
            assertArrayEquals(expected[mode - 1], quad(), 1e-3f);
        }
        vout.dispmode = 3; // zoomed twice, panned 10 px right and 20 px down
        vout.zoomedscale = 2;
        vout.lastxoff = -10;
        vout.lastyoff = 20;
        vout.chgdispmode = true;
        vout.onDrawFrame(gl);
        // The width is 640*1.25*2 = 1600 and the height is 240*1.25*2 = 600. The centre moves from
        // (400,240) to (410,220), so x spans -390..1210 and y spans -80..520.
        assertArrayEquals(new float[] {-390, -80, 1210, -80, -390, 520, 1210, 520}, quad(), 1e-3f);
    }
}
