package zaldefen.wifitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gbk.cam.wifi.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of a running camera stream: live view, snapshots, record, settings, link and audio. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    /**
     * JUnit makes a new instance per test, so this initialiser starts a fresh stream before every
     * test.
     */
    private final PlayerActivity activity = App.startStreaming();

    @After
    public void stop() {
        App.stop(activity);
    }

    private Vout vout(int idx) {
        // mVout is private; index 4 is the single view the first test names.
        return ((Vout[]) App.field(activity, "mVout"))[idx];
    }

    private File[] files(String suffix) {
        // listFiles returns null when DCIM is missing, as in tests that never create it, so the
        // helper gives an empty array instead.
        File[] found = dcim.listFiles((dir, name) -> name.endsWith(suffix));
        return found == null ? new File[0] : found;
    }

    /**
     * Four digits, then five two-digit groups, joined by dashes with an underscore between the
     * date and the time.
     */
    private static final String NAME = "\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d";

    private static Bitmap decode(File f) {
        try {
            return BitmapFactory.decodeFile(f.getPath());
        } catch (RuntimeException stillBeingWritten) {
            return null;
        }
    }

    private void assertOneSnapshot() {
        // Waits until the first PNG both exists and decodes, since the file can appear before its
        // content is whole.
        App.waitFor(() -> files(".png").length > 0 && decode(files(".png")[0]) != null);
        assertEquals(1, files(".png").length);
        File png = files(".png")[0];
        assertTrue(png.getName(), png.getName().matches(NAME + "\\.png"));
        Bitmap bmp = decode(png);
        assertEquals(640, bmp.getWidth());
        assertEquals(240, bmp.getHeight());
        Set<Integer> colours = new HashSet<>(); // the stand-in's colour bars, RGB565 turned into ARGB
        // Row 120 is the middle of the 240-line frame; the 640 pixels across it must give exactly
        // the eight listed colours.
        for (int x = 0; x < 640; x++)
            colours.add(bmp.getPixel(x, 120));
        assertEquals(Set.of(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK), colours);
    }

    @Test
    public void liveViewDeliversFramesToViewZeroAndTheSingleView() {
        // Both views hold a whole frame: 640*240*2 = 307200 bytes, two per pixel.
        for (int idx : new int[] {0, 4}) {
            assertEquals(640, vout(idx).frameWidth);
            assertEquals(240, vout(idx).frameHeight);
            assertTrue(vout(idx).hasReceivedFrame);
            assertEquals(640 * 240 * 2, vout(idx).image.length);
        }
        assertTrue(activity.findViewById(R.id.buttonSnapshot).isClickable());
        assertTrue(activity.findViewById(R.id.buttonOption).isClickable());
    }

    @Test
    public void snapshotButtonSavesTheCurrentFrame() {
        dcim.mkdirs();
        activity.findViewById(R.id.buttonSnapshot).performClick();
        assertOneSnapshot();
    }

    @Test
    public void cameraButtonAnswerSavesASnapshotAndOtherAnswersNone() {
        dcim.mkdirs();
        // 14 is each string's byte length; the first answer must save nothing and only the second,
        // differing in its last character, one PNG.
        activity.usr_ack_handler_cb("05000001Video0".getBytes(), 14);
        assertEquals(0, files(".png").length);
        activity.usr_ack_handler_cb("05000001Video1".getBytes(), 14);
        assertOneSnapshot();
    }

    @Test
    public void recordWritesTheStreamAndCountsTheTime() {
        dcim.mkdirs();
        View mark = activity.findViewById(R.id.buttonrecLogo);
        TextView time = activity.findViewById(R.id.rectime);
        // The MP4 exists right after the click, so it is counted before any time passes.
        activity.findViewById(R.id.buttonRecord).performClick();
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(1, files(".mp4").length);
        File mp4 = files(".mp4")[0];
        assertTrue(mp4.getName(), mp4.getName().matches(NAME + "\\.mp4"));
        // The time text steps once per timer tick, so 00:00:02 comes about two seconds after the
        // click.
        App.waitFor(() -> "00:00:01".equals(time.getText().toString()));
        App.waitFor(() -> "00:00:02".equals(time.getText().toString()));
        long size = mp4.length();
        // Growth while recording shows the stream is written as it goes, not only at stop.
        App.waitFor(() -> mp4.length() > size);

        activity.findViewById(R.id.buttonRecord).performClick();
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals("", time.getText().toString());
        // The size must stay the same over 300 ms, so writing ends with the second click.
        long stopped = mp4.length();
        App.sleep(300);
        assertEquals(stopped, mp4.length());
    }

    @Test
    public void wifiSettingsAreCheckedBeforeTheyAreSent() {
        activity.findViewById(R.id.buttonOption).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText ssid = dialog.findViewById(R.id.SSIDName);
        EditText password = dialog.findViewById(R.id.passwordText);
        View save = dialog.findViewById(R.id.button1);
        // Refused: an empty name, a 17-character name, a 7-character and a 17-character password;
        // the accepted pair uses a 16-character name and an 8-character password, next to those
        // edges.
        String[][] refused = {{"", "password1"}, {"12345678901234567", "password1"}, {"CAM", "1234567"}, {"CAM", "12345678901234567"}};
        for (String[] pair : refused) {
            ssid.setText(pair[0]);
            password.setText(pair[1]);
            save.performClick();
            // The dialog staying open is the sign of a refusal.
            assertTrue(pair[0] + "/" + pair[1], dialog.isShowing());
        }
        ssid.setText("1234567890123456");
        password.setText("12345678");
        save.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cameraSettingsReachTheStream() {
        activity.ResDec();
        // ResDec takes the width from 640 to 320; the buffer length is waited for too, since width
        // and image can change at different moments.
        App.waitFor(() -> vout(0).frameWidth == 320 && vout(0).image.length == 320 * 240 * 2);
        activity.ResInc();
        App.waitFor(() -> vout(0).frameWidth == 640);
        activity.FrmrateDec();
        activity.BitrateDec();
        activity.ZoomInc();
        activity.InfraredInc();
        activity.BrightnessDec();
        activity.ContrastInc();
        activity.SaturationInc();
        activity.FlipmirrorDec();
        // Clearing the flag and waiting for it again shows frames still arrive after all the
        // setting calls.
        vout(0).hasReceivedFrame = false;
        App.waitFor(() -> vout(0).hasReceivedFrame);
    }

    private void dropTheStream() throws Exception {
        // nativeExit2 is private, so it is called by reflection on index 0 to cut the stream.
        Method exit = PlayerActivity.class.getDeclaredMethod("nativeExit2", int.class);
        exit.setAccessible(true);
        exit.invoke(activity, 0);
    }

    /** A switch of layout waits for the stream's new frame size, and gives up after five seconds without it. */
    @Test
    public void layoutSwitchWaitsForTheFramesAndGivesUpWithoutThem() throws Exception {
        activity.doSwitch();
        assertEquals(0, activity.mRenderManager.LayoutMode);
        // doSwitch returns only once it has seen the new size, so the width can be checked at
        // once.
        assertEquals(320, vout(0).frameWidth);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_view).getVisibility());

        dropTheStream();
        long start = System.currentTimeMillis();
        activity.doSwitch();
        // With the stream gone no frame of the new size comes, so the elapsed time shows the wait
        // ran to its limit.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(0, activity.mRenderManager.LayoutMode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.single_view).getVisibility());
    }

    @Test
    public void lostLinkEndsDecodingAndFreesTheEntry() throws Exception {
        dropTheStream();
        // Decoding stops on its own some time after the drop, so the flag is polled before the
        // table is checked.
        App.waitFor(() -> !activity.mRenderManager.native_working[0]);
        assertEquals(0, activity.mRenderManager.totalRenderNum);
        // The element type of devinfo is private, so its fields are read by name.
        for (Object info : (Object[]) App.field(activity, "devinfo")) {
            assertFalse(App.<Boolean>field(info, "IsOnRender"));
            assertFalse("127.0.0.1".equals(App.field(info, "ipaddr")));
        }
    }

    @Test
    public void audioPlaysForTheAudioViewAndIsReleasedWithTheLastStream() {
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(listener);
        // The listener fires on every AudioTrack write, so the first track seen is the one playing
        // view 0's audio.
        App.waitFor(() -> tracks.size() > 0);
        AudioTrack track = tracks.get(0);
        assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());

        activity.mRenderManager.audioIdx = 1; // another view plays the audio
        // 200 ms lets writes already under way finish before the list is cleared; the next 300 ms
        // must bring none.
        App.sleep(200);
        tracks.clear();
        App.sleep(300);
        assertEquals(0, tracks.size());

        // Ending the only stream must release the track, whose state then reads uninitialised, and
        // clear audioInited.
        activity.endDecoding(0);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertFalse(activity.mRenderManager.audioInited);
        // The listener is registered statically on ShadowAudioTrack, so it is removed to keep it
        // out of later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }
}
