/*
 * Tests of MainActivity's first screen, each started through AppTest against its local server: the
 * gallery's paging, the alert shown on an error reply, and the thumbnail address built for a
 * scenario.
 */
package com.belberex.faceinhole.common;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.helper.ScenariosAdapter;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.utils.AppUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void galleryFillsFromTheServiceAndPagesOnScroll() {
        MainActivity main = startMain();
        // Ads are on by default, which adds the no-ads cell counted in the totals below.
        assertTrue(AppSettings.useAds);
        RecyclerView list = main.findViewById(AppUtils.getID("recyclerView", main));
        // first page: the no-ads cell and one page of scenarios
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 30);
        // Scrolling far past the end asks for the next page.
        list.scrollBy(0, 100000);
        // the second page holds the last two scenarios
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 32);
    }

    @Test
    public void anErrorReplyShowsTheErrorAlert() {
        // A path with nothing behind it, so the gallery request gets an error reply.
        WSManager.BASE = "http://127.0.0.1:" + server.port() + "/nothing";
        MainActivity main = startMain();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog d = latestDialog();
        // The dialog is an AppCompat alert, whose title view carries this id.
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        // The title must be the STR_ERROR string, looked up by name.
        assertEquals(main.getString(AppUtils.getIDString("STR_ERROR", main)), title.getText().toString());
    }

    @Test
    public void aThumbnailUrlJoinsShortNamesWithoutPadding() {
        MainActivity main = startMain();
        // Short names with no padding: server s1, folder "a/", file "b".
        Scenario s = new Scenario();
        s.server = "s1";
        s.folder = "a/";
        s.filename = "b";
        ScenariosAdapter adapter = new ScenariosAdapter(main, new ArrayList<>(List.of(s)), 3, null, null);
        // Builds and binds the cell for the only scenario without attaching the adapter to a list.
        RecyclerView.ViewHolder vh = adapter.onCreateViewHolder(main.findViewById(AppUtils.getID("recyclerView", main)), 1);
        adapter.onBindViewHolder(vh, 0);
        // Glide keeps the request, which names its model, on the view
        String request = String.valueOf(vh.itemView.findViewById(AppUtils.getID("preview", main))
                .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        // The server becomes the host prefix, folder and file are joined as given, and .jpg is
        // added. The trailing comma ends the model in the request's text, and the request text is
        // the failure message.
        assertTrue(request, request.contains("model=http://s1.scenario-host.example/scenarios-gen-tn/a/b.jpg,"));
    }
}
