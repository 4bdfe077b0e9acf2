/*
 * Checks Hall's first launch in a fresh process. The default preferences are written and flagged
 * as loaded, and the two sample pages are inserted with their own font, chord markers and colours.
 * Results are read both from the shown list and directly from the content rows through
 * AppHost.rows.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;

import com.evdevik.note.lyrics.database.LyricsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstStartWritesDefaultsAndShowsTheTwoSamplePages() throws Exception {
        AppHost.startProcess();
        Activity hall = AppHost.launch();

        // The read defaults to false, so the test fails if the flag was never written.
        assertTrue(LyricsPreferences.preferences.getBoolean("is_first_run_defaults_loaded", false));
        assertEquals("font_type_system", LyricsPreferences.preferences.getString("default_font_type", null));
        // Colours are compared as ints resolved from the activity's resources, so the test follows
        // the resource values rather than literals.
        assertEquals(hall.getColor(R.color.white1), LyricsPreferences.preferences.getInt("default_page_color_1", 0));
        assertEquals(Arrays.asList("page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));
        // The expected strings join each row's requested columns with "|"; only the page titled
        // Welcome... has a nonzero chord_color.
        assertEquals(Arrays.asList("Welcome...|fonts/f21.ttf|[|]"),
                AppHost.rows("chord_color != 0", "title", "font_type", "chord_begin_indicator", "chord_end_indicator"));
        assertEquals(Arrays.asList(hall.getColor(R.color.yellow1) + "|" + hall.getColor(R.color.yellow3) + "|"
                        + hall.getColor(R.color.font_indigo)),
                AppHost.rows("title = 'Hi...'", "page_color_1", "page_color_3", "font_color"));
    }
}
