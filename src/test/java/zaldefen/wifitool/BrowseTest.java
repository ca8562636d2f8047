/*
 * Fills the external DCIM folder, starts the player, presses playback and builds each started
 * activity by hand from its recorded intent. The tests check that the list shows exactly the two
 * pictures with thumbnails, that a tap opens PhotoShow on the file's path, that a long press
 * shares or deletes, and that isPicture goes by extension. openBrowser waits for both the adapter
 * count and the laid-out rows before any test reads them.
 */
package zaldefen.wifitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gbk.cam.wifi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zaldefen.wifitool.ui.MainFragmentActivity;
import zaldefen.wifitool.util.FileUtils;

/** The picture browser, opened by the playback button, on a DCIM with two pictures, a text file and a folder. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
    private PlayerActivity player;
    private Activity browser;
    private ListView list;

    @After
    public void stop() {
        // The extension test never starts the player, so player may be null.
        if (player != null)
            App.stop(player);
    }

    private void picture(String name, int width) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dcim, name))) {
            // Width tells the pictures apart: 40 for a.png and 60 for b.png, which
            // tappingAPictureShowsIt checks on the decoded bitmap.
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void openBrowser() throws IOException {
        // A folder named folder.png matches isPicture by name, so the count of 2 shows the browser
        // also leaves out directories.
        new File(dcim, "folder.png").mkdirs();
        picture("a.png", 40);
        picture("b.png", 60);
        // A plain file that must be left out by its extension.
        new File(dcim, "notes.txt").createNewFile();
        player = App.start();
        player.findViewById(R.id.playBack).performClick();
        // Robolectric only records the started intent; the test builds the browser from it.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), intent.getComponent().getClassName());
        browser = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        list = (ListView) browser.getFragmentManager().findFragmentById(android.R.id.content).getView();
        App.waitFor(() -> list.getAdapter().getCount() == 2);
        // Items can be in the adapter before their rows are laid out, so both counts are waited
        // for.
        App.waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void playbackListsThePicturesWithTheirThumbnails() throws IOException {
        openBrowser();
        // Row order is not fixed, so the names are compared as a set.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.thumbnail1)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals(Set.of("a.png", "b.png"), names);
    }

    @Test
    public void tappingAPictureShowsIt() throws IOException {
        openBrowser();
        // Item 1 may be either picture, so the expected width is chosen from its name below.
        File f = (File) list.getAdapter().getItem(1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(PhotoShow.class.getName(), intent.getComponent().getClassName());
        assertEquals(f.getPath(), intent.getStringExtra("path"));
        Activity show = Robolectric.buildActivity(PhotoShow.class, intent).setup().get();
        ImageView image = show.findViewById(R.id.imageView1);
        assertEquals(f.getName().equals("a.png") ? 40 : 60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    private Dialog longPress(int position) {
        // The listener is called directly, not through a touch, with the row's position also
        // passed as its id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressSharesOrDeletesThePicture() throws IOException {
        openBrowser();
        File first = (File) list.getAdapter().getItem(0);
        Dialog dialog = longPress(0);
        // In the dialog, button1 shares and button2 deletes, as the assertions after each click
        // show.
        dialog.findViewById(R.id.button1).performClick();
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(dialog.isShowing());

        // A second long press opens a fresh dialog, since the first closed after sharing.
        longPress(0).findViewById(R.id.button2).performClick();
        assertFalse(first.exists());
        // The file is gone at once, but the list drops it only later, so the count is polled.
        App.waitFor(() -> list.getAdapter().getCount() == 1);
        ListAdapter adapter = list.getAdapter();
        // The remaining item must be the other picture, still on disk.
        assertTrue(((File) adapter.getItem(0)).exists());
    }

    @Test
    public void picturesAreKnownByTheirExtensionInAnyCase() {
        // Mixed-case extensions match because the name is lowercased first.
        for (String name : new String[] {"a.png", "b.JPG", "c.jpeg", "d.Bmp", "e.gif"})
            assertTrue(name, FileUtils.isPicture(new File(name)));
        // "png" has no dot and "c.png.txt" ends in .txt, so neither counts; only the suffix
        // decides.
        for (String name : new String[] {"a.mp4", "b.txt", "png", "c.png.txt"})
            assertFalse(name, FileUtils.isPicture(new File(name)));
    }
}
