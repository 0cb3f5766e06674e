/*
 * Robolectric tests of the scenario editor, reached through MainActivity's gallery cells or, for
 * an own scenario, directly through goEditScenario. get reads private fields of the editor, its
 * image set and the test service by reflection, and served reads one scenario's record from that
 * service. takePhoto plays the gallery or camera app by answering the editor's start-for-result
 * with a solid-colour JPEG, and touch builds one- or two-finger MotionEvents. The tests cover
 * downloading, caching and view counting, placing and adjusting a photo per hole, composing and
 * saving, the text overlay, Save and Share, favourites, the flag report, and deleting an own
 * scenario.
 */
package com.belberex.faceinhole.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.views.EditorFragment;
import com.belberex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTest {

    /**
     * Set by open on first use, or directly by tests that need the activity earlier.
     */
    MainActivity main;

    /**
     * Reads a private field declared on c itself, not an inherited one. Reflection errors become
     * RuntimeException, so lambdas can call it without declaring exceptions.
     */
    static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the object's runtime class, so the field must be declared there rather than in a
     * superclass.
     */
    static Object get(Object o, String name) {
        return get(o.getClass(), o, name);
    }

    /** A field of the stand-in service's record of a scenario. */
    static Object served(String scenarioId, String field) {
        // Matches on each record's id field and returns null when no record has that id.
        for (Object item : (List<?>) get(server, "items"))
            if (scenarioId.equals(get(item, "id"))) return get(item, field);
        return null;
    }

    EditorFragment editor() {
        // The editor is whatever fragment sits in topContent. null means nothing is on top, and
        // the cast fails if another screen is there.
        return (EditorFragment) main.getSupportFragmentManager().findFragmentById(AppUtils.getID("topContent", main));
    }

    View view(String name) {
        return editor().getView().findViewById(AppUtils.getID(name, main));
    }

    String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    String str(String name) {
        return main.getString(AppUtils.getIDString(name, main));
    }

    void waitForEditor() {
        // The base image turns visible only once the scenario has loaded, so the fragment merely
        // existing is not enough.
        waitFor(() -> editor() != null && editor().getView() != null && view("scenarioBase").getVisibility() == View.VISIBLE);
    }

    /** Taps the gallery cell at the position and waits until the editor shows the scenario. */
    void open(int position) {
        // Reusing the running activity lets a second open find the same cache and database.
        if (main == null) main = startMain();
        RecyclerView list = main.findViewById(AppUtils.getID("recyclerView", main));
        // Cells bind asynchronously after the gallery loads its list.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(AppUtils.getID("all", main)).performClick();
        waitForEditor();
    }

    void home() {
        view("btHome").performClick();
        // Waiting until topContent is empty ensures the editor is gone before the next open.
        waitFor(() -> editor() == null);
    }

    List<TouchImage> holes() {
        return (List<TouchImage>) get(editor(), "holeImages");
    }

    Bitmap picture() {
        // The bitmap shown in the base image: the scenario's own picture, or the composed picture
        // after Done.
        return ((BitmapDrawable) ((ImageView) view("scenarioBase")).getDrawable()).getBitmap();
    }

    static void writeJpeg(Bitmap b, File f) throws Exception {
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, os); }
    }

    static String shownMessage() {
        Dialog d = latestDialog();
        // Returns null unless the latest dialog is showing, so waitFor can poll for a message.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The gallery (btLib) or camera (btCam) hands over a photo for the selected hole. */
    void takePhoto(String button, int color) throws Exception {
        view(button).performClick();
        // Robolectric records a start-for-result in its plain started list too, so that entry is
        // taken off as well, keeping later getNextStartedActivity calls on new intents.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        File photo = new File(main.getCacheDir(), "photo.jpg");
        // A solid 300x400 colour, so the colour shows which photo went where.
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        Intent data = null;
        if (button.equals("btLib")) {
            writeJpeg(b, photo);
            // A gallery pick answers with the picked file's Uri as its data.
            data = new Intent().setData(Uri.fromFile(photo));
        } else {
            // the camera writes into the file the app hands it
            Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The file goes into the external cache directory under the Uri's last path segment,
            // and the result then carries no data.
            writeJpeg(b, new File(main.getExternalCacheDir(), out.getLastPathSegment()));
        }
        // The same intent is answered with RESULT_OK, so the result is routed back to the request.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    void grant() {
        // Granted before using the camera and before saving to public storage.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Sends one touch event with one or two fingers (x, y pairs) to the view. */
    static void touch(View v, int action, float... xy) {
        // Pointer i gets id i, and an odd trailing value is ignored.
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
        // Down time, event time and meta state are all 0, with precision 1, so only the action and
        // the coordinates matter.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Returns the hole's 4x5 colour matrix as 20 floats in row order: index 0 is red's scale, 1 is
     * red taken from green, and 4 is red's offset.
     */
    static float[] filterOf(TouchImage hole) {
        ColorMatrix cm = new ColorMatrix();
        ((ColorMatrixColorFilter) hole.getColorFilter()).getColorMatrix(cm);
        return cm.getArray();
    }

    @Test
    public void openingDownloadsTheScenarioThenTakesItFromTheCacheAndCountsTheView() throws Exception {
        // The service's view count before the test, to compare after two opens.
        int views = (int) served("1032", "views");
        main = startMain();
        // Baseline count of the window's global-layout listeners before any editor exists.
        int listeners = layoutListeners(main);
        // Cell 1 is scenario 1032 with one hole, the one the favourite and flag tests also use.
        open(1);
        // the background and the one hole mask
        assertEquals(2, new File(main.getExternalFilesDir(null), ".scenarioscache").list().length);
        // The first open downloads, so the progress text is the download message.
        assertEquals(str("STR_PROCESS_DOWNLOAD_SCENARIO"), text("progressMessage"));
        home();
        // the editor's keyboard listener leaves with it
        assertEquals(listeners, layoutListeners(main));
        open(1);
        // The second open finds both files cached and only prepares the scenario.
        assertEquals(str("STR_PROCESS_PREPARE_SCENARIO"), text("progressMessage"));
        // Each open reports one view, so the count grows by 2. waitFor is needed because the
        // reports run in the background.
        waitFor(() -> (int) served("1032", "views") == views + 2);
    }

    @Test
    public void aPhotoGoesIntoEachHoleAndCanBeMovedPinchedRotatedAdjustedAndFlipped() throws Exception {
        // Cell 6's scenario has at least two holes, and hole 0 starts selected.
        open(6);
        List<TouchImage> holes = holes();
        TouchImage hole = holes.get(0);
        takePhoto("btLib", Color.RED);
        // The photo is decoded in the background.
        waitFor(() -> hole.getDrawable() != null);

        PointF pan = hole.getPan();
        // One finger moves from (100, 100) to (160, 140), so the pan grows by (60, 40).
        touch(hole, MotionEvent.ACTION_DOWN, 100, 100);
        touch(hole, MotionEvent.ACTION_MOVE, 160, 140);
        touch(hole, MotionEvent.ACTION_UP, 160, 140);
        assertEquals(pan.x + 60, hole.getPan().x, 0.01);
        assertEquals(pan.y + 40, hole.getPan().y, 0.01);
        // the second finger twice as far away and a quarter round: zoom doubled, turned 90 degrees
        float zoom = hole.getZoom();
        // Pointer index 1 goes into the action's index bits to mark the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(hole, MotionEvent.ACTION_DOWN, 100, 100);
        // The two fingers start 100 px apart along x.
        touch(hole, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        // The second finger moves to (100, 300), 200 px straight below the first, so the spacing
        // doubles and the line turns from 0 to 90 degrees.
        touch(hole, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
        touch(hole, MotionEvent.ACTION_POINTER_UP | second, 100, 100, 100, 300);
        float[] m = new float[9];
        hole.matrix.getValues(m);
        // Rotating by 90 degrees at scale s gives scale-x = cos 90 · s = 0 and skew-y = sin 90 · s
        // = s, which is 2 · zoom here.
        assertEquals(0, m[Matrix.MSCALE_X], 0.01);
        assertEquals(2 * zoom, m[Matrix.MSKEW_Y], 0.01);
        // Flip mirrors the photo, which turns skew-x from -2 · zoom to +2 · zoom.
        view("btFlip").performClick();
        hole.matrix.getValues(m);
        assertEquals(2 * zoom, m[Matrix.MSKEW_X], 0.01);

        // brightness 80 adds 30 to each colour, contrast 100 doubles it
        SeekBar seek = (SeekBar) view("toolSeek");
        view("btBrightness").performClick();
        seek.setProgress(80);
        view("btContrast").performClick();
        seek.setProgress(100);
        assertEquals(2, filterOf(hole)[0], 0.01);
        assertEquals(30, filterOf(hole)[4], 0.01);
        // Saturation and hue at 75 mix the channels, so red takes part of green and index 1
        // becomes non-zero.
        for (String tool : new String[]{"btSaturation", "btHue"}) {
            view(tool).performClick();
            seek.setProgress(75);
        }
        assertNotEquals(0, filterOf(hole)[1], 0.01);

        // Next selects hole 2, the camera fills it, and Done is offered
        view("btNext").performClick();
        // Only the selected hole accepts drags.
        assertTrue(holes.get(1).canDrag && !hole.canDrag);
        grant();
        // Registers a camera activity so the image-capture intent resolves and btCam goes ahead.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        takePhoto("btCam", Color.BLUE);
        waitFor(() -> holes.get(1).getDrawable() != null);
        assertTrue(view("btDone").isEnabled());
        // With every hole filled, Next is hidden and Done is enabled.
        assertEquals(View.GONE, view("btNext").getVisibility());

        // tapping hole 1 selects it again, with its own adjustments
        Rect r = ((List<Rect>) get(get(editor(), "imageSet"), "holesRects")).get(1);
        float baseZoom = ((TouchImage) view("scenarioBase")).getZoom();
        touch(view("layerTouch"), MotionEvent.ACTION_DOWN, r.centerX() * baseZoom, r.centerY() * baseZoom);
        assertTrue(hole.canDrag && !holes.get(1).canDrag);
        view("btBrightness").performClick();
        // The stored 80 reappears, because each hole keeps its own adjustments.
        assertEquals(80, seek.getProgress());
    }

    /** Fills the one hole of the open scenario and taps Done. */
    void done() throws Exception {
        // Filling the one hole enables Done.
        takePhoto("btLib", Color.RED);
        waitFor(() -> view("btDone").isEnabled());
        view("btDone").performClick();
    }

    @Test
    public void doneComposesWithTheWatermarkSavesToMyCreationsAndOffersTheNextScenarios() throws Exception {
        open(1);
        done();
        // With ads on, the composed picture's drawing history includes the watermark drawable.
        assertTrue(shadowOf(picture()).getDescription().contains("drawable/watermark"));
        waitFor(() -> ScenariosManager.sharedInstance(main).getMyCreations().size() == 1);
        assertEquals(640, BitmapFactory.decodeFile(ScenariosManager.sharedInstance(main).getMyCreations().get(0).path).getWidth());
        // the strip holds the scenarios after the chosen one on the first page; one opens
        ViewGroup strip = (ViewGroup) view("listBarContainer");
        assertEquals(View.VISIBLE, view("listBar").getVisibility());
        assertEquals(29, strip.getChildCount());
        // The first entry in the strip opens a three-hole scenario in the same editor.
        strip.getChildAt(0).performClick();
        waitForEditor();
        assertEquals(3, holes().size());
    }

    @Test
    public void addTextDrawsTopAndBottomTextOnThePictureWhichHasNoWatermarkWithoutAds() throws Exception {
        open(1);
        // removeAds only clears the shared flag and notifies fragments, so Done then composes
        // without the watermark.
        main.removeAds();
        done();
        assertFalse(shadowOf(picture()).getDescription().contains("drawable/watermark"));
        view("btAddText").performClick();
        assertEquals(View.VISIBLE, view("panelTextScreen").getVisibility());
        ((EditText) view("txtTopText")).setText("top line");
        ((EditText) view("txtBottomText")).setText("bottom line");
        // Typing alone shows the text layer, with no confirm step.
        assertEquals(View.VISIBLE, view("scenarioText").getVisibility());
        // the last drawing: each text uppercased, filled and then outlined
        ShadowLegacyCanvas text = Shadow.extract(get(editor(), "textCanvas"));
        // The last four text draws are: top fill, top outline, bottom fill, bottom outline.
        int n = text.getTextHistoryCount();
        for (int i = 0; i < 4; i++) assertEquals(i < 2 ? "TOP LINE" : "BOTTOM LINE", text.getDrawnTextEvent(n - 4 + i).text);
    }

    @Test
    public void shareSavesToThePublicFolderOrSharesThroughTheProvider() throws Exception {
        open(1);
        done();
        grant();
        view("btShare").performClick();
        // Option 0 is Save to the public FiH folder.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        waitFor(() -> str("STR_DONE").equals(shownMessage()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "FiH").listFiles();
        assertEquals(1, saved.length);
        assertEquals(640, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        view("btShare").performClick();
        // Option 1 is Share, which starts a chooser wrapping an ACTION_SEND.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        // The share starts after background work, so the test waits for a started activity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri comes from the app's FileProvider authority, not from a file path.
        assertEquals("com.belberex.faceinhole.provider", uri.getAuthority());
        // the provider serves the picture
        try (Cursor cur = main.getContentResolver().query(uri, null, null, null, null)) {
            cur.moveToFirst();
            assertTrue(cur.getLong(cur.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void theStarMarksAndUnmarksAFavourite() throws Exception {
        open(1);
        view("btFav").performClick();
        // A toast confirms the change, and the mark is stored by scenario id.
        assertEquals(str("STR_FAVORITES_ADDED"), ShadowToast.getTextOfLatestToast());
        assertTrue(ScenariosManager.sharedInstance(main).isFavourite("1032"));
        home();
        open(1);
        // On reopening, the star shows as selected from the stored mark.
        assertTrue(view("btFav").isSelected());
        view("btFav").performClick();
        assertEquals(str("STR_FAVORITES_REMOVED"), ShadowToast.getTextOfLatestToast());
        assertFalse(ScenariosManager.sharedInstance(main).isFavourite("1032"));
    }

    @Test
    public void theFlagOpensTheReportForTheScenario() {
        open(1);
        view("btFlag").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FlagActivity.class.getName(), intent.getComponent().getClassName());
        // The report receives the scenario's filename, not its id.
        assertEquals("storybook_giant", intent.getStringExtra("filename"));
    }

    @Test
    public void anOwnScenarioOpensFromItsFolderAndTheTrashDeletesIt() throws Exception {
        main = startMain();
        // what Create your own leaves: its picture and hole mask in .MyScenarios, and its rows
        File dir = new File(main.getExternalFilesDir(null), ".MyScenarios");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        // Files are named by the md5 of the scenario id, and of id_1 for the first hole's mask.
        writeJpeg(b, new File(dir, AppUtils.md5("own1")));
        b.eraseColor(Color.BLACK);
        writeJpeg(b, new File(dir, AppUtils.md5("own1_1")));
        Scenario own = new Scenario();
        own.scenarioId = "own1";
        own.holes = 1;
        ScenariosManager.sharedInstance(main).createMyScenario(own);
        // One hole rect in picture pixels, which the editor then holds as holesRects entry 1.
        ScenariosManager.sharedInstance(main).addMyScenarioRects("own1", new ArrayList<>(Arrays.asList(new Rect(90, 40, 210, 190))));

        // Opened directly, bypassing the gallery, with isDefault true and no hole list.
        main.goEditScenario(true, "own1", null);
        waitForEditor();
        // The picture is read from .MyScenarios at its full 400 px width.
        assertEquals(400, picture().getWidth());
        assertEquals(new Rect(90, 40, 210, 190), ((List<?>) get(get(editor(), "imageSet"), "holesRects")).get(1));
        // Own scenarios have no flag button.
        assertEquals(View.GONE, view("btFlag").getVisibility());
        view("btTrash").performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> editor() == null);
        assertNull(ScenariosManager.sharedInstance(main).getMyScenario("own1"));
    }
}
