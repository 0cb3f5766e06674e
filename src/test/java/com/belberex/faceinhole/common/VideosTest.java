/*
 * UI tests of the videos section of MainActivity: the list built from the packaged video database,
 * buying and restoring through BillingClient, the preview and editor screens, recovery from a
 * broken download, and rendering, saving and sharing the finished mp4. Each test starts
 * MainActivity through AppTest and keeps it in main, which the finder helpers read. Ownership
 * comes from the static BillingClient.OWNED map, and every buy flow ends cancelled, so only
 * Restore can mark something owned. The map is cleared after every test. Bought flags live in the
 * VideoManager shared instance between the calls a test makes.
 */
package com.belberex.faceinhole.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.core.VideoManager;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.faceinhole.common.views.VideoEditorFragment;
import com.belberex.faceinhole.common.views.VideoFragment;
import com.belberex.faceinhole.common.views.VideoPreviewFragment;
import com.belberex.utils.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideosTest extends AppTest {

    /**
     * Set at the start of every test; the helpers below need it.
     */
    private MainActivity main;

    /**
     * OWNED is static, so purchases put there would otherwise stay owned in later tests.
     */
    @After
    public void ownNothing() {
        BillingClient.OWNED.clear();
    }

    /**
     * Takes the last fragment the manager lists as the one on screen.
     */
    private Fragment top() {
        List<Fragment> l = main.getSupportFragmentManager().getFragments();
        return l.get(l.size() - 1);
    }

    /**
     * The fragment must already have its view, or getView() returns null here.
     */
    private <T extends View> T find(Fragment f, String id) {
        return f.getView().findViewById(AppUtils.getID(id, main));
    }

    private Fragment openVideos() {
        // The button sits in the activity's own layout, so it is found on main.
        main.findViewById(AppUtils.getID("btVideos", main)).performClick();
        waitFor(() -> top() instanceof VideoFragment);
        return top();
    }

    /**
     * Waits because the holder exists only once the list has laid out that position.
     */
    private View cell(Fragment videos, int position) {
        RecyclerView list = find(videos, "recyclerView");
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Purchase owned(String sku) throws Exception {
        // Only productId is set, made of the in-app prefix plus the given name; the signature is
        // empty.
        return new Purchase("{\"productId\":\"" + AppSettings.INAPPPREFIX + sku + "\"}", "");
    }

    private View view(View parent, String id) {
        return parent.findViewById(AppUtils.getID(id, main));
    }

    private String str(String name) {
        return main.getString(AppUtils.getIDString(name, main));
    }

    /**
     * Passes once the latest dialog is showing and its message equals the named string resource.
     */
    private void waitForMessage(String name) {
        waitFor(() -> {
            TextView t = latestDialog() != null && latestDialog().isShowing() ? latestDialog().findViewById(android.R.id.message) : null;
            return t != null && str(name).equals(t.getText().toString());
        });
    }

    @Test
    public void listShowsThePackagedVideosBuyAllStaysUnpaidRestoreMarksOwned() throws Exception {
        main = startMain();
        RecyclerView gallery = find(main.getSupportFragmentManager().getFragments().get(0), "recyclerView");
        // Waiting for the gallery's first page puts its Remove Ads header in place, so the later
        // drop to 30 can be seen.
        waitFor(() -> gallery.getAdapter().getItemCount() == 1 + 30);
        Fragment videos = openVideos();
        RecyclerView list = find(videos, "recyclerView");
        // the buy-all banner, then the three rows of the packaged database with their thumbnails
        assertEquals(1 + 3, list.getAdapter().getItemCount());
        for (int i = 1; i <= 3; i++) {
            View c = cell(videos, i);
            // Each thumbnail loads asynchronously, so the test waits for a drawable.
            waitFor(() -> ((ImageView) view(c, "preview")).getDrawable() != null);
            // Nothing is bought yet, so every row shows its cart.
            assertEquals(View.VISIBLE, view(c, "cart").getVisibility());
        }
        // The banner's button starts buy-all, and the store answers USER_CANCELED through the main
        // looper.
        view(cell(videos, 0), "bt").performClick();
        // Runs the posted billing callback.
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancelled flow, buy-all is still unset and the banner remains.
        assertFalse(VideoManager.sharedInstance(main).hasBuyAll());
        assertEquals(1 + 3, list.getAdapter().getItemCount());

        // the store owns video 3 and no ads: Restore marks the video bought, so it comes first
        // without a cart, and the gallery drops its Remove Ads header
        BillingClient.OWNED.put(BillingClient.SkuType.INAPP, Arrays.asList(owned("video.3"), owned("noads")));
        find(videos, "btRestore").performClick();
        // Restore reports through a dialog, and this message shows that it finished.
        waitForMessage("STR_STORE_RESTORED");
        assertEquals(1, VideoManager.sharedInstance(main).getVideo(3).bought);
        waitFor(() -> view(cell(videos, 1), "cart").getVisibility() == View.GONE);
        // 30 cells means the first page with no header.
        waitFor(() -> gallery.getAdapter().getItemCount() == 30);
    }

    @Test
    public void onceAllAreBoughtTheListHasNoBannerAndAnyVideoOpensTheEditor() {
        main = startMain();
        // Set before the list opens, so the list is built without the banner.
        VideoManager.sharedInstance(main).setBuyAll(1);
        Fragment videos = openVideos();
        RecyclerView list = find(videos, "recyclerView");
        // Three rows and no banner, so position 0 is a video.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view(cell(videos, 0), "cart").getVisibility());
        // With everything bought, even the first video opens the editor.
        view(cell(videos, 0), "preview").performClick();
        waitFor(() -> top() instanceof VideoEditorFragment);
    }

    @Test
    public void unboughtVideoOpensThePreviewBuyStaysUnpaidRestoreMarksOwned() throws Exception {
        main = startMain();
        Fragment videos = openVideos();
        // highest order_field first: video 1
        view(cell(videos, 1), "preview").performClick();
        waitFor(() -> top() instanceof VideoPreviewFragment);
        Fragment preview = top();
        // The buy flow ends cancelled.
        find(preview, "btBuy").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, VideoManager.sharedInstance(main).getVideo(1).bought);
        // A cancelled purchase leaves the preview on top.
        assertTrue(top() == preview);
        BillingClient.OWNED.put(BillingClient.SkuType.INAPP, Collections.singletonList(owned("video.1")));
        find(preview, "btRestore").performClick();
        waitForMessage("STR_STORE_RESTORED");
        assertEquals(1, VideoManager.sharedInstance(main).getVideo(1).bought);
    }

    @Test
    public void aBrokenDownloadLeavesNoFolderSoTheNextFetchDownloadsAgain() throws Exception {
        main = startMain();
        Video video = VideoManager.sharedInstance(main).getVideo(1);
        String zipUrl = video.zipfile;
        // Loads the real archive so that the broken host can serve its first half.
        byte[] zip = new URL(zipUrl).openStream().readAllBytes();
        // a host that breaks off halfway through the zip
        HttpServer half = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        half.createContext("/", ex -> {
            // Declares half the length and sends exactly that, so HTTP completes normally and only
            // the zip is cut short.
            ex.sendResponseHeaders(200, zip.length / 2);
            ex.getResponseBody().write(zip, 0, zip.length / 2);
            ex.close();
        });
        half.start();
        // null means the listener has not reported yet.
        Boolean[] loaded = {null};
        Bitmap[] mask = {null};
        // Only videoLoaded matters here; progress is ignored.
        VideoManager.VideoManagerInterface listener = new VideoManager.VideoManagerInterface() {
            public void videoProgress(int videoProgress, String actionName) { }
            public void videoLoaded(boolean ok, Bitmap scenarioBitmap, Bitmap maskBitmap) {
                loaded[0] = ok;
                mask[0] = maskBitmap;
            }
        };
        try {
            // The video object is changed in place, so the manager fetches from the broken host.
            video.zipfile = "http://127.0.0.1:" + half.getAddress().getPort() + "/1.zip";
            VideoManager.sharedInstance(main).fetchVideo(video, listener);
            waitFor(() -> loaded[0] != null);
        } finally {
            // Stops the host even if the wait fails.
            half.stop(0);
        }
        assertFalse(loaded[0]);
        // No vid_1 folder may remain under .videos in the external files folder.
        assertFalse(new File(main.getExternalFilesDir(null), ".videos/vid_1").exists());

        // Reset so that the second report can be told apart from the first.
        loaded[0] = null;
        video.zipfile = zipUrl;
        VideoManager.sharedInstance(main).fetchVideo(video, listener);
        waitFor(() -> loaded[0] != null);
        // The full archive now loads and yields a mask bitmap.
        assertTrue(loaded[0]);
        assertNotNull(mask[0]);
    }

    @Test
    public void boughtVideoRendersAnMp4OfItsFramesPlaysSavesAndShares() throws Exception {
        main = startMain();
        // Marked bought before the list opens, so video 2 sorts first and opens the editor.
        VideoManager.sharedInstance(main).setBought(2);
        Video video = VideoManager.sharedInstance(main).getVideo(2);
        Fragment videos = openVideos();
        // bought videos come first
        view(cell(videos, 1), "preview").performClick();
        waitFor(() -> top() instanceof VideoEditorFragment);
        Fragment editor = top();
        // the zip is fetched half a second after the editor opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The scenario view shows once the zip is unpacked.
        waitFor(() -> find(editor, "scenarioBase").getVisibility() == View.VISIBLE);

        find(editor, "btLib").performClick();
        // btLib starts an activity, and the test then delivers that activity's result itself.
        assertNotNull(shadowOf(main).getNextStartedActivity());
        File photo = new File(main.getCacheDir(), "photo.jpg");
        // A plain black 200 × 300 JPEG, which holds no face.
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Request code 2 with the photo's file Uri, as the started activity would return it.
        editor.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Done is enabled once the photo is placed.
        waitFor(() -> find(editor, "btDone").isEnabled());
        // no face is found: the photo is centred in the hole
        java.lang.reflect.Field holeSize = VideoEditorFragment.class.getDeclaredField("holeSize");
        holeSize.setAccessible(true);
        Point hole = (Point) holeSize.get(editor);
        RectF placed = ((TouchImage) find(editor, "scenarioHole")).getImageRect();
        // The centre must lie within one pixel of the hole's centre.
        assertEquals(hole.x / 2f, placed.centerX(), 1);
        assertEquals(hole.y / 2f, placed.centerY(), 1);

        find(editor, "btBrightness").performClick();
        // Advances the looper 400 ms before the slider is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // the slider bar takes its own taps (they would otherwise reach the layer that closes it)
        assertTrue(find(editor, "seekBar").hasOnClickListeners());
        ((SeekBar) find(editor, "toolSeek")).setProgress(70);
        assertNotNull(((ImageView) find(editor, "scenarioHole")).getColorFilter());

        // Done renders the frames and encodes them into an mp4, and Share shows when it ends.
        find(editor, "btDone").performClick();
        waitFor(() -> find(editor, "btShare").getVisibility() == View.VISIBLE);
        File cache = main.getExternalCacheDir();
        // Exactly one file named video…mp4 lands in the external cache.
        File[] mp4 = cache.listFiles((d, n) -> n.startsWith("video") && n.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // The editor then plays that file.
        assertEquals(mp4[0].getPath(), shadowOf((VideoView) find(editor, "videoView")).getVideoPath());
        // ffprobe must be on the PATH; it decodes the first video stream and prints only the frame
        // count.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", mp4[0].getPath()).start();
        int frames = Integer.parseInt(new String(p.getInputStream().readAllBytes()).trim());
        // The video's coords hold one entry in values per frame, so the two counts must match.
        JsonArray coords = JsonParser.parseString(VideoManager.sharedInstance(main).getVideoCoords(video))
                .getAsJsonObject().getAsJsonArray("values");
        assertEquals(coords.size(), frames);
        // the top layer (a white bar along the bottom) is drawn on the frames whose visibility is 1
        boolean hidden = false;
        for (int i = 0; i < coords.size(); i++) {
            // The frames are read back as frame0000.jpg, frame0001.jpg and so on, from the same
            // cache folder.
            BufferedImage frame = ImageIO.read(new File(cache, String.format("frame%04d.jpg", i)));
            // The low 8 bits of the pixel six rows up from the bottom centre, which is its blue
            // channel.
            int bar = frame.getRGB(frame.getWidth() / 2, frame.getHeight() - 6) & 0xFF;
            // Element 4 of each frame's entry is its visibility.
            boolean visible = coords.get(i).getAsJsonArray().get(4).getAsInt() > 0;
            hidden |= !visible;
            // A bright pixel, above 230, must appear on exactly the visible frames.
            assertEquals("frame " + i, visible, bar > 230);
        }
        // At least one frame must hide the bar, so both cases are checked.
        assertTrue(hidden);

        // Save copies it to the public folder
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        find(editor, "btShare").performClick();
        // Share opens a list of choices, and item 0 is Save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Save reports STR_DONE in a dialog.
        waitForMessage("STR_DONE");
        // The copy goes into FiH under external storage and must match the rendered bytes.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "FiH").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(mp4[0].toPath()), Files.readAllBytes(saved[0].toPath()));

        // Share opens a chooser with the mp4
        find(editor, "btShare").performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Share.
        shadowOf(choices).clickOnItem(1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent typed video/mp4.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
    }
}
