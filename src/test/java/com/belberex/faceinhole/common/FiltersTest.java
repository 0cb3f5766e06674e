/*
 * Robolectric tests for the scenario gallery's filtered view. Each test calls start(), then drives
 * the filter screen, the search bar, Shuffle or Favourites through applyFilter and clicks on views
 * found by name. It then checks which of the two lists is visible and which scenario ids the
 * filtered list holds. start() must run before any helper, because it fills the main, gallery,
 * list and filtered fields they all read. The gallery's private state (spanCount, filterParams,
 * filteredItems, filterViewHolder) is read by reflection through field(). The filtered list's
 * first entry is the chips cell, so its counts are one more than the number of matches.
 */
package com.belberex.faceinhole.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioBrowse;
import com.belberex.faceinhole.common.views.FilterFragment;
import com.belberex.faceinhole.common.views.MyEditorFragment;
import com.belberex.faceinhole.common.views.ScenariosFragment;
import com.belberex.utils.AppUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FiltersTest extends AppTest {

    /**
     * Null until start() runs; each test gets fresh values from its own start().
     */
    private MainActivity main;
    private ScenariosFragment gallery;
    private RecyclerView list, filtered;

    @Test
    public void holesFilterListsOnlyMatchesAndItsChipRestoresTheFullList() throws Exception {
        start();
        // The unfiltered count is taken first, so the chip's restore can be checked against it at
        // the end.
        int full = list.getAdapter().getItemCount();
        applyFilter("btHoleTwo");
        // The filtered adapter already holds the chips cell, so a count above one means results
        // have arrived.
        waitFor(() -> filtered.getAdapter().getItemCount() > 1);
        // the stand-in's scenarios with two holes, below the chips cell
        assertEquals(new TreeSet<>(Arrays.asList("1005", "1008", "1022", "1027")), filteredIds());
        assertEquals(View.GONE, list.getVisibility());
        // Chips are looked up inside the chips cell's item view, not in the fragment root.
        Button chip = view(chips(), "bt1");
        assertEquals("2 holes", chip.getText().toString());
        // With one filter active, only the first chip is in use, and the second must be INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, view(chips(), "bt2").getVisibility());
        // filter pages are as long as browse pages; the second chip row is sized below the first
        assertEquals((int) field(gallery, "spanCount") * 10, ((ScenarioBrowse) field(gallery, "filterParams")).rows);
        LinearLayout.LayoutParams row1 = (LinearLayout.LayoutParams) view(chips(), "row1").getLayoutParams();
        LinearLayout.LayoutParams row2 = (LinearLayout.LayoutParams) view(chips(), "row2").getLayoutParams();
        assertEquals(0, row1.topMargin);
        assertEquals(row1.height, row2.height);
        // The second row's margin is 20 scaled and truncated: at an appScale of 1.5 it is 30, at
        // 1.0 it is 20.
        assertEquals((int) (20 * AppSettings.appScale), row2.topMargin);

        // Tapping the active chip drops the filter and returns to the full list.
        chip.performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, filtered.getVisibility());
        assertEquals(full, list.getAdapter().getItemCount());
    }

    @Test
    public void searchWithNoMatchShowsTheNoMatchPanelWhoseButtonCreatesOwn() {
        start();
        view(gallery.getView(), "btSearch").performClick();
        // Half a second of main-looper time passes so that posted work for the search bar runs
        // before its views are read.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(500));
        EditText txt = view(gallery.getView(), "txtSearch");
        assertEquals(View.VISIBLE, view(gallery.getView(), "barSearch").getVisibility());
        // a tap released on the right-hand drawable clears the text
        txt.setText("abc");
        // An ACTION_UP at x=5 lands on the left edge, away from the clear drawable, so the text
        // must stay.
        txt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("abc", txt.getText().toString());
        // At two pixels inside the right edge the release falls on the drawable, which clears the
        // field.
        txt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, txt.getWidth() - 2, 5, 0));
        assertEquals("", txt.getText().toString());

        txt.setText("nosuchscenario");
        // The DONE action submits the typed text as the search.
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View panel = view(gallery.getView(), "panelNoMatch");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // One item means the filtered list holds only the chips cell and no scenario.
        assertEquals(1, filtered.getAdapter().getItemCount());
        assertEquals("nosuchscenario", ((Button) view(chips(), "bt1")).getText().toString());

        // Create-own is marked owned (1), so btCreate opens the editor directly instead of asking
        // for a purchase.
        ScenariosManager.sharedInstance(main).setCreateOwn(1);
        view(gallery.getView(), "btCreate").performClick();
        waitFor(() -> top() instanceof MyEditorFragment);
    }

    @Test
    public void shuffleFillsTheFilteredListAndAFilterAfterItEndsShuffleMode() {
        start();
        view(gallery.getView(), "btShuffle").performClick();
        waitFor(() -> filtered.getAdapter().getItemCount() > 1);
        assertEquals(View.VISIBLE, filtered.getVisibility());
        // Shuffle fills the filtered list with 12 scenarios, counted without the chips cell.
        assertEquals(12, filteredIds().size());
        assertEquals(main.getString(AppUtils.getIDString("STR_RANDOM", main)), ((Button) view(chips(), "bt1")).getText().toString());

        // a filter after Shuffle: its chip alone brings the main list back
        applyFilter("btHoleTwo");
        // The chips cell plus the four two-hole scenarios gives 1 + 4.
        waitFor(() -> filtered.getAdapter().getItemCount() == 1 + 4);
        assertEquals(new TreeSet<>(Arrays.asList("1005", "1008", "1022", "1027")), filteredIds());
        view(chips(), "bt1").performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void favouritesListTheMarkedScenarioOrTheNoMatchPanel() throws Exception {
        start();
        View panel = view(gallery.getView(), "panelNoMatch");
        // No scenario is a favourite yet, so the favourites filter can only show the no-match
        // panel.
        applyFilter("btCatFavs");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        // The gallery's items also hold non-scenario cells, hence the instanceof filter before
        // taking the first one.
        Scenario s = (Scenario) ((List<?>) field(gallery, "items")).stream().filter(o -> o instanceof Scenario).findFirst().get();
        ScenariosManager.sharedInstance(main).registerOpen(s);
        ScenariosManager.sharedInstance(main).setFavourite(s.scenarioId, 1);
        Button chip = view(chips(), "bt1");
        // While the no-match panel shows, the chip still carries the favourites label and can
        // clear it.
        assertEquals("Favourites", chip.getText().toString());
        chip.performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        applyFilter("btCatFavs");
        waitFor(() -> filtered.getVisibility() == View.VISIBLE);
        // Now exactly the one marked scenario matches, and the panel is hidden again.
        assertEquals(new TreeSet<>(Arrays.asList(s.scenarioId)), filteredIds());
        assertEquals(View.GONE, panel.getVisibility());
    }

    private void start() {
        main = startMain();
        gallery = (ScenariosFragment) main.getSupportFragmentManager().getFragments().get(0);
        list = view(gallery.getView(), "recyclerView");
        filtered = view(gallery.getView(), "recyclerViewFiltered");
        // The main list's first cell is not a scenario, so more than one item means scenarios have
        // loaded.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
    }

    /**
     * The order matters: open the filter screen, wait until it is on top, pick the option, then
     * confirm with its "bt" button. The method returns once the filter screen has left the top.
     */
    private void applyFilter(String button) {
        view(gallery.getView(), "btFilter").performClick();
        waitFor(() -> top() instanceof FilterFragment);
        View filter = top().getView();
        view(filter, button).performClick();
        view(filter, "bt").performClick();
        waitFor(() -> !(top() instanceof FilterFragment));
    }

    private View chips() {
        return ((RecyclerView.ViewHolder) field(gallery, "filterViewHolder")).itemView;
    }

    /**
     * The last fragment in the manager's list is the one on top; with no fragments this throws.
     */
    private Fragment top() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /**
     * The first entry must be the chips cell; the rest are copied and gathered in a TreeSet, so
     * comparisons ignore order and duplicates.
     */
    private TreeSet<String> filteredIds() {
        List<?> items = (List<?>) field(gallery, "filteredItems");
        assertTrue(items.get(0) instanceof ScenariosFragment.FilterViewHolder);
        TreeSet<String> ids = new TreeSet<>();
        for (Object o : new ArrayList<>(items.subList(1, items.size()))) ids.add(((Scenario) o).scenarioId);
        return ids;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(View root, String id) {
        return (T) root.findViewById(AppUtils.getID(id, main));
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses. Any reflective
     * failure is rethrown unchecked.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
