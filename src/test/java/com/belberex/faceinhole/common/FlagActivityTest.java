/*
 * Tests the report form for a scenario file. report() opens FlagActivity with a filename extra,
 * fills the email and description, and taps send. waitForMessage() then waits until the named
 * string is the shown message and dismisses it, so the next report starts with no dialog open. The
 * service's recorded flags for scenario 1032 are counted before and after, which shows that only a
 * fully valid form reaches it.
 */
package com.belberex.faceinhole.common;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belberex.utils.AppUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlagActivityTest extends AppTest {

    /**
     * Each test assigns this before report() uses it as the intent's context.
     */
    MainActivity main;

    /** The report form as the editor's flag opens it, filled in and sent. */
    FlagActivity report(String filename, String email, String description) {
        // The filename extra names the scenario being flagged; the service accepts or refuses the
        // report based on it.
        Intent intent = new Intent(main, FlagActivity.class).putExtra("filename", filename);
        FlagActivity flag = Robolectric.buildActivity(FlagActivity.class, intent).setup().get();
        ((EditText) flag.findViewById(AppUtils.getID("txtEmail", flag))).setText(email);
        ((EditText) flag.findViewById(AppUtils.getID("txtDescription", flag))).setText(description);
        flag.findViewById(AppUtils.getID("btReport", flag)).performClick();
        return flag;
    }

    void waitForMessage(String name) {
        // The expected text comes from resources by name. After dismissing the dialog, idling the
        // looper lets the dismissal finish before the next step.
        waitFor(() -> main.getString(AppUtils.getIDString(name, main)).equals(EditorTest.shownMessage()));
        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReportNeedsAValidEmailAndADescriptionAndReachesTheService() {
        main = startMain();
        // This list is read live, so its size now is the baseline that later sends are counted
        // against.
        List<?> flags = (List<?>) EditorTest.served("1032", "flags");
        int before = flags.size();
        report("storybook_giant", "not an email", "Not a scenario");
        waitForMessage("STR_FLAG_INVALIDEMAILMESSAGE");
        report("storybook_giant", "me@example.com", "");
        waitForMessage("STR_FLAG_MISSINGDESCRIBE");

        FlagActivity flag = report("storybook_giant", "me@example.com", "Not a scenario");
        waitForMessage("STR_FLAG_OK");
        // A successful send closes the form; a refused one leaves it open, as the second test
        // checks.
        assertTrue(flag.isFinishing());
        // only the good form arrived
        assertEquals(before + 1, flags.size());
        // The new entry sits at the old size, which is the index right after the baseline.
        JsonObject sent = (JsonObject) flags.get(before);
        assertEquals("me@example.com", sent.get("user_email").getAsString());
        assertEquals("Not a scenario", sent.get("flag_description").getAsString());
    }

    @Test
    public void aReportTheServiceRefusesShowsTheErrorAndKeepsTheForm() {
        main = startMain();
        FlagActivity flag = report("nosuch", "me@example.com", "Not a scenario");
        waitForMessage("STR_FLAG_KO");
        assertFalse(flag.isFinishing());
    }
}
