/*
 * Runs searches through the search bar of the hall and of an album. It reads the listed items with
 * AppHost.shownItems and the marked parts of one item with highlighted. search only types the
 * query and taps go, so the case and within-page switches keep their last state for every later
 * search in the same test. The second test seeds titles containing %, _, \, [ and * and expects
 * each character to match only itself.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchInHallAndAlbumShowsMatchesHighlighted() throws Exception {
        AppHost.startProcess();
        AppHost.insert("Songs", 1474, "/", 500);
        AppHost.insert("Sunrise", 1475, "/500/", 600);
        AppHost.insert("Moonlight", 1475, "/500/", 700);
        Activity hall = AppHost.launch();

        AppHost.menu(hall, R.id.hall_menu_action_search);
        assertEquals(View.VISIBLE, hall.findViewById(R.id.note_base_search_bar).getVisibility());
        // An empty query shows a ? toast and lists only the top-level rows. A non-empty query in
        // the hall still reaches Sunrise inside the album.
        search(hall, "");
        assertEquals("?", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("album: Songs", "page: Hi...", "page: Welcome..."), AppHost.shownItems(hall));

        search(hall, "wel");
        assertEquals(Collections.singletonList("page: Welcome..."), AppHost.shownItems(hall));
        // Matching ignores case by default, and the highlight keeps the item's own letters, so the
        // query wel marks Wel.
        assertEquals("Wel", highlighted(hall, "Welcome...", R.id.recycler_item_title));
        search(hall, "song");
        assertEquals(Collections.singletonList("album: Songs"), AppHost.shownItems(hall));
        assertEquals("Song", highlighted(hall, "Songs", R.id.hall_album_title));
        search(hall, "sun");
        assertEquals(Collections.singletonList("page: Sunrise"), AppHost.shownItems(hall));

        hall.findViewById(R.id.note_base_search_option).performClick();
        assertTrue(((Hall) hall).searchPopup.isShowing());
        ((Hall) hall).searchPopup.getContentView().findViewById(R.id.search_popup_close).performClick();
        AppHost.settle();
        // The popup is closed before tapping the album, and the album activity is built from the
        // intent the hall tried to start.
        AppHost.item(hall, "Songs").performClick();
        Album album = AppHost.start(Album.class, shadowOf(hall).getNextStartedActivity()).get();
        assertEquals(Arrays.asList("page: Moonlight", "page: Sunrise"), AppHost.shownItems(album));
        AppHost.menu(album, R.id.album_menu_action_search);
        search(album, "LIGHT");
        assertEquals(Collections.singletonList("page: Moonlight"), AppHost.shownItems(album));
        assertEquals("light", highlighted(album, "Moonlight", R.id.recycler_item_title));
    }

    @Test
    public void searchEscapesWildcardsAndHonoursCaseAndWithinPageOptions() throws Exception {
        AppHost.startProcess();
        // All at the top level. Pairs such as 100% and 100 percent, or a_b and axb, show whether a
        // special character acted as a wildcard.
        for (String title : new String[] {"100%", "100 percent", "a_b", "axb", "c\\d", "[x]", "x]", "x*y"}) {
            AppHost.insert(title, 1475, "/", 100);
        }
        Hall hall = (Hall) AppHost.launch();
        AppHost.menu(hall, R.id.hall_menu_action_search);

        assertEquals(Collections.singletonList("page: 100%"), shown(hall, "%"));
        assertEquals(Collections.singletonList("page: a_b"), shown(hall, "_"));
        assertEquals(Collections.singletonList("page: c\\d"), shown(hall, "\\"));
        assertEquals(Collections.singletonList("page: Welcome..."), shown(hall, "WEL"));

        hall.findViewById(R.id.note_base_search_option).performClick();
        // With the case switch on, WEL finds nothing. Brackets and star still match literally, so
        // [x] matches neither x] nor axb.
        hall.caseSwitch.performClick();
        assertEquals(Collections.emptyList(), shown(hall, "WEL"));
        assertEquals(Collections.singletonList("page: Welcome..."), shown(hall, "Wel"));
        assertEquals("Wel", highlighted(hall, "Welcome...", R.id.recycler_item_title));
        assertEquals(Collections.singletonList("page: [x]"), shown(hall, "["));
        assertEquals(Collections.singletonList("page: [x]"), shown(hall, "[x]"));
        assertEquals(Collections.singletonList("page: x*y"), shown(hall, "*"));

        hall.caseSwitch.performClick();
        assertEquals(Collections.emptyList(), shown(hall, "edit"));
        // With case matching back off, edit matches only through page text once the within-page
        // switch is on, and the highlight moves from the title to the detail view.
        hall.withinPageSwitch.performClick();
        assertEquals(Collections.singletonList("page: Hi..."), shown(hall, "edit"));
        assertEquals("Edit", highlighted(hall, "Hi...", R.id.recycler_item_detail));
    }

    static List<String> shown(Activity activity, String text) {
        search(activity, text);
        return AppHost.shownItems(activity);
    }

    /**
     * Only the input and the go button are touched, so switch states carry over between calls.
     */
    static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.note_base_search_input)).setText(text);
        activity.findViewById(R.id.note_base_search_go).performClick();
        AppHost.settle();
    }

    /** The parts of the item's text view marked with both search colours. */
    static String highlighted(Activity activity, String title, int viewId) {
        Spanned text = (Spanned) ((TextView) AppHost.item(activity, title).findViewById(viewId)).getText();
        StringBuilder marked = new StringBuilder();
        // A part counts only when a search_span_bg background span and a search_span_fg foreground
        // span cover exactly the same range. Parts are joined with | in the order getSpans returns
        // them, and an empty string means nothing was marked.
        for (BackgroundColorSpan bg : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            int start = text.getSpanStart(bg), end = text.getSpanEnd(bg);
            if (bg.getBackgroundColor() != activity.getColor(R.color.search_span_bg)) continue;
            for (ForegroundColorSpan fg : text.getSpans(start, end, ForegroundColorSpan.class)) {
                if (fg.getForegroundColor() == activity.getColor(R.color.search_span_fg)
                        && text.getSpanStart(fg) == start && text.getSpanEnd(fg) == end) {
                    marked.append(marked.length() == 0 ? "" : "|").append(text.subSequence(start, end));
                }
            }
        }
        return marked.toString();
    }
}
