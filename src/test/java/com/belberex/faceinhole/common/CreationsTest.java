/*
 * Robolectric tests of the My creations screen. Each test starts the app, records two JPEG
 * creations dated 1000 and 2000 straight through ScenariosManager, opens the screen from the
 * gallery's button, and waits until both grid cells are bound. Helpers tap cells by adapter
 * position and drive the Delete and Share buttons and their dialogs. The tests check newest-first
 * order and tap-to-toggle selection. They also check that Delete removes only the selected file
 * and row, that Save copies identical bytes into the public FiH folder, and that Share hands out a
 * content Uri serving the same bytes.
 */
package com.belberex.faceinhole.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.model.Creation;
import com.belberex.faceinhole.common.views.CreationsFragment;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreationsTest extends AppTest {

    private MainActivity main;
    private View panel;
    private RecyclerView grid;
    /**
     * older is dated 1000 and newer 2000, so newer lists at position 0 and older at position 1.
     */
    private Creation older, newer;

    /** Writes a JPEG and records it as SaveImageToLib does. */
    private Creation save(int size, long date) throws Exception {
        // The file comes from the app's own image-file helper, the same one the app's saves use.
        MyFile f = AppUtils.getMyFileImage(main, false, null, null);
        try (OutputStream out = new FileOutputStream(f.file)) {
            // Sizes 10 and 20 make the two JPEGs differ in bytes, which the Save and Share checks
            // rely on to tell them apart.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Creation c = new Creation();
        c.path = f.file.getAbsolutePath();
        c.dateCreate = date;
        ScenariosManager.sharedInstance(main).addCreation(c);
        return c;
    }

    private int id(String name) {
        return AppUtils.getID(name, main);
    }

    /** Two creations, then My creations opened from the gallery's button. */
    private void open() throws Exception {
        main = startMain();
        older = save(10, 1000);
        newer = save(20, 2000);
        main.findViewById(id("btGallery")).performClick();
        // The screen is added on top asynchronously, so the test waits for the fragment and its
        // view before reading the grid.
        waitFor(() -> creations() != null && creations().getView() != null);
        panel = creations().getView();
        grid = panel.findViewById(id("recyclerView"));
        // Both cells must be laid out before findViewHolderForAdapterPosition can return them.
        waitFor(() -> grid.getChildCount() == 2);
    }

    private Fragment creations() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof CreationsFragment) return f;
        return null;
    }

    private void tap(int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id("preview")).performClick();
        // A condition that is always true just idles the main looper once, so the click's updates
        // run.
        waitFor(() -> true);
    }

    private View check(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id("check"));
    }

    /** Taps a creation, then Share and the option at index in the Save/Share list. */
    private void shareOption(int position, int index) {
        tap(position);
        View share = panel.findViewById(id("btShare"));
        assertTrue(share.isEnabled());
        share.performClick();
        // Item 0 of the list is Save and item 1 is Share, as the tests below use them.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(index);
    }

    @Test
    public void listsNewestFirstAndATapSelects() throws Exception {
        open();
        // Reads the fragment's private list, so the order is checked apart from the grid's layout.
        java.lang.reflect.Field f = CreationsFragment.class.getDeclaredField("creations");
        f.setAccessible(true);
        List<String> paths = new ArrayList<>();
        for (Creation c : (List<Creation>) f.get(creations())) paths.add(c.path);
        // Newest first: date 2000 comes before date 1000.
        assertEquals(List.of(newer.path, older.path), paths);
        // Nothing is selected yet, so Share starts disabled.
        assertFalse(panel.findViewById(id("btShare")).isEnabled());
        tap(1);
        assertEquals(View.VISIBLE, check(1).getVisibility());
        assertEquals(View.GONE, check(0).getVisibility());
        // A second tap on the same cell clears its selection.
        tap(1);
        assertEquals(View.GONE, check(1).getVisibility());
    }

    @Test
    public void deletingOneSelectedLeavesTheOther() throws Exception {
        open();
        // Position 0 is newer, so only its file and its row must go.
        tap(0);
        View delete = panel.findViewById(id("btDelete"));
        assertTrue(delete.isEnabled());
        delete.performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertFalse(new File(newer.path).exists());
        assertTrue(new File(older.path).exists());
        List<Creation> left = ScenariosManager.sharedInstance(main).getMyCreations();
        assertEquals(1, left.size());
        assertEquals(older.path, left.get(0).path);
    }

    @Test
    public void saveCopiesThePictureToThePublicFolder() throws Exception {
        open();
        // Position 1 is older, and option 0 is Save.
        shareOption(1, 0);
        // Success is shown in an AppCompat dialog, a different type from the framework list
        // dialog, so the test waits for that type.
        waitFor(() -> latestDialog() instanceof androidx.appcompat.app.AlertDialog && latestDialog().isShowing());
        Dialog done = latestDialog();
        assertEquals(main.getString(AppUtils.getIDString("STR_DONE", main)), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "FiH").listFiles();
        assertEquals(1, saved.length);
        // The saved file must be a byte-for-byte copy, not a re-encoded picture.
        assertArrayEquals(Files.readAllBytes(new File(older.path).toPath()), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void shareOffersTheCreationsPicture() throws Exception {
        open();
        // Position 0 is newer, and option 1 is Share, which starts a chooser that wraps the send
        // intent.
        shareOption(0, 1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The Uri sits in EXTRA_STREAM of the intent wrapped in the chooser.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // left open: closing a provider's stream needs java.io opened to Robolectric
        InputStream in = main.getContentResolver().openInputStream(uri);
        assertArrayEquals(Files.readAllBytes(new File(newer.path).toPath()), in.readAllBytes());
    }
}
