package com.belberex.faceinhole.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.views.EditorFragment;
import com.belberex.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTest {

    MainActivity main;

    @Before
    public void forgetProviderRoots() throws Exception {
        // FileProvider keeps the roots it found in a static map, while each test has new folders
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /** Taps the gallery cell at the position and waits until the editor shows the scenario. */
    EditorFragment open(int position) {
        if (main == null) main = startMain();
        RecyclerView list = main.findViewById(id("recyclerView"));
        waitFor(() -> list.getAdapter().getItemCount() > position && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id("all")).performClick();
        waitFor(() -> editor() != null && editor().getView() != null && view("scenarioBase").getVisibility() == View.VISIBLE);
        return editor();
    }

    EditorFragment editor() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof EditorFragment && f.isAdded()) return (EditorFragment) f;
        return null;
    }

    View view(String name) {
        return editor().getView().findViewById(id(name));
    }

    int id(String name) {
        return AppUtils.getID(name, main);
    }

    String str(String name) {
        return main.getString(AppUtils.getIDString(name, main));
    }

    /** A field of the stand-in service's record of one scenario. */
    static Object served(String scenarioId, String field) throws Exception {
        for (Object item : (List<?>) get(server, "items"))
            if (scenarioId.equals(get(item, "id"))) return get(item, field);
        return null;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A photo file as a gallery or camera app hands it over. */
    File photo(int color) throws Exception {
        File f = new File(main.getCacheDir(), "photo" + color + ".jpg");
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, os); }
        return f;
    }

    /** Sends one touch event with one or two fingers (x, y pairs) to the view. */
    static void touch(View v, int action, float... xy) {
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
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static float[] filterOf(TouchImage hole) {
        ColorMatrix cm = new ColorMatrix();
        ((ColorMatrixColorFilter) hole.getColorFilter()).getColorMatrix(cm);
        return cm.getArray();
    }

    List<TouchImage> holes() throws Exception {
        return (List<TouchImage>) get(editor(), "holeImages");
    }

    /** The gallery (btLib) or camera (btCam) hands over a photo for the selected hole. */
    void takePhoto(String button, int color) throws Exception {
        view(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        Intent data = null;
        if (button.equals("btLib")) {
            data = new Intent().setData(Uri.fromFile(photo(color)));
        } else {
            // the camera writes into the file the app hands it
            Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(photo(color).toPath(), new File(main.getExternalCacheDir(), out.getLastPathSegment()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void aPhotoGoesIntoEachHoleAndCanBeMovedPinchedRotatedAdjustedAndFlipped() throws Exception {
        open(6);
        List<TouchImage> holes = holes();
        assertEquals(2, holes.size());
        takePhoto("btLib", Color.RED);
        TouchImage hole = holes.get(0);
        waitFor(() -> hole.getDrawable() != null);
        System.out.println("RECTS " + get(get(editor(), "imageSet"), "holesRects"));

        // move
        PointF pan = hole.getPan();
        touch(hole, MotionEvent.ACTION_DOWN, 100, 100);
        touch(hole, MotionEvent.ACTION_MOVE, 160, 140);
        touch(hole, MotionEvent.ACTION_UP, 160, 140);
        assertEquals(pan.x + 60, hole.getPan().x, 0.01);
        assertEquals(pan.y + 40, hole.getPan().y, 0.01);
        // pinch: the fingers twice as far apart double the zoom
        float zoom = hole.getZoom();
        touch(hole, MotionEvent.ACTION_DOWN, 100, 100);
        touch(hole, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(hole, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        touch(hole, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
        assertEquals(2 * zoom, hole.getZoom(), 0.01);
        // flip
        view("btFlip").performClick();
        assertEquals(-2 * zoom, hole.getZoom(), 0.01);
        // rotate: the second finger turns a quarter round the first
        touch(hole, MotionEvent.ACTION_DOWN, 100, 100);
        touch(hole, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(hole, MotionEvent.ACTION_MOVE, 100, 100, 100, 200);
        touch(hole, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 200);
        float[] m = new float[9];
        hole.matrix.getValues(m);
        assertEquals(0, m[Matrix.MSCALE_X], 0.01);
        assertEquals(-2 * zoom, m[Matrix.MSKEW_Y], 0.01);

        // brightness 80 adds 30 to each colour, contrast 100 doubles it
        SeekBar seek = (SeekBar) view("toolSeek");
        view("btBrightness").performClick();
        assertEquals(str("STR_BRIGHTNESS"), ((TextView) view("toolText")).getText().toString());
        seek.setProgress(80);
        view("btContrast").performClick();
        seek.setProgress(100);
        float[] filter = filterOf(hole);
        assertEquals(2, filter[0], 0.01);
        assertEquals(30, filter[4], 0.01);
        view("btSaturation").performClick();
        seek.setProgress(0);
        view("btHue").performClick();
        seek.setProgress(75);
        assertTrue(filter[1] != filterOf(hole)[1]);

        // Next selects hole 2, the camera fills it, and Done is offered
        view("btNext").performClick();
        assertTrue(holes.get(1).canDrag && !hole.canDrag);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        takePhoto("btCam", Color.BLUE);
        waitFor(() -> holes.get(1).getDrawable() != null);
        assertEquals(null, holes.get(1).getColorFilter());
        assertEquals(View.VISIBLE, view("btDone").getVisibility());
        assertTrue(view("btDone").isEnabled());
        assertEquals(View.GONE, view("btNext").getVisibility());

        // tapping hole 1 selects it again, with its own adjustments
        Rect r = ((List<Rect>) get(get(editor(), "imageSet"), "holesRects")).get(1);
        float baseZoom = ((TouchImage) view("scenarioBase")).getZoom();
        touch(view("layerTouch"), MotionEvent.ACTION_DOWN, r.centerX() * baseZoom, r.centerY() * baseZoom);
        assertTrue(hole.canDrag && !holes.get(1).canDrag);
        view("btBrightness").performClick();
        assertEquals(80, seek.getProgress());
        System.out.println("DONE");
    }

    /** Opens the one-hole scenario at gallery position 1, fills its hole and taps Done. */
    void finishOne() throws Exception {
        open(1);
        takePhoto("btLib", Color.RED);
        waitFor(() -> view("btDone").isEnabled());
        view("btDone").performClick();
    }

    static void assertJpeg(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        assertTrue(b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    Bitmap picture() {
        return ((BitmapDrawable) ((ImageView) view("scenarioBase")).getDrawable()).getBitmap();
    }

    @Test
    public void doneComposesWithTheWatermarkSavesToMyCreationsAndOffersTheNextScenarios() throws Exception {
        finishOne();
        assertTrue(shadowOf(picture()).getDescription().contains("drawable/watermark"));
        waitFor(() -> ScenariosManager.sharedInstance(main).getMyCreations().size() == 1);
        File saved = new File(ScenariosManager.sharedInstance(main).getMyCreations().get(0).path);
        assertJpeg(saved);
        // the strip holds the scenarios after the chosen one on the first page
        ViewGroup strip = (ViewGroup) view("listBarContainer");
        assertEquals(View.VISIBLE, view("listBar").getVisibility());
        assertEquals(29, strip.getChildCount());
        strip.getChildAt(0).performClick();
        waitFor(() -> editor() != null && editor().getView() != null && view("scenarioBase").getVisibility() == View.VISIBLE);
        assertEquals(3, holes().size());
    }

    @Test
    public void addTextDrawsTopAndBottomTextOnThePicture() throws Exception {
        finishOne();
        view("btAddText").performClick();
        assertEquals(View.VISIBLE, view("panelTextScreen").getVisibility());
        ((EditText) view("txtTopText")).setText("top line");
        ((EditText) view("txtBottomText")).setText("bottom line");
        assertEquals(View.VISIBLE, view("scenarioText").getVisibility());
        // the last drawing: each text uppercased, filled and then outlined
        ShadowLegacyCanvas text = Shadow.extract(get(editor(), "textCanvas"));
        int n = text.getTextHistoryCount();
        String[] drawn = new String[4];
        for (int i = 0; i < 4; i++) drawn[i] = text.getDrawnTextEvent(n - 4 + i).text;
        assertArrayEquals(new String[]{"TOP LINE", "TOP LINE", "BOTTOM LINE", "BOTTOM LINE"}, drawn);
    }

    @Test
    public void shareSavesToThePublicFolderOrSharesThroughTheProvider() throws Exception {
        finishOne();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view("btShare").performClick();
        shadowOf((android.app.AlertDialog) latestDialog()).clickOnItem(0);
        File folder = new File(Environment.getExternalStorageDirectory(), "FiH");
        waitFor(() -> folder.list() != null && folder.list().length == 1 && latestDialog() != null && latestDialog().isShowing());
        assertEquals(str("STR_DONE"), dialogMessage());
        assertJpeg(folder.listFiles()[0]);
        view("btShare").performClick();
        shadowOf((android.app.AlertDialog) latestDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.belberex.faceinhole.provider", uri.getAuthority());
        // the provider serves the picture
        try (Cursor cur = main.getContentResolver().query(uri, null, null, null, null)) {
            cur.moveToFirst();
            assertTrue(cur.getLong(cur.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void openingDownloadsTheScenarioThenTakesItFromTheCacheAndCountsTheView() throws Exception {
        int views = (int) served("1032", "views");
        open(1);
        File cache = new File(main.getExternalFilesDir(null), ".scenarioscache");
        // the background and the one hole mask
        assertEquals(2, cache.list().length);
        assertEquals(str("STR_PROCESS_DOWNLOAD_SCENARIO"), ((TextView) view("progressMessage")).getText().toString());
        System.out.println("DESC " + shadowOf(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view("scenarioBase")).getDrawable()).getBitmap()).getDescription());
        view("btHome").performClick();
        waitFor(() -> editor() == null);
        open(1);
        assertEquals(str("STR_PROCESS_PREPARE_SCENARIO"), ((TextView) view("progressMessage")).getText().toString());
        waitFor(() -> { try { return (int) served("1032", "views") == views + 2; } catch (Exception e) { throw new RuntimeException(e); } });
    }
}
