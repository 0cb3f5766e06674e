/*
 * End-to-end tests of the own-scenario creator: buying access, drawing holes on a picked photo,
 * saving files and database rows, and uploading privately or publicly. Most tests open the creator
 * through openCreator, which marks the feature owned first, and feed it a generated 400x300 JPEG
 * through pickPhoto. Hole shapes, brush strokes and Done then lead to the UploadFragment. Results
 * are checked on disk under .MyScenarios, where each file is named by the md5 of the scenario id
 * plus a suffix. They are also checked in the MyScenariosRect table, and through browse(), which
 * asks the service whether a title is listed.
 */
package com.belberex.faceinhole.common;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.belberex.faceinhole.common.core.DataBaseHelper;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.custom.TouchDraw;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioBrowse;
import com.belberex.faceinhole.common.views.MyEditorFragment;
import com.belberex.faceinhole.common.views.UploadFragment;
import com.belberex.inapps.InAppsAndroid;
import com.belberex.inapps.InAppsInterface;
import com.belberex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnScenarioTest extends AppTest {

    @Test
    public void notOwnedAsksForThePurchaseAndOpensNothingUntilItSucceeds() throws Exception {
        MainActivity main = startMain();
        InAppsInterface store = main.getInAppInterface();
        List<String> asked = new ArrayList<>();
        // MainActivity's private store is swapped for a proxy. It records the sku passed to each
        // doPurchase (its second argument) and forwards every call to the real store.
        Field field = MainActivity.class.getDeclaredField("inAppsInterface");
        field.setAccessible(true);
        field.set(main, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{InAppsInterface.class}, (p, m, a) -> {
            if (m.getName().equals("doPurchase")) asked.add((String) a[1]);
            return m.invoke(store, a);
        }));
        click(main, main.findViewById(AppUtils.getID("btCreate", main)));
        // the stand-in store answers that the user cancelled
        assertEquals(Collections.singletonList(AppSettings.INAPPPREFIX + "createmyscenario"), asked);
        // Without a completed purchase, no creator opens and the feature stays unowned.
        assertNull(top(main, MyEditorFragment.class));
        assertFalse(ScenariosManager.sharedInstance(main).hasCreateOwn());

        // the store reports the purchase made: it is kept and the creator opens
        ((InAppsAndroid) store).onPurchasesUpdated(BillingClient.BillingResponse.OK, null);
        waitFor(() -> top(main, MyEditorFragment.class) != null);
        assertTrue(ScenariosManager.sharedInstance(main).hasCreateOwn());
    }

    @Test
    public void ownedOpensTheCreatorAndHomeLeavesIt() {
        MainActivity main = startMain();
        // Home removes the creator from the fragments, which top() shows by returning null.
        MyEditorFragment creator = openCreator(main);
        click(main, view(creator, "btHome"));
        waitFor(() -> top(main, MyEditorFragment.class) == null);
    }

    @Test
    public void holesDrawnAndDoneWriteFilesAndRowsThenPrivateKeepsItLocal() throws Exception {
        MainActivity main = startMain();
        MyEditorFragment creator = openCreator(main);
        pickPhoto(main, creator);
        // Circle then Add Hole makes the first hole, square then Add Hole the second, and the
        // brush stroke later the third.
        click(main, view(creator, "btCircle"));
        click(main, view(creator, "btAddHole"));
        // Each Add Hole shows a dialog; waiting for it to close keeps the next click from landing
        // on it.
        waitFor(() -> !latestDialog().isShowing());
        click(main, view(creator, "btSquare"));
        click(main, view(creator, "btAddHole"));
        waitFor(() -> !latestDialog().isShowing());
        // a brush with no stroke is no hole
        click(main, view(creator, "btErase"));
        // With the erase brush chosen and nothing drawn, Done refuses with the no-hole message.
        click(main, view(creator, "btDone"));
        assertEquals(main.getString(AppUtils.getIDString("STR_CREATE_NOHOLE", main)), message(latestDialog()));
        TouchDraw brush = (TouchDraw) view(creator, "drawView");
        // The brush bitmap is in place before any stroke is sent.
        waitFor(() -> brush.bitmap != null);
        stroke(brush, 100);
        click(main, view(creator, "btRestore"));
        stroke(brush, 120);
        click(main, view(creator, "btDone"));
        waitFor(() -> top(main, UploadFragment.class) != null);

        Scenario s = ScenariosManager.sharedInstance(main).getMyScenarios().get(0);
        // Three holes are counted: the circle, the square and the brush stroke.
        assertEquals(3, s.holes);
        File dir = new File(main.getExternalFilesDir(null), ".MyScenarios");
        // The full image, the thumbnail and one mask per hole (_1 to _3) must each exist with
        // content, named by md5.
        for (String name : new String[]{s.scenarioId, s.scenarioId + "_thumb", s.scenarioId + "_1", s.scenarioId + "_2", s.scenarioId + "_3"})
            assertTrue(name, new File(dir, AppUtils.md5(name)).length() > 0);
        // One MyScenariosRect row is written per hole, so three rows are expected.
        Cursor c = DataBaseHelper.sharedInstance(main).getDatabase().rawQuery("SELECT hole FROM MyScenariosRect WHERE id_scenario=?", new String[]{s.scenarioId});
        assertEquals(3, c.getCount());
        c.close();

        UploadFragment upload = top(main, UploadFragment.class);
        // The count of layout listeners is taken before Done, so the upload screen's removal can
        // be checked as exactly one fewer.
        int listeners = layoutListeners(main);
        ((EditText) view(upload, "txtTitle")).setText("Lighthouse keepers");
        click(main, view(upload, "btDone"));
        waitFor(() -> top(main, UploadFragment.class) == null && top(main, MyEditorFragment.class) == null);
        // Without Public, the scenario stays local, and a search for its title returns an empty
        // list.
        assertEquals("[]", browse("Lighthouse keepers"));
        // the upload screen's keyboard listener leaves with it
        assertEquals(listeners - 1, layoutListeners(main));
    }

    @Test
    public void publicUploadReachesTheServiceWhichListsIt() throws Exception {
        MainActivity main = startMain();
        MyEditorFragment creator = openCreator(main);
        pickPhoto(main, creator);
        click(main, view(creator, "btCircle"));
        // A shape chosen but not added still counts as one hole at Done, as the "ScenarioHoles":1
        // check shows.
        click(main, view(creator, "btDone"));
        waitFor(() -> top(main, UploadFragment.class) != null);
        UploadFragment upload = top(main, UploadFragment.class);
        ((EditText) view(upload, "txtTitle")).setText("Zeppelin crew");
        click(main, view(upload, "btPublic"));
        click(main, view(upload, "btDone"));
        String ok = main.getString(AppUtils.getIDString("STR_SCENARIO_INFO_UPLOADING_OK", main));
        waitFor(() -> ok.equals(message(latestDialog())));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> top(main, UploadFragment.class) == null && top(main, MyEditorFragment.class) == null);
        assertTrue(browse("Zeppelin crew").contains("\"ScenarioHoles\":1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a missing file decodes to null
    public void holesStartAfreshForANewPhotoAndAFailedSaveCanBeRetried() throws Exception {
        MainActivity main = startMain();
        MyEditorFragment creator = openCreator(main);
        pickPhoto(main, creator);
        click(main, view(creator, "btCircle"));
        click(main, view(creator, "btAddHole"));
        waitFor(() -> !latestDialog().isShowing());
        // Back to the photo choice: the hole added stays with the photo left
        click(main, view(creator, "btBack"));
        pickPhoto(main, creator);
        click(main, view(creator, "btCircle"));
        // a file where the scenarios folder goes: the save can't write
        File dir = new File(main.getExternalFilesDir(null), ".MyScenarios");
        // The folder is deleted and a plain file is created at its path, so the save cannot create
        // its files there.
        AppUtils.deleteRecursive(dir);
        assertTrue(dir.createNewFile());
        click(main, view(creator, "btDone"));
        String error = main.getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO_ERROR", main));
        waitFor(() -> error.equals(message(latestDialog())));
        // Putting the directory back lets the second Done succeed without choosing the shape
        // again.
        assertTrue(dir.delete() && dir.mkdir());
        click(main, view(creator, "btDone"));
        waitFor(() -> top(main, UploadFragment.class) != null);
        Scenario s = ScenariosManager.sharedInstance(main).getMyScenarios().get(0);
        // Only the circle on the new photo counts: one hole, a _1 mask and no _2.
        assertEquals(1, s.holes);
        assertTrue(new File(dir, AppUtils.md5(s.scenarioId + "_1")).length() > 0);
        assertFalse(new File(dir, AppUtils.md5(s.scenarioId + "_2")).exists());

        // a public upload whose hole mask can't be read is reported, and nothing is sent
        assertTrue(new File(dir, AppUtils.md5(s.scenarioId + "_1")).delete());
        UploadFragment upload = top(main, UploadFragment.class);
        ((EditText) view(upload, "txtTitle")).setText("Lost mask");
        click(main, view(upload, "btPublic"));
        click(main, view(upload, "btDone"));
        String failed = main.getString(AppUtils.getIDString("STR_SCENARIO_INFO_ERROR", main));
        waitFor(() -> failed.equals(message(latestDialog())));
        assertEquals("[]", browse("Lost mask"));
    }

    private MyEditorFragment openCreator(MainActivity main) {
        ScenariosManager.sharedInstance(main).setCreateOwn(1);
        click(main, main.findViewById(AppUtils.getID("btCreate", main)));
        waitFor(() -> top(main, MyEditorFragment.class) != null);
        return top(main, MyEditorFragment.class);
    }

    /** Library button, then the picker's answer: a 400x300 photo. */
    private void pickPhoto(MainActivity main, MyEditorFragment creator) throws Exception {
        // The permissions are granted so the library button goes straight to the picker.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(main.getCacheDir(), "photo.jpg");
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(50, 50, 200, 150);
        ImageIO.write(image, "jpg", photo);
        click(main, view(creator, "btLib"));
        // The library button starts an activity for a result. That request is answered with
        // RESULT_OK and the photo's file Uri.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The editor panel becomes visible once the photo has loaded.
        waitFor(() -> view(creator, "panelEditor").getVisibility() == View.VISIBLE);
    }

    /**
     * One horizontal stroke at height y: down at x=100, moves at 120, 180, 240 and 300, then up at
     * 300.
     */
    private static void stroke(TouchDraw brush, float y) {
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int x = 120; x <= 300; x += 60)
            brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, y, 0));
    }

    private static void click(MainActivity main, View v) {
        v.performClick();
        waitFor(() -> true);
    }

    private static View view(Fragment f, String name) {
        return f.getView().findViewById(AppUtils.getID(name, f.getActivity()));
    }

    /**
     * Returns the first fragment of the given type in manager order, or null when there is none,
     * so tests can wait for a screen to appear or leave.
     */
    private static <T extends Fragment> T top(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Returns null when there is no dialog or it has no message view, so
     * expected.equals(message(...)) inside waitFor stays false instead of throwing.
     */
    private static String message(android.app.Dialog d) {
        View v = d == null ? null : d.findViewById(android.R.id.message);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }

    /** The service's browse answer for a search, as the app asks for it: the scenarios list. */
    private static String browse(String search) {
        ScenarioBrowse b = new ScenarioBrowse();
        b.search = search;
        AtomicReference<String> answer = new AtomicReference<>();
        // the task holds its listener weakly
        WSManager.WSServerListener listener = entry -> answer.set(entry.getResponse());
        WSManager.doBrowseScenarios(listener, b);
        waitFor(() -> answer.get() != null);
        // The fence keeps the listener strongly reachable until the answer has arrived; without
        // it, garbage collection could drop the listener first.
        java.lang.ref.Reference.reachabilityFence(listener);
        String r = answer.get();
        // The value after "scenarios": (12 characters) up to the last ']' is returned, so an
        // answer ending in "scenarios":[]} gives "[]".
        return r.substring(r.indexOf("\"scenarios\":") + 12, r.lastIndexOf(']') + 1);
    }
}
